/*
 * Runs one of three HTTP/2 connection callbacks, chosen by type. Type 0 hands a new stream to the
 * connection's listener. Type 1 merges received settings into the peer settings, acknowledges
 * them, and adjusts every open stream's send window. Any other type reports merged settings to the
 * listener. Type 1 queues a type 2 task that receives the same SettingsHolder, so the listener
 * sees exactly the settings that were stored and acknowledged.
 */
package unnamed;

import android.util.Log;

import java.io.IOException;

public final class DispatchTask implements Task {
    /**
     * Chooses the branch in run, and with it how owner and argument are cast; a mismatched pair
     * throws ClassCastException.
     */
    public final int type;
    public final Object owner;
    public final Object argument;

    public DispatchTask(final Object owner, final Object argument, final int type) {
        this.type = type;
        this.owner = owner;
        this.argument = argument;
    }

    @Override
    public final Object run() {
        switch (this.type) {
        case 0: {
            // Hands a new stream to the connection's listener.
            final Http2Connection connection = (Http2Connection) this.owner;
            final Http2Stream stream = (Http2Stream) this.argument;

            try {
                connection.listener.onStream(stream);
            } catch (IOException e) {
                Log.i("OkHttp", "Http2Connection.Listener failure for " + connection.connectionName, e);

                try {
                    // A listener failure resets only this stream with PROTOCOL_ERROR; the
                    // connection stays open.
                    stream.close(ErrorCode.PROTOCOL_ERROR, e);
                } catch (IOException ignored) {
                    // Closing the failed stream is best effort.
                }
            }

            return Done.INSTANCE;
        }
        case 1: {
            // Merges the received settings into the peer settings and applies them.
            final SettingsTask task = (SettingsTask) this.owner;
            final Settings received = (Settings) this.argument;
            final SettingsHolder merged = new SettingsHolder();
            final Http2Connection connection = task.connection;
            final Http2Stream[] affectedStreams;
            final long windowSizeDelta;
            // The writer is locked before the connection and stays locked until the
            // acknowledgement is written.
            synchronized (connection.writer) {
                synchronized (connection) {
                    final Settings previous = connection.peerSettings;
                    Settings current = new Settings();

                    // Ids 0–9 whose bit is set in setMask are copied from the previous settings,
                    // and the second loop then overrides them with received values. If previous
                    // sets id 4 to 65535 and received sets id 4 to 32768, the result holds 32768
                    // and keeps the other previous ids.
                    for (int id = 0; id < 10; ++id) {
                        if ((1 << id & previous.setMask) != 0) {
                            current.set(id, previous.values[id]);
                        }
                    }

                    for (int id = 0; id < 10; ++id) {
                        if ((1 << id & received.setMask) != 0) {
                            current.set(id, received.values[id]);
                        }
                    }

                    merged.value = current;
                    // If the initial window goes from 65535 to 32768, the delta is -32767, and
                    // each open stream's writeBytesMaximum later drops by that amount.
                    windowSizeDelta = (long) current.getInitialWindowSize() - previous.getInitialWindowSize();
                    if (windowSizeDelta != 0L && !connection.streams.isEmpty()) {
                        // The streams are snapshotted under the connection lock and adjusted only
                        // after both locks are released.
                        affectedStreams = connection.streams.values().toArray(new Http2Stream[0]);
                    } else {
                        affectedStreams = null;
                    }

                    connection.peerSettings = current;
                    TaskQueue.execute(connection.settingsListenerQueue, connection.connectionName + " onSettings", 0L,
                            new DispatchTask(connection, merged, 2), 6);
                }

                try {
                    connection.writer.applyAndAckSettings(merged.value);
                } catch (IOException e) {
                    // If writing the acknowledgement fails, the whole connection is closed with
                    // PROTOCOL_ERROR.
                    connection.close(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR, e);
                }
            }

            if (affectedStreams != null) {
                for (final Http2Stream stream : affectedStreams) {
                    // Each stream is updated under its own lock. notifyAll runs only when the
                    // window grows, waking threads waiting on the stream's monitor.
                    synchronized (stream) {
                        stream.writeBytesMaximum += windowSizeDelta;
                        if (windowSizeDelta > 0L) {
                            stream.notifyAll();
                        }
                    }
                }
            }

            return Done.INSTANCE;
        }
        // Any type other than 0 and 1 lands here.
        default: {
            // Reports the merged settings to the connection's listener.
            final Http2Connection connection = (Http2Connection) this.owner;
            final SettingsHolder merged = (SettingsHolder) this.argument;
            connection.listener.onSettings(connection, merged.value);
            return Done.INSTANCE;
        }
        }
    }
}
