/*
 * The state of the one update that may run at a time. status is 0 when idle, 1 while working, 2
 * once the session is handed to the installer and 3 when cancelled; currentConnection is the
 * download in progress, so a cancel can disconnect it. finish and report end the update: status
 * returns to 0 and the message is shown through the engine.
 */
package unnamed;

import dev.solvevel.dusk.DuskActivity;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicInteger;

public final class UpdateState {
    public static final AtomicInteger status = new AtomicInteger();
    public static volatile HttpURLConnection currentConnection;

    private UpdateState() {}

    public static void finish(String message) {
        status.set(0);
        DuskActivity.nativeUpdateStatus(0, message);
    }

    public static void report(String message) {
        finish(message);
    }
}
