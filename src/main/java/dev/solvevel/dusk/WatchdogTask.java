/*
 * Each run posts a kind-2 DispatchTask for the idle check, then reschedules itself on mainHandler
 * every 10 s.
 */
package dev.solvevel.dusk;

public final class WatchdogTask implements Runnable {
    public final DuskTransferService service;

    public WatchdogTask(DuskTransferService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.postTask(new DispatchTask(2, this));
        service.mainHandler.postDelayed(this, 10000L);
    }
}
