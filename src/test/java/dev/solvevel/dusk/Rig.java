/*
 * Test helper: starts the discovery stand-in and the transfer service as the engine would, and
 * waits for the service's worker and statuses.
 */
package dev.solvevel.dusk;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.Shadows;

import stubs.DiscoveryServer;
import stubs.NativePeer;

final class Rig {
    final DiscoveryServer server;
    final File root;
    final ServiceController<DuskTransferService> controller;
    final DuskTransferService service;

    Rig() throws Exception {
        DuskTransferService.status = "";
        server = DiscoveryServer.start(0);
        root = Files.createTempDirectory("data-folder").toFile();
        var context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("wireless", Context.MODE_PRIVATE).edit().putString("discovery", server.base()).commit();
        controller = Robolectric.buildService(DuskTransferService.class, open(true)).create().startCommand(0, 1);
        service = controller.get();
        awaitStatus("Ready to connect.");
    }

    /** A launcher's offer through discovery, up to the launcher's hello on the opened channel. */
    NativePeer.Connection connectPeer() throws Exception {
        var launcher = new Launcher(server.base(), "Desk");
        var quest = launcher.next("peers").getJSONArray("peers").getJSONObject(0).getString("id");
        var offer = "v=0\r\no=- " + launcher.id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=mid:0\r\n";
        launcher.signal(quest, new JSONObject().put("type", "offer").put("sdp", offer));
        await(() -> NativePeer.forOffer(offer) != null);
        var connection = NativePeer.forOffer(offer);
        connection.open();
        return connection;
    }

    Intent open(boolean open) {
        return new Intent(RuntimeEnvironment.getApplication(), DuskTransferService.class)
                .putExtra("open", open).putExtra("root", root.getPath());
    }

    void awaitStatus(String status) {
        await(() -> status.equals(DuskTransferService.status));
    }

    /** Waits until the condition holds, running the worker's queue and the main looper, its clock moving as fast as the real one. */
    void await(BooleanSupplier condition) {
        for (var tries = 0; tries < 200 && !condition.getAsBoolean(); tries++) {
            drain();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        assertTrue("condition not reached; status: " + DuskTransferService.status, condition.getAsBoolean());
    }

    /** Waits for the tasks already queued on the worker. */
    void drain() {
        try {
            if (!service.worker.isShutdown()) service.worker.submit(() -> {}).get();
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    void close() {
        if (!service.shuttingDown) controller.destroy();
        try {
            server.stop(1000);
        } catch (InterruptedException ignored) {
        }
    }
}
