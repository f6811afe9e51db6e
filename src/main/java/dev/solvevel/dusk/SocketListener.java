/*
 * Bridges websocket callbacks from the discovery connection to the service. Each callback only
 * posts work through service.postTask, so the handling happens in the posted task rather than in
 * the callback. Closing, closed and failure all post the same SocketEventTask with kind 1, so the
 * service treats them alike. A message posts a DuskBackgroundTask carrying the raw JSON text.
 */
package dev.solvevel.dusk;

import android.util.Log;

import unnamed.DuskBackgroundTask;
import unnamed.HandshakeResponse;
import unnamed.PeerChannel;
import unnamed.SessionToken;
import unnamed.SocketEventListener;
import unnamed.SocketEventTask;

public final class SocketListener extends SocketEventListener {
    public final DuskTransferService service;

    public SocketListener(DuskTransferService service) {
        this.service = service;
    }

    @Override
    public final void onClosing(SessionToken webSocket, int code, String reason) {
        ((PeerChannel) webSocket).close(code, reason);
        service.postTask(new SocketEventTask(this, webSocket, 1));
    }

    @Override
    public final void onClosed(SessionToken webSocket, int code, String reason) {
        service.postTask(new SocketEventTask(this, webSocket, 1));
    }

    @Override
    public final void onFailure(SessionToken webSocket, Throwable error, HandshakeResponse response) {
        Log.w("DuskTransfer", "Discovery failed at https://preview.sample-host.example", error);
        service.postTask(new SocketEventTask(this, webSocket, 1));
    }

    @Override
    public final void onMessage(SessionToken webSocket, String json) {
        service.postTask(new DuskBackgroundTask(this, webSocket, json));
    }
}
