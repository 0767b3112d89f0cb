package one.aidesk.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/**
 * Receives the result of a PackageInstaller session.
 *
 * When the user has to confirm, STATUS_PENDING_USER_ACTION arrives with EXTRA_INTENT,
 * which is started here; otherwise the outcome is passed to the listener.
 */
public class InstallReceiver extends BroadcastReceiver {

    /** Where the outcome of an install goes. */
    interface Listener { void onInstallStatus(int status, String message); }

    /**
     * Static and settable to null; while null, install outcomes are dropped.
     */
    static Listener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status counts as failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // From API 33 the typed getter is used; older versions use the deprecated untyped one.
            Intent prompt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : legacyExtra(intent);
            if (prompt != null) {
                try {
                    // A receiver's context is not an activity, so the confirmation screen needs a
                    // new task.
                    context.startActivity(prompt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return;
                } catch (Exception ignored) { /* fall through to a readable failure */ }
            }
            // With no prompt to show, or one that failed to start, the listener sees a plain
            // failure instead of a pending state.
            status = PackageInstaller.STATUS_FAILURE;
        }

        if (listener != null) {
            listener.onInstallStatus(status,
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    @SuppressWarnings("deprecation")
    private static Intent legacyExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
