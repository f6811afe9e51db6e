/*
 * Runs the activity's update path against a local HTTPS server serving a fixed 200,000-byte body,
 * checking download progress, the checksum, the archive's version and signer, a cancel during the
 * download and the install confirmation activity. The server's key pair is made once per JVM with
 * keytool and set as the default HttpsURLConnection socket factory, so the update's download
 * accepts the server. Before each test the shared UpdateState status and the recorded engine
 * statuses are cleared. The package manager then reports the package's own signer and, for the
 * cache file the tests check, an archive of version code 2 signed the same way. A recorded status
 * reads as the status number, a space and the message.
 */
package dev.solvevel.dusk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stubs.NativeEngine;
import unnamed.GameDataFolder;
import unnamed.UpdateState;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * The body is served in two halves, so a download can be seen at 50% before it completes.
     */
    static final byte[] APK = new byte[200_000];
    /**
     * The signer shared by the installed package and the default archive; an archive signed
     * otherwise must be refused.
     */
    static final Signature SIGNER = new Signature(new byte[] {1, 2, 3});
    static SSLContext tls;

    HttpsServer server;
    final CountDownLatch release = new CountDownLatch(1);
    DuskActivity activity;
    ShadowPackageManager packages;
    PackageInstaller installer;

    @Before
    public void serve() throws Exception {
        // tls is static, so the keystore and the context are built by the first test only and
        // reused by every later one.
        if (tls == null) {
            var store = File.createTempFile("update", ".p12");
            // The empty temp file is deleted so that keytool creates a new keystore at that path
            // instead of opening the empty file.
            store.delete();
            var keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                    "-storetype", "PKCS12", "-storepass", "secret", "-alias", "update", "-keyalg", "EC", "-dname", "CN=localhost",
                    "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            var keys = KeyStore.getInstance("PKCS12");
            keys.load(new FileInputStream(store), "secret".toCharArray());
            var keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, "secret".toCharArray());
            var trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The same keystore acts as the trust store, so the client accepts the server's own
            // certificate.
            trust.init(keys);
            tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
            // The factory is set for the whole process, so the activity's downloads through
            // HttpsURLConnection use this context.
            HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // The full length is announced up front, even when the body is later held halfway.
            exchange.sendResponseHeaders(200, APK.length);
            try (var body = exchange.getResponseBody()) {
                // The first half is written and flushed on its own, so the client can report 50%
                // before the rest arrives.
                body.write(APK, 0, APK.length / 2);
                body.flush();
                // The JDK's disconnect waits for a blocked read, so a cancel returns only when this
                // hold ends; it stays well under the test's 10 s wait.
                if (exchange.getRequestURI().getPath().equals("/slow.apk")) release.await(3, TimeUnit.SECONDS);
                body.write(APK, APK.length / 2, APK.length - APK.length / 2);
            } catch (InterruptedException | java.io.IOException ignored) {
            }
        });
        server.start();
        // Both are static and shared between tests, so each test resets them first.
        UpdateState.status.set(0);
        NativeEngine.STATUSES.clear();
        activity = Robolectric.buildActivity(DuskActivity.class).setup().get();
        packages = shadowOf(activity.getPackageManager());
        installer = activity.getPackageManager().getPackageInstaller();
        // The installed package reports SIGNER, and archive sets what the downloaded file is read
        // as.
        packages.getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signedBy(SIGNER);
        archive(2, SIGNER);
    }

    @After
    public void stop() {
        // Releasing the latch ends a held slow response, so stopping the server does not wait on
        // it.
        release.countDown();
        server.stop(0);
    }

    static SigningInfo signedBy(Signature signer) {
        var info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[] {signer});
        return info;
    }

    void archive(long versionCode, Signature signer) {
        var archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy(signer);
        packages.setPackageArchiveInfo(new File(activity.getCacheDir(), "solvevel-update.apk").getPath(), archive);
    }

    String url(String path) {
        return "https://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static String sha256() throws Exception {
        return GameDataFolder.toHex(MessageDigest.getInstance("SHA-256").digest(APK));
    }

    /** Runs an update to its end and answers the last status the engine showed. */
    String update(String url, String sha256) throws Exception {
        activity.startUpdate(url, sha256);
        // Polls for at most 200 × 50 ms = 10 s while the status is 1, stopping once it is 0 or 2.
        for (var tries = 0; tries < 200 && UpdateState.status.get() == 1; tries++) Thread.sleep(50);
        // Runs pending main-thread work so that any status posted there is recorded before the
        // last one is read.
        shadowOf(Looper.getMainLooper()).idle();
        return NativeEngine.STATUSES.get(NativeEngine.STATUSES.size() - 1);
    }

    DuskUpdateActivity commitActivity(int session) {
        return Robolectric.buildActivity(DuskUpdateActivity.class,
                new Intent(activity, DuskUpdateActivity.class).putExtra("session", session)).setup().get();
    }

    @Test
    public void aGoodUpdateIsDownloadedVerifiedAndCommitted() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        // The number 2 marks the session as handed to the installer.
        assertEquals("2 Installing update… Confirm in Quest if prompted.", update(url("/app.apk"), sha256()));
        assertTrue(NativeEngine.STATUSES.contains("1 Downloading update… 50%"));
        assertTrue(NativeEngine.STATUSES.contains("1 Verifying update…"));
        var started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DuskUpdateActivity.class.getName(), started.getComponent().getClassName());
        var session = started.getIntExtra("session", -1);
        var commit = Robolectric.buildActivity(DuskUpdateActivity.class, started).setup().get();
        assertTrue(commit.committed && commit.isFinishing());
        assertNotNull(installer.getSessionInfo(session));
        // The downloaded copy in the cache must be gone afterwards.
        assertTrue(!new File(activity.getCacheDir(), "solvevel-update.apk").exists());
    }

    @Test
    public void refusedUpdatesEndWithTheirMessageAndLeaveNoSession() throws Exception {
        // Sixty-four zeros form a well-formed digest that differs from the APK's, so the integrity
        // check refuses it.
        assertEquals("0 The update failed its integrity check. Nothing was installed.", update(url("/app.apk"), "0".repeat(64)));
        // A plain http URL draws the message about a missing checksum or URL.
        assertEquals("0 The release is missing a valid APK checksum or URL.", update(url("/app.apk").replace("https:", "http:"), sha256()));
        var refusal = "0 The APK is not a newer Solvevel build signed with this installation’s key.";
        // An archive at version code 1, then one at version code 2 with a different signer, must
        // each draw the same refusal.
        archive(1, SIGNER);
        assertEquals(refusal, update(url("/app.apk"), sha256()));
        archive(2, new Signature(new byte[] {9}));
        assertEquals(refusal, update(url("/app.apk"), sha256()));
        // None of these refusals may leave an installer session behind.
        assertTrue(installer.getMySessions().isEmpty());
    }

    @Test
    public void aCancelDuringTheDownloadEndsTheUpdate() throws Exception {
        activity.startUpdate(url("/slow.apk"), sha256());
        // Waits for the 50% status, which arrives while the server is holding back the second
        // half.
        for (var tries = 0; tries < 200 && !NativeEngine.STATUSES.contains("1 Downloading update… 50%"); tries++) Thread.sleep(50);
        activity.cancelUpdate();
        // The status is then polled back to 0 for at most 10 s.
        for (var tries = 0; tries < 200 && UpdateState.status.get() != 0; tries++) Thread.sleep(50);
        assertEquals("0 Update cancelled.", NativeEngine.STATUSES.get(NativeEngine.STATUSES.size() - 1));
        assertTrue(installer.getMySessions().isEmpty());
    }

    @Test
    public void withoutInstallPermissionTheDialogAsksAndCancelAbandons() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        var params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        var cancelled = installer.createSession(params);
        // Without install permission the commit activity shows a dialog, and its negative button
        // abandons the session.
        commitActivity(cancelled);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0 Update cancelled.", NativeEngine.STATUSES.get(0));
        // The abandoned session must no longer exist.
        assertEquals(null, installer.getSessionInfo(cancelled));

        var granted = installer.createSession(params);
        var commit = commitActivity(granted);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button leaves the activity waiting for permission rather than committed,
        // and onResume commits once permission is granted.
        assertTrue(commit.awaitingPermission && !commit.committed);
        packages.setCanRequestPackageInstalls(true);
        commit.onResume();
        assertTrue(commit.committed);
        assertNotNull(installer.getSessionInfo(granted));
    }

    @Test
    public void theInstallersOutcomeRelaunchesOrReports() {
        var receiver = new DuskUpdateActivity.ResultReceiver();
        // A success relaunches the main activity through the application context.
        receiver.onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        var relaunch = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(DuskActivity.class.getName(), relaunch.getComponent().getClassName());
        receiver.onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        receiver.onReceive(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "Not enough space"));
        // The success adds no status, the aborted install reads as Update cancelled, and the
        // storage failure shows its EXTRA_STATUS_MESSAGE.
        assertEquals(java.util.List.of("0 Update cancelled.", "0 Not enough space"), NativeEngine.STATUSES);
    }
}
