/*
 * Test helpers that act on Robolectric's view trees and main looper the way a user would. Lookups
 * walk a view tree depth first and return the first match; tap climbs to the nearest clickable
 * ancestor and then drains the looper so the click's effects are visible, and until keeps draining
 * the looper while background work finishes. sheet and next read Robolectric's record of the
 * latest dialog and the next started activity.
 */
package one.aidesk.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

import keystore.AndroidKeyStoreStandIn;

/** What the tests do as a user would: find a view by its text, tap it, wait for answers. */
final class Ui {
    /** The device keystore's stand-in, as the start registers it. */
    static void keystore() { AndroidKeyStoreStandIn.install(); }

    /** The first view in the tree showing exactly this text, or null. */
    static TextView text(View root, String text) {
        // Only views currently shown match, so text inside a hidden parent is not found; the match
        // is exact, not a substring.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                && root.isShown()) return (TextView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** The first view of a type in the tree, or null. */
    static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, so a root of the type wins over its children.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    static TextView text(Activity a, String text) { return text(a.getWindow().getDecorView(), text); }

    static void tap(View root, String text) {
        TextView v = text(root, text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\"");
        // A touch lands on the nearest clickable view around the text.
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        target.performClick();
        idle();
    }

    /** The sheet on top, or null when none is showing. */
    static View sheet() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest, so its showing state is checked.
        return d != null && d.isShowing() ? d.getWindow().getDecorView() : null;
    }

    /**
     * Runs every task queued on the main looper, including results posted from other threads.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Runs the main looper until the condition holds, for answers from background threads. */
    static void until(BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Idling before each check delivers results posted from background threads; the check
            // runs at least once even if ms is zero.
            idle();
            if (done.getAsBoolean()) return;
            // Fails only after a check has failed past the deadline.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Each call takes one started intent off the record, so calling again returns the next one or
     * null.
     */
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }
}
