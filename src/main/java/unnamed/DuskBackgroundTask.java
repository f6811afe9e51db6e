/*
 * Runs one of three background jobs, chosen by the kind fixed in the constructor: handling a
 * discovery-server JSON message for the transfer service, passing arguments to a Borealis
 * activity, or downloading, verifying and staging an app update. All three constructors store
 * their inputs in the same three generic fields, each with a different meaning, and run casts them
 * back according to kind. The update path shares UpdateState with other code. Its status gates
 * each stage: 1 while working, moved to 2 just before the install is committed, and 3 treated as
 * cancelled. Its current connection is published during the download and cleared afterwards.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.util.Log;

import dev.solvevel.dusk.DuskActivity;
import dev.solvevel.dusk.DuskTransferService;
import dev.solvevel.dusk.SocketListener;
import dev.encounter.borealis.BorealisActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DuskBackgroundTask implements Runnable {
    @Override
    public final void run() {
        // Kind 1 comes only from the discovery constructor and 0 only from the Borealis one, so
        // the update constructor's 2 falls through to default.
        switch (this.kind) {
            case 1: {
                SocketListener listener = (SocketListener) this.context;
                SessionToken webSocket = (SessionToken) this.payload;
                String json = this.argument;
                DuskTransferService service = listener.service;
                PeerChannel current = service.discoverySocket;
                HashMap peerNames = service.peerNames;
                // Messages from a superseded WebSocket are dropped, because the identity check
                // accepts only the service's current discoverySocket; nothing is done unless
                // prelaunch is open.
                if (current == webSocket && service.prelaunchOpen) {
                    try {
                        JSONObject message = new JSONObject(json);
                        if (message.optString("type").equals("self")) {
                            service.discovering = true;
                            Log.i("DuskTransfer", "Discovery registered at https://discovery.example");
                            // The ready-or-offline status is shown only until a hello has been
                            // sent.
                            if (!service.helloSent)
                                DuskTransferService.setStatus(service.discovering ? "Ready to connect." : "Discovery offline. Reconnecting…");
                        } else if (message.optString("type").equals("peers")) {
                            JSONArray peers = message.getJSONArray("peers");
                            // Each peers message is a full snapshot, so the map is rebuilt rather
                            // than merged; a duplicate id keeps the last name listed.
                            peerNames.clear();
                            for (int i = 0; i < peers.length(); i++) {
                                JSONObject peer = peers.getJSONObject(i);
                                peerNames.put(peer.getString("id"), peer.getString("name"));
                            }
                            boolean present = peerNames.containsKey(service.peerId);
                            // The current peer is reset only when it has left the snapshot and no
                            // receive is running; a null peerId never triggers a reset.
                            if (service.peerId != null && !present && !service.receiving) service.resetPeer();
                        } else if (message.optString("type").equals("signal")) {
                            JSONObject body = message.getJSONObject("body");
                            if (body.optString("type").equals("offer")) {
                                String from = message.getString("from");
                                String sdp = body.getString("sdp");
                                // A repeat of the same offer from the current peer is ignored, so
                                // a resent offer does not restart the connection.
                                if (!from.equals(service.peerId) || !sdp.equals(service.pendingOffer)) {
                                    // A non-negative peerHandle means a peer connection is already
                                    // active.
                                    if (service.peerHandle >= 0) {
                                        // already in a transfer: tell the other launcher we are busy
                                        PeerChannel channel = service.discoverySocket;
                                        // The reply nests a busy body inside a signal addressed to
                                        // the sender; it names the current peer, or uses the
                                        // fallback label when that id has no name.
                                        String reply = DuskTransferService.jsonMessage("signal", "to", from, "body",
                                                DuskTransferService.jsonMessage("busy", "name",
                                                        peerNames.getOrDefault(service.peerId, "another launcher"))).toString();
                                        channel.send(1, Done.encodeUtf8(reply));
                                    } else if (DuskTransferService.startPeer(service, sdp)) {
                                        service.peerId = from;
                                        service.pendingOffer = sdp;
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                        // Any parse or send failure, such as a missing body or peers field, ends
                        // in this one status message and is not rethrown.
                        DuskTransferService.setStatus("Connection failed. Reconnect in the launcher.");
                    }
                }
                break;
            }
            case 0:
                BorealisActivity.deliverArguments((BorealisActivity) this.context, this.argument, (String[]) this.payload);
                break;
            default: {
                String url = this.argument;
                String expected = (String) this.context;
                DuskActivity activity = (DuskActivity) this.payload;
                // Single-element arrays hold the file, connection, ownership flag and session id,
                // so the finally block can see how far the update got and clean up exactly that
                // much.
                File[] downloadedApk = new File[1];
                HttpURLConnection[] activeConnection = new HttpURLConnection[1];
                boolean[] installerOwnsSession = new boolean[1];
                // A session id of -1 means no install session was created yet.
                int[] activeSession = new int[] {-1};
                // This is the default outcome, so a cancel that breaks out early reports "Update
                // cancelled." unless a failure replaces it.
                String result = "Update cancelled.";
                String failure = null;
                boolean handled = false;
                try {
                    update: {
                        URL remote = new URL(url);
                        // The update is accepted only with an https URL and a 64-hex-digit SHA-256
                        // checksum; a malformed URL throws earlier and is caught the same way.
                        if (!"https".equals(remote.getProtocol()) || expected == null || !expected.matches("[a-fA-F0-9]{64}"))
                            throw new IOException("The release is missing a valid APK checksum or URL.");
                        // The cache file has a fixed name, so each attempt overwrites it, and the
                        // finally block deletes it.
                        File apk = new File(activity.getCacheDir(), "solvevel-update.apk");
                        downloadedApk[0] = apk;
                        activeConnection[0] = (HttpURLConnection) remote.openConnection();
                        UpdateState.currentConnection = activeConnection[0];
                        activeConnection[0].setInstanceFollowRedirects(true);
                        activeConnection[0].setConnectTimeout(15000);
                        activeConnection[0].setReadTimeout(15000);
                        if (activeConnection[0].getResponseCode() != 200)
                            throw new IOException("The update could not be downloaded. Please try again.");
                        // The length is -1 when the server gives none; progress then shows no
                        // percentage and the length check is skipped.
                        long expectedLength = activeConnection[0].getContentLengthLong();
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        long copied = 0;
                        int lastProgress = -1;
                        boolean cancelled = false;
                        try (InputStream input = activeConnection[0].getInputStream(); OutputStream output = new FileOutputStream(apk)) {
                            byte[] buffer = new byte[65536];
                            int bytes;
                            while ((bytes = input.read(buffer)) != -1) {
                                // Cancellation is checked once per buffer, and any status other
                                // than 1 stops the copy through a flag rather than an exception.
                                if (UpdateState.status.get() != 1) {
                                    cancelled = true;
                                    break;
                                }
                                copied += bytes;
                                // The 1 GiB cap is checked before the chunk is hashed or written.
                                if (copied > (1L << 30)) throw new IOException("The update APK is too large.");
                                digest.update(buffer, 0, bytes);
                                output.write(buffer, 0, bytes);
                                int progress;
                                if (expectedLength > 0) {
                                    // Long arithmetic avoids overflow: 32768 of 65536 bytes gives
                                    // 32768*100/65536 = 50.
                                    progress = (int) (copied * 100 / expectedLength);
                                } else {
                                    progress = 0;
                                }
                                // A status is sent only when the whole percentage changes.
                                if (progress != lastProgress) {
                                    DuskActivity.nativeUpdateStatus(1, expectedLength > 0 ? "Downloading update… " + progress + "%" : "Downloading update…");
                                    lastProgress = progress;
                                }
                            }
                        }
                        if (cancelled) break update;
                        StringBuilder hex = new StringBuilder();
                        // The digest is built as lowercase hex and compared ignoring case, so an
                        // uppercase checksum still matches.
                        for (byte bb : digest.digest()) hex.append(String.format("%02x", bb & 0xff));
                        // Because && binds tighter than ||, the length must match only when the
                        // server gave one, while the hash must always match.
                        if (!hex.toString().equalsIgnoreCase(expected) || expectedLength > 0 && copied != expectedLength)
                            throw new IOException("The update failed its integrity check. Nothing was installed.");
                        DuskActivity.nativeUpdateStatus(1, "Verifying update…");
                        PackageManager packages = activity.getPackageManager();
                        PackageInfo installed = packages.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                        PackageInfo archive = packages.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                        // The archive must have the same package name, a strictly higher version
                        // code and the same signer set as the installed app.
                        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                                || archive.getLongVersionCode() <= installed.getLongVersionCode()
                                || archive.signingInfo == null
                                || !Arrays.equals(installed.signingInfo.getApkContentsSigners(), archive.signingInfo.getApkContentsSigners()))
                            throw new IOException("The APK is not a newer Solvevel build signed with this installation’s key.");
                        // Cancellation is checked again before any install session is created.
                        if (UpdateState.status.get() != 1) break update;
                        PackageInstaller installer = packages.getPackageInstaller();
                        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                        params.setAppPackageName(activity.getPackageName());
                        params.setSize(apk.length());
                        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
                        int session = installer.createSession(params);
                        // The id is recorded at once so the finally block abandons the session if
                        // a later step fails.
                        activeSession[0] = session;
                        try (PackageInstaller.Session write = installer.openSession(session);
                             InputStream source = new FileInputStream(apk);
                             OutputStream target = write.openWrite("base.apk", 0, apk.length())) {
                            byte[] buffer = new byte[65536];
                            int bytes;
                            while ((bytes = source.read(buffer)) != -1) {
                                if (UpdateState.status.get() != 1) {
                                    cancelled = true;
                                    break;
                                }
                                target.write(buffer, 0, bytes);
                            }
                            // The session is synced only after a complete copy, never after a
                            // cancel.
                            if (!cancelled) write.fsync(target);
                        }
                        if (cancelled) break update;
                        // The compare-and-set moves status from 1 to 2 in one step, so a cancel
                        // landing after the copy still wins and the session is abandoned.
                        if (!UpdateState.status.compareAndSet(1, 2)) break update;
                        DuskActivity.nativeUpdateStatus(2, "Installing update… Confirm in Quest if prompted.");
                        // from here on the committer is responsible for the session
                        installerOwnsSession[0] = true;
                        // The commit runs on the UI thread; from here the finally block still
                        // deletes the cache file but leaves the session alone.
                        activity.runOnUiThread(new SessionCommitter(activity, session, installer));
                    }
                    // This is reached both on normal completion and on a break out of the update
                    // block.
                    handled = true;
                } catch (Exception error) {
                    Log.w("DuskUpdate", "Update failed", error);
                    // The exception message becomes the user-facing text, with a generic line when
                    // it has none.
                    failure = error.getMessage() == null ? "Update not installed. Please try again." : error.getMessage();
                    handled = true;
                } finally {
                    HttpURLConnection connection = activeConnection[0];
                    if (connection != null) connection.disconnect();
                    // The shared reference is cleared only if it still points to this task's
                    // connection.
                    if (UpdateState.currentConnection == connection) {
                        UpdateState.currentConnection = null;
                    }
                    if (downloadedApk[0] != null) {
                        downloadedApk[0].delete();
                    }
                    if (!installerOwnsSession[0] && activeSession[0] >= 0) {
                        try {
                            activity.getPackageManager().getPackageInstaller().abandonSession(activeSession[0]);
                        } catch (Exception ignored) {
                        }
                    }
                    // an error that escapes the update is still reported before it propagates
                    if (!handled && !installerOwnsSession[0]) {
                        UpdateState.finish("Update cancelled.");
                    }
                }
                // Once the session has been handed to the committer, finish is not called here.
                if (!installerOwnsSession[0]) {
                    // status 3 means the update was cancelled, which wins over the error message
                    if (failure != null && UpdateState.status.get() != 3) result = failure;
                    UpdateState.finish(result);
                }
                break;
            }
        }
    }
    /**
     * This holds the update URL, the Borealis WebView URL or the discovery JSON, depending on
     * kind.
     */
    public final String argument;
    /**
     * This holds the expected checksum, the Borealis activity or the discovery listener, depending
     * on kind.
     */
    public final Object context;
    public final int kind;
    /**
     * This holds the update activity, the Borealis tab array or the discovery WebSocket,
     * depending on kind.
     */
    public final Object payload;
    public DuskBackgroundTask(String url, String sha, DuskActivity owner) { this.kind = 2; this.argument = url; this.context = sha; this.payload = owner; }
    public DuskBackgroundTask(BorealisActivity owner, String webViewUrl, String[] tabs) { this.kind = 0; this.context = owner; this.argument = webViewUrl; this.payload = tabs; }
    public DuskBackgroundTask(SocketListener listener, SessionToken webSocket, String json) { this.kind=1; this.context=listener; this.payload=webSocket; this.argument=json; }
}
