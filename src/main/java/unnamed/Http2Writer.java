/*
 * Writes HTTP/2 frames to a connection's output: each frame is a 9-byte header (24-bit length,
 * type, flags, 31-bit stream id) and its payload, flushed at once.
 */
package unnamed;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Http2Writer implements Closeable {
    public static final int TYPE_RST_STREAM = 3, TYPE_SETTINGS = 4, TYPE_GOAWAY = 7, FLAG_ACK = 1;

    public final DataOutputStream sink;

    public Http2Writer(OutputStream output) {
        this.sink = new DataOutputStream(output);
    }

    /**
     * Acknowledges the peer's settings with an empty SETTINGS frame flagged ACK on stream 0.
     */
    public synchronized void applyAndAckSettings(Settings peerSettings) throws IOException {
        frameHeader(0, 0, TYPE_SETTINGS, FLAG_ACK);
        sink.flush();
    }

    public synchronized void rstStream(int streamId, ErrorCode code) throws IOException {
        frameHeader(streamId, 4, TYPE_RST_STREAM, 0);
        sink.writeInt(code.httpCode);
        sink.flush();
    }

    public synchronized void goAway(ErrorCode code) throws IOException {
        frameHeader(0, 8, TYPE_GOAWAY, 0);
        sink.writeInt(0);
        sink.writeInt(code.httpCode);
        sink.flush();
    }

    private void frameHeader(int streamId, int length, int type, int flags) throws IOException {
        sink.writeByte(length >>> 16);
        sink.writeByte(length >>> 8);
        sink.writeByte(length);
        sink.writeByte(type);
        sink.writeByte(flags);
        sink.writeInt(streamId & 0x7fffffff);
    }

    @Override
    public synchronized void close() throws IOException {
        sink.close();
    }
}
