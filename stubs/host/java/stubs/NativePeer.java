/*
 * Stand-in for the app's native peer-connection library: a Robolectric shadow (extending ShadowService) of
 * DuskTransferService's native methods, listed in robolectric.properties. It keeps connections by
 * handle. createPeer returns a new handle; setPeerOffer refuses an unknown handle or an offer that
 * is not an SDP, and otherwise reports a "description" answer built from the offer and a host
 * candidate for each of its media sections; sendPeer refuses a closed or unopened channel and
 * otherwise hands the bytes to the far end; closePeer closes the connection and forgets it. The far end
 * (Connection) lets a caller act as the launcher: open the channel, send text and binary messages,
 * read what the app sent (text as String, binary as byte[]) and close it. Events reach peerEvent
 * from the stand-in's own thread, as the native library's would.
 */
package stubs;

import dev.solvevel.dusk.DuskTransferService;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import unnamed.TaskQueue;

@Implements(DuskTransferService.class)
public class NativePeer extends ShadowService {
    public static final Map<Integer, Connection> CONNECTIONS = new ConcurrentHashMap<>();
    private static final AtomicInteger HANDLES = new AtomicInteger();
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(TaskQueue.daemonThreads("NativePeer events"));

    @RealObject
    private DuskTransferService service;

    public static final class Connection {
        public final DuskTransferService service;
        public final int callbackId, handle;
        public final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
        public volatile String offer;
        public volatile boolean open, closed;

        Connection(DuskTransferService service, int callbackId, int handle) {
            this.service = service;
            this.callbackId = callbackId;
            this.handle = handle;
        }

        public void open() {
            open = true;
            event("open", null, null, null);
        }

        public void sendText(String json) {
            event("message", null, "text", json.getBytes(StandardCharsets.UTF_8));
        }

        public void sendBinary(byte[] bytes) {
            event("message", null, "binary", bytes);
        }

        public void close() {
            closed = true;
            event("closed", null, null, null);
        }

        /** The next message the app sent: a String for text, a byte[] for binary. */
        public Object take() throws InterruptedException {
            var message = received.poll(10, TimeUnit.SECONDS);
            if (message == null) throw new AssertionError("The app sent nothing on peer " + handle);
            return message;
        }

        void event(String type, String label, String channel, byte[] data) {
            EVENTS.execute(() -> ReflectionHelpers.callInstanceMethod(service, "peerEvent",
                    ClassParameter.from(int.class, callbackId), ClassParameter.from(String.class, type),
                    ClassParameter.from(String.class, label), ClassParameter.from(String.class, channel),
                    ClassParameter.from(byte[].class, data)));
        }
    }

    /** The connection the app made for this offer, or null. */
    public static Connection forOffer(String offer) {
        for (var connection : CONNECTIONS.values()) if (offer.equals(connection.offer)) return connection;
        return null;
    }

    @Implementation
    protected int createPeer(int callbackId) {
        var handle = HANDLES.incrementAndGet();
        CONNECTIONS.put(handle, new Connection(service, callbackId, handle));
        return handle;
    }

    @Implementation
    protected boolean setPeerOffer(int handle, String offer) {
        var connection = CONNECTIONS.get(handle);
        if (connection == null || connection.closed || offer == null || !offer.startsWith("v=0")) return false;
        connection.offer = offer;
        // The answer keeps the offer's session and media lines and takes the active DTLS role.
        connection.event("description", "answer", offer.replace("a=setup:actpass", "a=setup:active"), null);
        for (var line : offer.split("\r?\n")) {
            if (line.startsWith("a=mid:"))
                connection.event("candidate", line.substring(6), "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + handle) + " typ host", null);
        }
        return true;
    }

    @Implementation
    protected boolean sendPeer(int handle, byte[] data, boolean binary) {
        var connection = CONNECTIONS.get(handle);
        if (connection == null || !connection.open || connection.closed) return false;
        connection.received.add(binary ? data.clone() : new String(data, StandardCharsets.UTF_8));
        return true;
    }

    @Implementation
    protected void closePeer(int handle) {
        var connection = CONNECTIONS.remove(handle);
        if (connection != null) connection.closed = true;
    }
}
