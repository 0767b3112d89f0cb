/*
 * Checks that the settings screen's choices reach other screens. Choosing the dark theme changes
 * the stored mode, and both the recreated settings screen and a paused, resumed and recreated home
 * screen come up dark with the dark background colour. The full-screen switch is then turned on
 * and off, each time followed by a focus change on a desktop session so it applies the setting,
 * and the status bars' visibility is read from the window insets.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Settings: the theme applied to every screen, full screen applied to sessions. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Installed before each test, since every activity built here needs it.
     */
    @Before public void keystore() { Ui.keystore(); }

    @Test public void themeAndFullScreen() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Theme.dark(home.get()));
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        Ui.tap(c.get().getWindow().getDecorView(), c.get().getString(R.string.theme_dark));
        assertEquals(Theme.DARK, Theme.mode(c.get()));
        c.recreate();   // the host's part of the recreate() the screen asked for
        assertTrue(Theme.dark(c.get()));
        // Home picks up the new theme only once it is recreated after the change.
        home.pause().resume().recreate();
        assertTrue(Theme.dark(home.get()));
        // The colour resource resolves to the dark palette's value once the theme is applied.
        assertEquals(0xFF0F141B, home.get().getColor(R.color.bg));

        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // The switch is found by a content description equal to the label, since findViewsWithText
        // is told to search descriptions.
        c.get().getWindow().getDecorView().findViewsWithText(found, c.get().getString(R.string.set_fullscreen),
            View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((Switch) found.get(0)).performClick();
        assertTrue(Immersive.on(c.get()));
        ActivityController<DesktopActivity> d = Robolectric.buildActivity(DesktopActivity.class,
            new Intent().putExtra("url", "https://desk.example.com")).setup();
        // Full screen is applied when the session gains focus, so the test sends that event and
        // drains the main looper before reading the insets.
        d.get().onWindowFocusChanged(true);
        Ui.idle();
        View decor = d.get().getWindow().getDecorView();
        assertFalse(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        ((Switch) found.get(0)).performClick();
        d.get().onWindowFocusChanged(true);
        Ui.idle();
        // Turning the switch off and refocusing brings the status bars back.
        assertTrue(decor.getRootWindowInsets().isVisible(WindowInsets.Type.statusBars()));
        d.destroy();
    }
}
