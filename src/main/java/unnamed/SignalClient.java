/*
 * A WebSocket client for the discovery server. connect returns the call at once and runs it on the
 * dispatcher's executor; the connection pool records each call's socket until it is evicted.
 */
package unnamed;

public final class SignalClient {
    public final ClientConfig config;
    public final Dispatcher dispatcher = new Dispatcher();
    public final ConnectionPool connectionPool = new ConnectionPool();

    public SignalClient(ClientConfig config) {
        this.config = config;
    }

    public PeerChannel connect(SignalRequest request, SocketEventListener listener) {
        var call = new PeerChannel(this, request, listener);
        dispatcher.executorService().execute(call::execute);
        return call;
    }
}
