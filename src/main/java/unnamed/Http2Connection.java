/*
 * The state of one HTTP/2 connection that its callbacks (DispatchTask) work on: the listener that
 * the caller hands in, the frame writer, the settings the peer last sent, the open streams by id,
 * and the queue on which merged settings are reported to the listener. close sends GOAWAY with the
 * connection's error code, resets every open stream with the stream code and closes the writer;
 * each step is best effort, since the connection may already be broken.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Http2Connection {
    public interface Listener {
        void onStream(Http2Stream stream) throws IOException;

        void onSettings(Http2Connection connection, Settings settings);
    }

    public final Listener listener;
    public final String connectionName;
    public final Http2Writer writer;
    public Settings peerSettings = new Settings();
    public final Map<Integer, Http2Stream> streams = new LinkedHashMap<>();
    public final TaskQueue settingsListenerQueue = new TaskQueue();

    public Http2Connection(String connectionName, Listener listener, OutputStream output) {
        this.connectionName = connectionName;
        this.listener = listener;
        this.writer = new Http2Writer(output);
    }

    public void close(ErrorCode connectionCode, ErrorCode streamCode, IOException cause) {
        try {
            writer.goAway(connectionCode);
        } catch (IOException ignored) {
        }
        Http2Stream[] open;
        synchronized (this) {
            open = streams.values().toArray(new Http2Stream[0]);
        }
        for (var stream : open) try {
            stream.close(streamCode, cause);
        } catch (IOException ignored) {
        }
        try {
            writer.close();
        } catch (IOException ignored) {
        }
    }
}
