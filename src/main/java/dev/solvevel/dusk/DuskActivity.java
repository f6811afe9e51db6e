/*
 * The app's launcher activity, whose screen belongs to the native engine. The engine shows update
 * progress through nativeUpdateStatus and starts and cancels updates here. UpdateState.status
 * guards both: an update starts only when none runs (0 to 1) and is downloaded, verified and staged
 * by a DuskBackgroundTask on a thread of its own; a cancel reaches only a running update (1 to 3)
 * and disconnects its download so that a blocked read ends.
 */
package dev.solvevel.dusk;

import android.app.Activity;

import unnamed.DuskBackgroundTask;
import unnamed.UpdateState;

public class DuskActivity extends Activity {
    public static native void nativeUpdateStatus(int state, String message);

    public final void startUpdate(String url, String sha256) {
        if (!UpdateState.status.compareAndSet(0, 1)) return;
        new Thread(new DuskBackgroundTask(url, sha256, this), "DuskUpdate").start();
    }

    public final void cancelUpdate() {
        if (!UpdateState.status.compareAndSet(1, 3)) return;
        var connection = UpdateState.currentConnection;
        if (connection != null) connection.disconnect();
    }
}
