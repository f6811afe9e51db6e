/*
 * One WebSocket call to the discovery server. execute connects (TLS for wss, with the host name
 * checked), sends the HTTP/1.1 upgrade, checks Sec-WebSocket-Accept against the key it sent, then
 * reads frames until the socket closes: text messages go to listener.onMessage, a close frame to
 * onClosing and then onClosed, pings are answered with pongs, and an error or a refused upgrade
 * goes to onFailure. A read that stays idle for pingInterval sends a ping; a second idle interval
 * without a pong in between is a failure. send writes one masked frame and answers false once the
 * close handshake has begun.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class PeerChannel implements SessionToken, HttpCall {
    /**
     * Shared by every call for the 16-byte handshake nonce and the 4-byte mask of each outgoing
     * frame; frames from a client to a server must be masked.
     */
    public static final SecureRandom RANDOM = new SecureRandom();

    public final SignalClient client;
    public final SignalRequest request;
    public final SocketEventListener listener;
    /**
     * Volatile because cancel runs on other threads; it holds the plain socket until the TLS
     * handshake ends and the SSL socket after that, so cancel closes whichever one reads are
     * blocked on.
     */
    public volatile Socket socket;
    public volatile boolean canceled, closing;
    public OutputStream output;
    /**
     * Stays null until the status line has been parsed, so a failure before that reaches onFailure
     * with no response.
     */
    public HandshakeResponse response;
    /**
     * Set when an idle read sends a ping and cleared by any pong; only the reading thread touches
     * it.
     */
    public boolean awaitingPong;

    public PeerChannel(SignalClient client, SignalRequest request, SocketEventListener listener) {
        this.client = client;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public final SignalRequest request() {
        return request;
    }

    @Override
    public final void cancel() {
        // A blocked connect or read on the closed socket then fails with an IOException, and
        // execute reports it through onFailure. A cancel before the socket exists is caught by the
        // canceled check in execute.
        canceled = true;
        IoUtils.closeQuietly(socket);
    }

    @Override
    public final void onFailure(PeerChannel call, IOException error) {
        listener.onFailure(call, error, response);
    }

    public final synchronized boolean send(int opcode, byte[] payload) {
        // Also false before the handshake completes or when the write fails, since write refuses
        // those cases.
        return !closing && write(opcode, payload);
    }

    /**
     * Starts the close handshake with a close frame; a call that is not connected yet is
     * cancelled instead.
     */
    public final synchronized void close(int code, String reason) {
        if (closing) return;
        closing = true;
        var text = reason.getBytes(StandardCharsets.UTF_8);
        // The payload is the code as two big-endian bytes and then the UTF-8 reason: code 1000
        // with "bye" gives 03 E8 62 79 65. If the frame cannot be written, the socket is closed
        // instead.
        if (!write(8, ByteBuffer.allocate(2 + text.length).putShort((short) code).put(text).array())) cancel();
    }

    private synchronized boolean write(int opcode, byte[] payload) {
        // output is set only after a successful handshake, so nothing is framed before the
        // upgrade.
        if (output == null) return false;
        var frame = new ByteArrayOutputStream();
        // 0x80 is FIN, so every frame sent is complete in itself; later 0x80 bits in the length
        // byte mark the payload as masked.
        frame.write(0x80 | opcode);
        if (payload.length < 126) {
            frame.write(0x80 | payload.length);
        } else if (payload.length < 65536) {
            frame.write(0x80 | 126);
            frame.write(payload.length >> 8);
            frame.write(payload.length);
        } else {
            frame.write(0x80 | 127);
            frame.writeBytes(ByteBuffer.allocate(8).putLong(payload.length).array());
        }
        var mask = new byte[4];
        RANDOM.nextBytes(mask);
        frame.writeBytes(mask);
        // Each payload byte is XORed with the mask byte at its index mod 4.
        for (int index = 0; index < payload.length; index++) frame.write(payload[index] ^ mask[index % 4]);
        try {
            output.write(frame.toByteArray());
            output.flush();
            return true;
        } catch (IOException error) {
            // A failed write closes the socket, which ends the reading loop with a failure.
            cancel();
            return false;
        }
    }

    @Override
    public final void execute() {
        var pool = client.connectionPool.delegate;
        var url = request.url;
        var tls = "wss".equals(url.getScheme());
        var port = url.getPort() != -1 ? url.getPort() : tls ? 443 : 80;
        var raw = new Socket();
        // Published before connecting so that cancel can abort the connect.
        socket = raw;
        // Acquired before the try so that the finally block always releases it, on success,
        // failure or cancel.
        var connection = pool.acquire(raw, this);
        try {
            if (canceled) throw new IOException("Canceled");
            // The connect gives up after 10 seconds.
            raw.connect(new InetSocketAddress(url.getHost(), port), 10_000);
            if (tls) {
                // The SSL socket is layered over the connected one with autoClose, so closing it
                // also closes the raw socket.
                var ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(raw, url.getHost(), port, true);
                var parameters = ssl.getSSLParameters();
                // HTTPS endpoint identification makes the handshake fail unless the certificate
                // matches the host name.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                ssl.setSSLParameters(parameters);
                ssl.startHandshake();
                socket = ssl;
            }
            var input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            var out = socket.getOutputStream();
            var nonce = new byte[16];
            RANDOM.nextBytes(nonce);
            var key = Base64.getEncoder().encodeToString(nonce);
            // An empty path is sent as "/", and the raw query is appended unchanged.
            var target = (url.getRawPath().isEmpty() ? "/" : url.getRawPath()) + (url.getRawQuery() == null ? "" : "?" + url.getRawQuery());
            out.write(("GET " + target + " HTTP/1.1\r\nHost: " + url.getRawAuthority() + "\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            var status = readLine(input);
            if (!status.matches("HTTP/1\\.[01] \\d{3}.*")) throw new ProtocolException("Unexpected status line: " + status);
            String accept = null;
            // Headers end at the first empty line; if Sec-WebSocket-Accept repeats, the last value
            // wins.
            for (String line; !(line = readLine(input)).isEmpty(); ) {
                var colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) accept = line.substring(colon + 1).trim();
            }
            // For "HTTP/1.1 101 Switching Protocols", characters 9 to 11 give 101 and the rest
            // gives "Switching Protocols".
            response = new HandshakeResponse(Integer.parseInt(status.substring(9, 12)), status.substring(12).trim());
            if (response.code != 101)
                throw new ProtocolException("Expected HTTP 101 response but was '" + response.code + " " + response.message + "'");
            var expected = acceptKey(key);
            if (!expected.equals(accept))
                throw new ProtocolException("Expected 'Sec-WebSocket-Accept' header value '" + expected + "' but was '" + accept + "'");
            // With pingInterval 0 the read timeout is infinite, so reads never time out and no
            // ping is sent.
            socket.setSoTimeout(client.config.pingInterval);
            synchronized (this) {
                // Set under the monitor so that send and close on other threads see it.
                output = out;
            }
            readFrames(input);
        } catch (IOException error) {
            onFailure(this, error);
        } finally {
            IoUtils.closeQuietly(socket);
            // Release schedules the eviction of idle connections.
            pool.release(connection, this);
        }
    }

    private void readFrames(DataInputStream input) throws IOException {
        var message = new ByteArrayOutputStream();
        var text = false;
        while (true) {
            var head = readHead(input);
            var second = input.readUnsignedByte();
            if ((second & 0x80) != 0) throw new ProtocolException("Server-sent frames must not be masked");
            long length = second & 0x7f;
            if (length == 126) length = input.readUnsignedShort();
            else if (length == 127) length = input.readLong();
            // Bounds the payload so that it fits one byte array.
            if (length > Integer.MAX_VALUE - 8) throw new ProtocolException("Frame too large: " + length);
            var payload = new byte[(int) length];
            input.readFully(payload);
            var opcode = head & 0x0f;
            if (opcode == 9) {
                // A pong echoes the ping's payload.
                write(10, payload);
            } else if (opcode == 10) {
                awaitingPong = false;
            } else if (opcode == 8) {
                // The close code comes from the first two bytes: 03 E8 gives 1000. A close frame
                // without a code reports 1005.
                var code = payload.length >= 2 ? (payload[0] & 0xff) << 8 | payload[1] & 0xff : 1005;
                var reason = payload.length > 2 ? new String(payload, 2, payload.length - 2, StandardCharsets.UTF_8) : "";
                listener.onClosing(this, code, reason);
                listener.onClosed(this, code, reason);
                // Returning lets the finally block in execute close the socket and release the
                // connection.
                return;
            } else if (opcode < 3) {
                // Continuation frames (0) extend the message that a text (1) or binary (2) frame
                // began; only text messages are delivered.
                if (opcode != 0) text = opcode == 1;
                // Payloads of binary messages, and of continuations that extend them, are dropped.
                if (text) message.write(payload);
                // The FIN bit marks the last frame, so the gathered text is delivered once and the
                // buffer is cleared for the next message.
                if ((head & 0x80) != 0 && text) {
                    listener.onMessage(this, message.toString(StandardCharsets.UTF_8));
                    message.reset();
                }
            }
        }
    }

    private int readHead(InputStream input) throws IOException {
        while (true) try {
            var head = input.read();
            if (head < 0) throw new EOFException("The discovery server closed the connection.");
            return head;
        } catch (SocketTimeoutException idle) {
            // A timeout that follows an unanswered ping, or any timeout after close has begun,
            // ends the call.
            if (awaitingPong || closing)
                throw new SocketTimeoutException("Sent ping but didn't receive pong within " + client.config.pingInterval + "ms");
            awaitingPong = true;
            // Sends an empty ping and then waits for another interval.
            write(9, new byte[0]);
        }
    }

    private static String readLine(InputStream input) throws IOException {
        var line = new StringBuilder();
        // Each byte becomes one char, and carriage returns are dropped, so both CRLF and bare LF
        // end a line.
        for (int next; (next = input.read()) != '\n'; ) {
            if (next < 0) throw new EOFException("The discovery server closed the connection.");
            if (next != '\r') line.append((char) next);
        }
        return line.toString();
    }

    private static String acceptKey(String key) {
        try {
            // The server must answer with the Base64 SHA-1 of the sent key joined to the WebSocket
            // protocol's fixed suffix.
            var digest = MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException error) {
            // SHA-1 is a required MessageDigest algorithm on Java platforms, so this is not
            // expected to happen.
            throw new IllegalStateException(error);
        }
    }
}
