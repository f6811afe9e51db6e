/*
 * Runs one of three service jobs chosen by kind, with payload cast to the type that kind expects:
 * 0 tears down the service's networking, 1 forwards a SocketListener as a ListenerTask, and any
 * other value does the watchdog idle check. A payload of the wrong type for its kind fails with
 * ClassCastException.
 */
package dev.solvevel.dusk;

import android.os.SystemClock;

import java.net.Socket;
import java.util.Iterator;

import unnamed.ConnectionPoolState;
import unnamed.IoUtils;
import unnamed.ListenerTask;
import unnamed.PeerChannel;
import unnamed.PooledConnection;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object payload;

    public DispatchTask(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DuskTransferService service = (DuskTransferService) payload;
                service.resetPeer();
                PeerChannel client = service.discoverySocket;
                if (client != null) {
                    client.close(1000, "Menu closed");
                    service.discoverySocket = null;
                }
                service.signalClient.dispatcher.executorService().shutdown();
                // Evict pooled connections that have no calls in flight
                ConnectionPoolState manager = service.signalClient.connectionPool.delegate;
                Iterator<PooledConnection> connections = manager.connections.iterator();
                while (connections.hasNext()) {
                    PooledConnection connection = connections.next();
                    Socket closable = null;
                    // The empty check, removal and noNewExchanges are done together under the
                    // connection's monitor; the socket is closed only after the lock is released.
                    synchronized (connection) {
                        if (connection.activeCalls.isEmpty()) {
                            connections.remove();
                            connection.noNewExchanges = true;
                            closable = connection.rawSocket;
                        }
                    }
                    if (closable != null) IoUtils.closeQuietly(closable);
                }
                // Cleanup is cancelled only when every connection was evicted; if any was still
                // busy, the queue is left running.
                if (manager.connections.isEmpty()) manager.cleanupQueue.cancelAll();
                DuskTransferService.setStatus("");
                return;
            }
            case 1: {
                SocketListener listener = (SocketListener) payload;
                listener.service.postTask(new ListenerTask(1, listener));
                return;
            }
            default: {
                WatchdogTask task = (WatchdogTask) payload;
                // The transferring flag is refreshed on every tick, even before hello has been
                // sent.
                DuskTransferService.transferring = task.service.receiving;
                if (!task.service.helloSent) return;
                long now = SystemClock.elapsedRealtime();
                DuskTransferService service = task.service;
                // The idle limit is 90000 ms while receiving and 30000 ms otherwise; for example,
                // 40000 ms since lastActivity resets the peer when idle but not during a receive.
                if (now - service.lastActivity <= (service.receiving ? 90000 : 30000)) return;
                service.resetPeer();
            }
        }
    }
}
