/*
 * Stand-in for the discovery (signalling) server: a WebSocket relay on this machine. A client
 * opens /signal?role=<quest|launcher>&name=<name> and is answered {"type":"self","id":…}; each
 * client is sent {"type":"peers","peers":[{"id":…,"name":…}]} listing the clients of the other
 * role when it joins and whenever that list changes; {"type":"signal","to":X,"body":B} is relayed
 * to client X as {"type":"signal","from":<sender>,"body":B}. Started in-process by the tests and
 * by the start (DuskStart).
 */
package stubs;

import android.net.Uri;

import dev.solvevel.dusk.DuskTransferService;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DiscoveryServer extends WebSocketServer {
    public static final class Client {
        public final String id, role, name;

        Client(String id, String role, String name) {
            this.id = id;
            this.role = role;
            this.name = name;
        }
    }

    public final Map<WebSocket, Client> clients = new ConcurrentHashMap<>();
    /** The code and reason of the last closed connection. */
    public volatile String closedWith;
    private final AtomicInteger ids = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);

    private DiscoveryServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    /** Starts a server on the port (0: any free one) and waits until it listens. */
    public static DiscoveryServer start(int port) throws InterruptedException {
        var server = new DiscoveryServer(port);
        server.start();
        if (!server.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("Discovery stand-in did not start");
        return server;
    }

    /** The base address the app's "discovery" setting takes. */
    public String base() {
        return "http://127.0.0.1:" + getPort();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket socket, ClientHandshake handshake) {
        var uri = Uri.parse(handshake.getResourceDescriptor());
        var role = uri.getQueryParameter("role");
        if (!"/signal".equals(uri.getPath()) || !"quest".equals(role) && !"launcher".equals(role)) {
            socket.close(1008, "Expected /signal?role=quest|launcher&name=…");
            return;
        }
        var client = new Client("peer-" + ids.incrementAndGet(), role, String.valueOf(uri.getQueryParameter("name")));
        clients.put(socket, client);
        socket.send(message("self", "id", client.id));
        announce(client);
    }

    @Override
    public void onClose(WebSocket socket, int code, String reason, boolean remote) {
        closedWith = code + " " + reason;
        var client = clients.remove(socket);
        if (client != null) announce(client);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
        var sender = clients.get(socket);
        try {
            var message = new JSONObject(text);
            if (sender == null || !message.optString("type").equals("signal")) return;
            var to = message.getString("to");
            for (var entry : clients.entrySet()) {
                if (entry.getValue().id.equals(to))
                    entry.getKey().send(message("signal", "from", sender.id, "body", message.getJSONObject("body")));
            }
        } catch (JSONException ignored) {
            // Not a message of the protocol: dropped.
        }
    }

    @Override
    public void onError(WebSocket socket, Exception error) {
        System.err.println("Discovery stand-in: " + error);
    }

    /** Sends the changed client its peers and every client of the other role theirs. */
    private void announce(Client changed) {
        for (var entry : clients.entrySet()) {
            var client = entry.getValue();
            if (client != changed && client.role.equals(changed.role)) continue;
            var peers = new JSONArray();
            for (var other : clients.values()) {
                if (!other.role.equals(client.role)) peers.put(new JSONObject(Map.of("id", other.id, "name", other.name)));
            }
            if (entry.getKey().isOpen()) entry.getKey().send(message("peers", "peers", peers));
        }
    }

    private static String message(String type, Object... values) {
        return DuskTransferService.jsonMessage(type, values).toString();
    }
}
