/*
 * Plays a one-shot WebSocket server on a local ServerSocket to check that SignalClient reports a
 * failure when the upgrade is refused, when its accept header does not match, and when pings go
 * unanswered. connect waits for the client's request, writes the chosen response head, and returns
 * what onFailure received.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class SignalClientTest {
    /**
     * Holds the error and handshake response passed to onFailure, as a two-element array.
     */
    final CompletableFuture<Object[]> failure = new CompletableFuture<>();

    /** Answers one upgrade request with the given head, Sec-WebSocket-Accept computed from the key unless given, and stays silent. */
    Object[] connect(String head, int pingInterval) throws Exception {
        try (var server = new ServerSocket(0)) {
            var config = new ClientConfig();
            config.pingInterval = pingInterval;
            new SignalClient(config).connect(new SignalRequest(new RequestBuilder().setUrl("http://127.0.0.1:" + server.getLocalPort() + "/signal")),
                    new SocketEventListener() {
                        public void onClosing(SessionToken webSocket, int code, String reason) {}
                        public void onClosed(SessionToken webSocket, int code, String reason) {}
                        public void onMessage(SessionToken webSocket, String json) {}
                        public void onFailure(SessionToken webSocket, Throwable error, HandshakeResponse response) {
                            failure.complete(new Object[] {error, response});
                        }
                    });
            try (var socket = server.accept()) {
                var reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String key = null;
                // Reads the request head up to its blank line and keeps the key the client sent.
                for (String line; !(line = reader.readLine()).isEmpty(); )
                    if (line.startsWith("Sec-WebSocket-Key: ")) key = line.substring(19);
                // The expected accept value is the Base64 SHA-1 of the key joined with the fixed
                // WebSocket GUID.
                var accept = java.util.Base64.getEncoder().encodeToString(java.security.MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                socket.getOutputStream().write(head.replace("{accept}", accept).getBytes(StandardCharsets.ISO_8859_1));
                // The socket stays open while waiting, so the failure comes from the response or
                // the missing pong, not from the server closing.
                return failure.get(10, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    public void aRefusedOrUncheckedUpgradeFails() throws Exception {
        // A 403 head reaches onFailure with the response's code and message.
        var refused = connect("HTTP/1.1 403 Forbidden\r\n\r\n", 0);
        assertEquals(403, ((HandshakeResponse) refused[1]).code);
        assertEquals("Forbidden", ((HandshakeResponse) refused[1]).message);
        var forged = connect("HTTP/1.1 101 Switching Protocols\r\nSec-WebSocket-Accept: forged\r\n\r\n", 0);
        assertTrue(forged[0] instanceof ProtocolException);
    }

    @Test
    public void aMissedPongFails() throws Exception {
        // The upgrade succeeds, then the server never answers; with a ping interval of 200 the
        // client fails with a timeout.
        var silent = connect("HTTP/1.1 101 Switching Protocols\r\nSec-WebSocket-Accept: {accept}\r\n\r\n", 200);
        assertTrue(silent[0] instanceof SocketTimeoutException);
    }
}
