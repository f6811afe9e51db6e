/*
 * Drives the transfer service against a local discovery server and scripted launchers over
 * WebSocket, checking how it answers WebRTC offers, how it reconnects and how it tears down. Each
 * test gets a fresh Rig in start, which has already waited for the "Ready to connect." status, and
 * stop closes it again. Launchers send signal messages addressed to the id they read from the
 * peers list, and the service's replies land in each launcher's message queue. NativePeer.forOffer
 * maps an offer's exact SDP text back to the connection the service created for it, so handles can
 * be compared.
 */
package dev.solvevel.dusk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.NativePeer;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    /**
     * A minimal offer with a single data-channel section whose mid is 0 and whose setup is
     * actpass; the test expects the answer to choose active and a later signal to carry mid 0.
     */
    static final String OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:0\r\na=setup:actpass\r\n";

    Rig rig;

    @Before
    public void start() throws Exception {
        rig = new Rig();
    }

    @After
    public void stop() {
        rig.close();
    }

    @Test
    public void offersStartOnePeerAndLaterLaunchersAreTurnedAway() throws Exception {
        var launcher = new Launcher(rig.server.base(), "Desk");
        rig.await(() -> "Desk".equals(rig.service.peerNames.get(launcher.id)));
        // The first entry of the peers list is taken as the service's own id, and every offer
        // below is addressed to it.
        var quest = launcher.next("peers").getJSONArray("peers").getJSONObject(0).getString("id");

        // An sdp that does not parse must end in the reconnect status with no peer kept, so
        // peerHandle stays at -1 and the valid offer after it is still accepted.
        launcher.signal(quest, new JSONObject().put("type", "offer").put("sdp", "not a session description"));
        rig.awaitStatus("Could not create a WebRTC connection. Reconnect in the launcher.");
        assertEquals(-1, rig.service.peerHandle);
        launcher.signal(quest, new JSONObject().put("type", "offer").put("sdp", OFFER));
        var answer = launcher.next("signal");
        assertEquals(quest, answer.getString("from"));
        assertEquals("answer", answer.getJSONObject("body").getString("type"));
        assertTrue(answer.getJSONObject("body").getString("sdp").contains("a=setup:active"));
        // next has already removed the answer, so this is the second signal, and its mid matches
        // a=mid:0 in OFFER.
        assertEquals("0", launcher.next("signal").getJSONObject("body").getString("mid"));
        // forOffer finds the connection made for exactly this SDP text; the service must hold its
        // handle and the first launcher's id.
        var connection = NativePeer.forOffer(OFFER);
        assertEquals(connection.handle, rig.service.peerHandle);
        assertEquals(launcher.id, rig.service.peerId);

        // The same offer again is ignored: the peer stays as it was.
        launcher.signal(quest, new JSONObject().put("type", "offer").put("sdp", OFFER));
        var other = new Launcher(rig.server.base(), "Laptop");
        // The extra line makes this offer's text differ from OFFER, and it must be answered with a
        // busy body naming the launcher already connected, Desk.
        other.signal(quest, new JSONObject().put("type", "offer").put("sdp", OFFER + "a=ice-lite\r\n"));
        var busy = other.next("signal").getJSONObject("body");
        assertEquals("busy", busy.getString("type"));
        assertEquals("Desk", busy.getString("name"));
        // drain lets the worker finish the repeated offer and the second launcher's offer before
        // the handle is compared again.
        rig.drain();
        assertEquals(connection.handle, rig.service.peerHandle);
        // next removed the earlier signals from the queue, so any signal left here would be a
        // second answer to the repeated offer.
        assertTrue(launcher.messages.stream().noneMatch(message -> message.optString("type").equals("signal")));
    }

    @Test
    public void reconnectsOnceTheServerIsBack() throws Exception {
        // The port is kept so a new server can be started on the same address the service keeps
        // retrying.
        var port = rig.server.getPort();
        rig.server.stop(1000);
        rig.awaitStatus("Discovery offline. Reconnecting…");
        assertNull(rig.service.discoverySocket);
        var server = stubs.DiscoveryServer.start(port);
        try {
            // The service must reconnect by itself and open a new socket without being started
            // again.
            rig.awaitStatus("Ready to connect.");
            assertNotNull(rig.service.discoverySocket);
        } finally {
            server.stop(1000);
        }
    }

    @Test
    public void closingTheMenuClosesTheSocketAndStopsTheService() throws Exception {
        rig.await(() -> rig.server.clients.size() == 1);
        // An intent with open false, delivered as start id 2, is how closing the menu reaches the
        // service.
        rig.controller.withIntent(rig.open(false)).startCommand(0, 2);
        rig.await(() -> rig.server.clients.isEmpty());
        // drain then waits for any work the close left on the worker before the socket field and
        // the stopSelf state are checked.
        rig.drain();
        assertNull(rig.service.discoverySocket);
        assertTrue(org.robolectric.Shadows.shadowOf(rig.service).isStoppedBySelf());
    }

    @Test
    public void destroyClosesTheSocketStopsTheDispatcherAndEvictsIdleConnections() throws Exception {
        // The pool is read before destroy so its state can still be inspected after the client is
        // torn down.
        var pool = rig.service.signalClient.connectionPool.delegate;
        rig.await(() -> rig.server.clients.size() == 1);
        rig.controller.destroy();
        // Both must hold: the server has lost its client and the dispatcher's executor has
        // terminated.
        rig.await(() -> rig.server.clients.isEmpty() && rig.service.signalClient.dispatcher.executor.isTerminated());
        assertNull(rig.service.discoverySocket);
        // Destroy resets the shared status to empty and closes the socket with code 1000 and the
        // reason Menu closed.
        assertEquals("", DuskTransferService.status);
        assertEquals("1000 Menu closed", rig.server.closedWith);
        // The closed call's connection is idle now; the next teardown evicts it.
        new DispatchTask(0, rig.service).run();
        // After the manual DispatchTask run, the pool must hold no connection and its cleanup
        // queue must track no scheduled future.
        assertTrue(pool.connections.isEmpty() && pool.cleanupQueue.scheduled.isEmpty());
    }
}
