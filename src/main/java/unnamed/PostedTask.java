/*
 * Wraps work posted to the service's worker (kind 0), so that a task that throws is logged and
 * the worker goes on with the next one.
 */
package unnamed;

import android.util.Log;

import dev.solvevel.dusk.DuskTransferService;

public final class PostedTask implements Runnable {
    public final DuskTransferService service;
    public final Runnable task;
    public final int kind;

    public PostedTask(DuskTransferService service, Runnable task, int kind) {
        this.service = service;
        this.task = task;
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            task.run();
        } catch (Exception error) {
            Log.w("DuskTransfer", "Task failed", error);
        }
    }
}
