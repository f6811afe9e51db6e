/*
 * Handles the end of a discovery socket: closing, closed and failure alike (kind 1). Only the
 * service's current client counts, so the events of a client that was already replaced or closed
 * are dropped. The client is cleared, the reconnecting status is shown until a launcher has been
 * greeted, and while the pre-launch menu is open a reconnect is posted on the main thread a few
 * seconds later.
 */
package unnamed;

import dev.solvevel.dusk.DuskTransferService;
import dev.solvevel.dusk.SocketListener;

public final class SocketEventTask implements Runnable {
    public final SocketListener listener;
    public final SessionToken webSocket;
    public final int kind;

    public SocketEventTask(SocketListener listener, SessionToken webSocket, int kind) {
        this.listener = listener;
        this.webSocket = webSocket;
        this.kind = kind;
    }

    @Override
    public final void run() {
        DuskTransferService service = listener.service;
        if (service.discoverySocket != webSocket) return;
        service.discoverySocket = null;
        service.discovering = false;
        if (!service.helloSent) DuskTransferService.setStatus("Discovery offline. Reconnecting…");
        if (service.prelaunchOpen) service.mainHandler.postDelayed(new dev.solvevel.dusk.DispatchTask(1, listener), 3000L);
    }
}
