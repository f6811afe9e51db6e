/*
 * One socket in the pool and the calls that use it; a connection with no active calls is idle.
 * noNewExchanges is set when the connection is evicted.
 */
package unnamed;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class PooledConnection {
    public final Socket rawSocket;
    public final List<PeerChannel> activeCalls = new ArrayList<>();
    public boolean noNewExchanges;

    public PooledConnection(Socket rawSocket) {
        this.rawSocket = rawSocket;
    }
}
