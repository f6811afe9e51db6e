/*
 * Receives the events of one discovery WebSocket, on the call's own thread.
 */
package unnamed;

public abstract class SocketEventListener {
    public abstract void onClosing(SessionToken webSocket, int code, String reason);

    public abstract void onClosed(SessionToken webSocket, int code, String reason);

    public abstract void onFailure(SessionToken webSocket, Throwable error, HandshakeResponse response);

    public abstract void onMessage(SessionToken webSocket, String json);
}
