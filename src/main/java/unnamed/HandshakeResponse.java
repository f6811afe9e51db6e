/*
 * The status line of the server's answer to a WebSocket upgrade, handed to onFailure when the
 * upgrade is refused.
 */
package unnamed;

public final class HandshakeResponse {
    public final int code;
    public final String message;

    public HandshakeResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
