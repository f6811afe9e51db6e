/*
 * The connections a SignalClient has opened. A call acquires a connection for its socket and
 * releases it when it ends; the connection is then idle, and a cleanup is scheduled on
 * cleanupQueue to evict idle connections once they have been kept for KEEP_ALIVE_NANOS. Changes to
 * a connection's activeCalls are made under the connection's monitor.
 */
package unnamed;

import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

public final class ConnectionPoolState {
    public static final long KEEP_ALIVE_NANOS = TimeUnit.MINUTES.toNanos(5);

    public final Queue<PooledConnection> connections = new ConcurrentLinkedQueue<>();
    public final TaskQueue cleanupQueue = new TaskQueue();

    public PooledConnection acquire(Socket rawSocket, PeerChannel call) {
        var connection = new PooledConnection(rawSocket);
        connection.activeCalls.add(call);
        connections.add(connection);
        return connection;
    }

    public void release(PooledConnection connection, PeerChannel call) {
        synchronized (connection) {
            connection.activeCalls.remove(call);
        }
        TaskQueue.execute(cleanupQueue, "SignalClient ConnectionPool", KEEP_ALIVE_NANOS, this::evictIdle, 0);
    }

    public Object evictIdle() {
        connections.removeIf(connection -> {
            synchronized (connection) {
                if (!connection.activeCalls.isEmpty()) return false;
                connection.noNewExchanges = true;
            }
            IoUtils.closeQuietly(connection.rawSocket);
            return true;
        });
        return Done.INSTANCE;
    }
}
