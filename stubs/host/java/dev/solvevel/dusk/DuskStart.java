/*
 * The start: the host's part of opening the pre-launch menu, run under Robolectric with the
 * stand-ins. It starts the discovery stand-in on this machine, points the app's "discovery"
 * setting at it, starts DuskTransferService through an Intent with open=true and the Data Folder
 * given as -Droot, as Android does when the menu opens, and prints each status the service shows
 * until -Dseconds have passed (0: until stopped). Run it with
 * mvn -q test -Dtest=DuskStart -Droot=DIR -Dseconds=N
 */
package dev.solvevel.dusk;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.DiscoveryServer;

@RunWith(RobolectricTestRunner.class)
public class DuskStart {
    @Test
    public void run() throws Exception {
        var root = System.getProperty("root", "");
        if (root.isEmpty()) throw new IllegalArgumentException("Give the Data Folder: -Droot=DIR");
        var server = DiscoveryServer.start(0);
        System.out.println("Discovery stand-in at " + server.base());
        var context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("wireless", Context.MODE_PRIVATE).edit().putString("discovery", server.base()).commit();
        var intent = new Intent(context, DuskTransferService.class).putExtra("open", true).putExtra("root", root);
        var service = Robolectric.buildService(DuskTransferService.class, intent).create().startCommand(0, 1);
        var seconds = Long.getLong("seconds", 0);
        var end = seconds > 0 ? System.currentTimeMillis() + seconds * 1000 : Long.MAX_VALUE;
        String shown = null;
        while (System.currentTimeMillis() < end) {
            if (!Objects.equals(shown, DuskTransferService.status)) System.out.println("Status: " + (shown = DuskTransferService.status));
            // The main looper runs the watchdog and reconnects; its clock keeps pace with the real one.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        service.destroy();
        server.stop(1000);
    }
}
