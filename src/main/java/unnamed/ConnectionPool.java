/*
 * The SignalClient's connection pool; its state lives in delegate.
 */
package unnamed;

public final class ConnectionPool {
    public final ConnectionPoolState delegate = new ConnectionPoolState();
}
