/*
 * Hands a staged install session to DuskUpdateActivity on the UI thread, passing its id in the
 * "session" extra. If the activity cannot be started, the session is abandoned and the update
 * ends with the error's message.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageInstaller;

import dev.solvevel.dusk.DuskActivity;
import dev.solvevel.dusk.DuskUpdateActivity;

public final class SessionCommitter implements Runnable {
    public final DuskActivity activity;
    public final int session;
    public final PackageInstaller installer;

    public SessionCommitter(DuskActivity activity, int session, PackageInstaller installer) {
        this.activity = activity;
        this.session = session;
        this.installer = installer;
    }

    @Override
    public final void run() {
        try {
            activity.startActivity(new Intent(activity, DuskUpdateActivity.class).putExtra("session", session));
        } catch (Exception error) {
            try {
                installer.abandonSession(session);
            } catch (Exception ignored) {
            }
            UpdateState.finish(error.getMessage());
        }
    }
}
