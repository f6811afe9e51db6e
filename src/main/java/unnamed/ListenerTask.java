/*
 * Reconnects to discovery (kind 1) when the pre-launch menu is still open and no client exists;
 * the menu may have closed, or another task connected, since the reconnect was scheduled.
 */
package unnamed;

import dev.solvevel.dusk.DuskTransferService;
import dev.solvevel.dusk.SocketListener;

public final class ListenerTask implements Runnable {
    public final int kind;
    public final SocketListener listener;

    public ListenerTask(int kind, SocketListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public final void run() {
        DuskTransferService service = listener.service;
        if (service.prelaunchOpen && service.discoverySocket == null) service.connectDiscovery();
    }
}
