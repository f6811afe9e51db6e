/*
 * Test helper: a PC launcher on the discovery stand-in, keeping every message it receives.
 */
package dev.solvevel.dusk;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

final class Launcher extends WebSocketClient {
    /**
     * onMessage fills this on the client's own thread; next takes from it with a timeout and
     * removes every message it passes over, including messages of other types.
     */
    final BlockingQueue<JSONObject> messages = new LinkedBlockingQueue<>();
    String id;

    Launcher(String base, String name) throws Exception {
        // The http base becomes a ws URL, and the role and the display name travel in the query
        // string.
        super(URI.create(base.replace("http:", "ws:") + "/signal?role=launcher&name=" + name));
        if (!connectBlocking(10, TimeUnit.SECONDS)) throw new AssertionError("Launcher could not connect");
        // Blocks until the server's self message arrives, so id is set before the constructor
        // returns.
        id = next("self").getString("id");
    }

    /** The next message of this type, skipping others. */
    JSONObject next(String type) throws InterruptedException {
        // Each poll waits up to 10 s, and a message of another type is discarded here, so a later
        // next cannot see it.
        for (JSONObject message; (message = messages.poll(10, TimeUnit.SECONDS)) != null; )
            if (message.optString("type").equals(type)) return message;
        throw new AssertionError("No " + type + " message arrived");
    }

    void signal(String to, JSONObject body) throws JSONException {
        send(new JSONObject().put("type", "signal").put("to", to).put("body", body).toString());
    }

    @Override
    public void onMessage(String text) {
        try {
            // Text that is not JSON raises AssertionError on the socket's thread, not in the test
            // method.
            messages.add(new JSONObject(text));
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {}

    @Override
    public void onClose(int code, String reason, boolean remote) {}

    @Override
    public void onError(Exception error) {}
}
