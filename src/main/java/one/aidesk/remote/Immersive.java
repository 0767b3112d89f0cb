package one.aidesk.remote;

import android.app.Activity;
import android.content.Context;

/**
 * Full screen, as chosen by the user; the choice is stored once for every session.
 */
final class Immersive {

    static boolean on(Context context) {
        return context.getSharedPreferences("ui", Context.MODE_PRIVATE).getBoolean("fullscreen", false);
    }

    static void set(Context context, boolean full) {
        context.getSharedPreferences("ui", Context.MODE_PRIVATE).edit().putBoolean("fullscreen", full).apply();
    }

    /**
     * Hides the system bars (swipe brings them back briefly) or shows them again.
     */
    static void apply(Activity activity) {
        android.view.Window w = activity.getWindow();
        // Content draws behind the bars; each screen pads itself from the window insets.
        w.setDecorFitsSystemWindows(false);
        android.view.WindowInsetsController c = w.getDecorView().getWindowInsetsController();
        // The controller is null before the window is attached, and then nothing changes; the next
        // focus change applies it again.
        if (c == null) return;
        if (on(activity)) {
            c.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            c.hide(android.view.WindowInsets.Type.systemBars());
        } else {
            c.show(android.view.WindowInsets.Type.systemBars());
        }
    }
}
