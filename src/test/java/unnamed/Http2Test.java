/*
 * Drives Http2Connection through DispatchTask and checks the frames it writes to a byte stream: a
 * SETTINGS acknowledgement, a stream reset after a listener failure, and closing every stream when
 * the acknowledgement cannot be written. One case instead checks that DuskBackgroundTask hands its
 * URL and arguments to a BorealisActivity.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import dev.encounter.borealis.BorealisActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Http2Test {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final CompletableFuture<Settings> reported = new CompletableFuture<>();

    /**
     * Each connection starts with peer setting 4 at 100 and 7 at 65535 and holds open streams 1
     * and 3; the listener completes reported on settings and, when failStreams is set, throws from
     * onStream.
     */
    Http2Connection connection(OutputStream output, boolean failStreams) {
        var connection = new Http2Connection("test", new Http2Connection.Listener() {
            @Override
            public void onStream(Http2Stream stream) throws IOException {
                if (failStreams) throw new IOException("listener failed");
            }

            @Override
            public void onSettings(Http2Connection connection, Settings settings) {
                reported.complete(settings);
            }
        }, output);
        connection.peerSettings.set(4, 100).set(7, 65535);
        for (var id : new int[] {1, 3}) connection.streams.put(id, new Http2Stream(id, connection));
        return connection;
    }

    @Test
    public void settingsAreMergedAcknowledgedAppliedToStreamsAndReported() throws Exception {
        var connection = connection(output, false);
        var received = new Settings().set(7, 32768).set(5, 16384);
        new DispatchTask(new SettingsTask(connection), received, 1).run();

        // An empty SETTINGS frame with the ACK flag: length 0, type 4, flags 1, stream 0.
        assertArrayEquals(new byte[] {0, 0, 0, 4, 1, 0, 0, 0, 0}, output.toByteArray());
        // Per this test, setting 7 carries the initial window size, and the new value reaches the
        // streams already open.
        assertEquals(32768, connection.streams.get(3).writeBytesMaximum);
        var merged = reported.get(5, TimeUnit.SECONDS);
        assertEquals(merged, connection.peerSettings);
        // The merge keeps setting 4 from before and adds 5 and 7 from the received frame.
        assertEquals(1 << 4 | 1 << 5 | 1 << 7, merged.setMask);
        assertEquals(100, merged.values[4]);
        assertEquals(32768, merged.getInitialWindowSize());
    }

    @Test
    public void aListenerFailureResetsOnlyThatStream() {
        var connection = connection(output, true);
        var failed = connection.streams.get(3);
        new DispatchTask(connection, failed, 0).run();
        assertEquals(ErrorCode.PROTOCOL_ERROR, failed.errorCode);
        // A RST_STREAM frame: length 4, type 3, no flags, stream 3, error code 1; afterwards only
        // stream 1 remains, without an error code.
        assertArrayEquals(new byte[] {0, 0, 4, 3, 0, 0, 0, 0, 3, 0, 0, 0, 1}, output.toByteArray());
        assertNull(connection.streams.get(1).errorCode);
        assertEquals(1, connection.streams.size());
    }

    @Test
    public void aFailedAcknowledgementClosesTheConnection() {
        var connection = connection(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("broken pipe");
            }
        }, false);
        var stream = connection.streams.get(1);
        // Every write throws, so the acknowledgement fails and each open stream is ended with
        // PROTOCOL_ERROR and dropped.
        new DispatchTask(new SettingsTask(connection), new Settings(), 1).run();
        assertEquals(ErrorCode.PROTOCOL_ERROR, stream.errorCode);
        assertEquals(0, connection.streams.size());
    }

    @Test
    public void argumentsReachTheBorealisActivity() {
        var activity = new BorealisActivity();
        var arguments = new String[] {"--tab", "saves"};
        new DuskBackgroundTask(activity, "https://borealis.invalid/view", arguments).run();
        assertEquals("https://borealis.invalid/view", activity.url);
        assertArrayEquals(arguments, activity.arguments);
    }
}
