/*
 * Drives the home and session screens under Robolectric to check the tab strip that lists running
 * sessions. Each test starts from a fresh home screen, and session() acts like the system by
 * taking the intent home fires and building the matching activity, recording its controller so
 * end() can destroy every session afterwards. tabs() counts a strip's entries and closeOf() finds
 * a tab's close control, so the tests can assert that opening, switching, closing, leaving and
 * destroying sessions update the strip on every screen at once.
 */
package one.aidesk.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Session tabs on home and in each session: switch, close, leave, keep in background. */
@RunWith(RobolectricTestRunner.class)
public class SessionsTest {
    /**
     * Controllers of the sessions started by session(), destroyed after each test; a test that
     * destroys one itself removes it first so it is not destroyed twice.
     */
    private final List<ActivityController<? extends Activity>> open = new ArrayList<>();
    private MainActivity home;

    @Before public void start() {
        // The keystore replacement must be in place before any activity is built.
        Ui.keystore();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After public void end() { for (ActivityController<? extends Activity> c : open) c.destroy(); }

    /** Types an address on home and starts the session the way the system would. */
    private Activity session(String link) {
        ((EditText) home.findViewById(R.id.link)).setText(link);
        home.findViewById(R.id.connect).performClick();
        Intent i = Ui.next(home);
        // The activity class follows the class name in the intent home started: DirectActivity
        // when the name ends with it, DesktopActivity otherwise.
        ActivityController<? extends Activity> c = i.getComponent().getClassName().endsWith("DirectActivity")
            ? Robolectric.buildActivity(DirectActivity.class, i).setup()
            : Robolectric.buildActivity(DesktopActivity.class, i).setup();
        open.add(c);
        return c.get();
    }

    /** The strip in a screen: shown or not, and its tab names. */
    private static HorizontalScrollView strip(Activity a) {
        return Ui.find(a.getWindow().getDecorView(), HorizontalScrollView.class);
    }

    private static int tabs(Activity a) {
        HorizontalScrollView s = strip(a);
        // The strip's first child holds one view per tab plus one other child, hence the minus
        // one; a strip that is not visible counts as zero tabs.
        return s.getVisibility() == View.VISIBLE ? ((ViewGroup) s.getChildAt(0)).getChildCount() - 1 : 0;
    }

    private static View closeOf(Activity a, String name) {
        // The close control is the second child of the layout holding the tab's label.
        return ((ViewGroup) Ui.text(strip(a), name).getParent()).getChildAt(1);
    }

    @Test public void tabsSwitchCloseLeaveAndKeepInBackground() {
        Activity one = session("one.example");
        // Home lists the single running session even though that session's own strip stays hidden.
        assertEquals(1, tabs(home));
        assertEquals(0, tabs(one));   // a session shows the strip once a second one runs
        Activity two = session("two.example:3390");
        Activity web = session("https://web.example");
        assertEquals(3, tabs(home));
        assertEquals(3, tabs(one));
        assertEquals(3, tabs(web));

        Ui.tap(strip(one), "two.example:3390");
        // Tapping another session's tab fires an intent that filterEquals that session's own
        // intent, so it brings the running session forward instead of starting a new one.
        assertTrue(Ui.next(one).filterEquals(two.getIntent()));

        ((EditText) home.findViewById(R.id.link)).setText("two.example:3390");
        home.findViewById(R.id.connect).performClick();
        // Typing the address of a running session from home reuses that session's intent as well.
        assertTrue(Ui.next(home).filterEquals(two.getIntent()));

        closeOf(one, "two.example:3390").performClick();
        Ui.idle();
        assertNotNull(Ui.text(Ui.sheet(), one.getString(R.string.tab_close_title)));
        // Confirming in the sheet finishes the closed session and drops it from every strip, so
        // counts fall from three to two.
        Ui.tap(Ui.sheet(), one.getString(R.string.tab_close));
        assertTrue(two.isFinishing());
        assertEquals(2, tabs(home));
        assertEquals(2, tabs(web));

        web.onBackPressed();
        assertEquals(MainActivity.class.getName(), Ui.next(web).getComponent().getClassName());
        // Back from a session opens home but leaves the session running, so home still lists two
        // tabs.
        assertFalse(web.isFinishing());
        assertEquals(2, tabs(home));

        closeOf(one, "one.example").performClick();
        Ui.idle();
        assertNotNull(Ui.text(Ui.sheet(), one.getString(R.string.leave_title)));
        // Closing the current session's own tab asks whether to leave instead; choosing to stay
        // keeps it running.
        Ui.tap(Ui.sheet(), one.getString(R.string.stay));
        assertFalse(one.isFinishing());
        closeOf(one, "one.example").performClick();
        Ui.idle();
        Ui.tap(Ui.sheet(), one.getString(R.string.leave));
        assertTrue(one.isFinishing());
        assertEquals(1, tabs(home));
        // With one session left, the remaining session hides its strip again while home still
        // lists it.
        assertEquals(0, tabs(web));
    }

    @Test public void aDestroyedSessionLeavesTheStrip() {
        session("one.example");
        session("two.example");
        // Removing the controller before destroying it keeps end() from destroying it again; the
        // strip must drop a session that ends without its tab being closed.
        open.remove(0).destroy();
        assertEquals(1, tabs(home));
        assertNull(Ui.text(strip(home), "one.example"));
    }
}
