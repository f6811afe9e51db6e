/*
 * Commits a prepared PackageInstaller session whose id arrives in the "session" extra, first
 * sending the user to the unknown-sources settings screen when the app may not request installs.
 * committed and awaitingPermission survive recreation through saved state, and onResume and
 * onWindowFocusChanged call retryCommit so the commit happens once the user returns with the
 * permission granted. Every exit either commits or goes through finishWithMessage, which reports
 * via UpdateState and abandons the session. ResultReceiver handles the installer's outcome
 * broadcast.
 */
package dev.solvevel.dusk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import unnamed.UpdateState;

public class DuskUpdateActivity extends Activity {
    public static final int NO_SESSION = 0;

    public int sessionId;
    public boolean committed;
    public boolean awaitingPermission;
    public AlertDialog permissionDialog;

    @Override
    public final void onCreate(Bundle saved) {
        super.onCreate(saved);
        // -1 when the extra is missing; openSession then fails and the activity finishes with a
        // message.
        sessionId = getIntent().getIntExtra("session", -1);
        committed = saved != null && saved.getBoolean("committed");
        awaitingPermission = saved != null && saved.getBoolean("awaitingPermission");
        // A recreated activity that already committed just closes, so the session is never
        // committed twice.
        if (committed) { finish(); return; }

        if (!getPackageManager().canRequestPackageInstalls()) { showPermissionDialog(); return; }
        commitSession();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("committed", committed);
        outState.putBoolean("awaitingPermission", awaitingPermission);
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) retryCommit();
    }

    @Override
    public final void onResume() {
        super.onResume();
        retryCommit();
        if (!awaitingPermission || committed) return;
        if (permissionDialog == null || !permissionDialog.isShowing()) showPermissionDialog();
    }

    public final void commitSession() {
        if (committed) return;
        try {
            var installer = getPackageManager().getPackageInstaller();
            try (var session = installer.openSession(sessionId)) {
                var result = new Intent(this, ResultReceiver.class);
                var flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                // Using sessionId as request code keeps PendingIntents for different sessions
                // apart; FLAG_MUTABLE lets the installer add its status extras.
                var pending = PendingIntent.getBroadcast(this, sessionId, result, flags);
                session.commit(pending.getIntentSender());
                // Marked committed before finish so onDestroy does not treat the exit as a
                // cancellation.
                committed = true;
                finish();
            }
        } catch (Exception error) {
            finishWithMessage(error.getMessage());
        }
    }

    public final void retryCommit() {
        // Acts only after the settings screen was opened and the permission is now granted.
        if (!awaitingPermission || committed || !getPackageManager().canRequestPackageInstalls()) return;
        awaitingPermission = false;
        if (permissionDialog != null) permissionDialog.dismiss();
        commitSession();
    }

    public final void showPermissionDialog() {
        permissionDialog = new AlertDialog.Builder(this)
                .setTitle("Allow Solvevel updates")
                .setMessage("Allow Solvevel to install updates in Quest settings, then return here.")
                .setPositiveButton("Open settings", (dialog, button) -> {
                    awaitingPermission = true;
                    var intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                })
                .setNegativeButton("Cancel", (dialog, button) -> finishWithMessage("Update cancelled."))
                .setOnCancelListener(dialog -> finishWithMessage("Update cancelled."))
                .show();
    }

    @Override
    public final void onDestroy() {
        // Leaving without committing counts as a cancellation and abandons the session.
        if (isFinishing() && !committed) finishWithMessage("Update cancelled.");
        super.onDestroy();
    }

    public final void finishWithMessage(String message) {
        // committed doubles as a done flag, so repeated calls after commit or cancellation do
        // nothing.
        if (committed) return;
        awaitingPermission = false;
        UpdateState.report(message == null ? "Update not installed. Please try again." : message);
        if (sessionId >= 0) try {
            getPackageManager().getPackageInstaller().abandonSession(sessionId);
        } catch (Exception ignored) {
        }
        // Set so later calls, including the one from onDestroy, return at once.
        committed = true;
        finish();
    }

    public static class ResultReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A missing status is treated as a failure.
            var status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                try {
                    Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    // The receiver's context is not an activity, so the confirmation screen needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception error) {
                    try {
                        // If the confirmation cannot be shown, the session is abandoned and the
                        // error reported.
                        context.getPackageManager().getPackageInstaller().abandonSession(
                            intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
                    } catch (Exception ignored) {
                    }
                    UpdateState.report(error.getMessage());
                }
            } else if (status == PackageInstaller.STATUS_SUCCESS) {
                try {
                    var relaunch = context.getPackageManager()
                        .getLaunchIntentForPackage(context.getPackageName());
                    // Reopens the updated app; if launching fails, a toast asks the user to open
                    // it manually.
                    context.startActivity(relaunch);
                } catch (Exception error) {
                    Toast.makeText(context, "Solvevel updated. Open it from your library.",
                        Toast.LENGTH_LONG).show();
                }
            } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                UpdateState.report("Update cancelled.");
            } else {
                UpdateState.report(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
            }
        }
    }
}
