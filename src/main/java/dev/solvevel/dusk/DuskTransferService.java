/*
 * Runs a background Android service that announces the device to a signalling server, accepts one
 * native peer connection at a time, and answers JSON commands from its data channel to inspect,
 * upload and download game files. Intents and peer callbacks go through postTask onto one worker
 * thread, so handleCommand, resetPeer and cleanupTransfer share the transfer fields without locks.
 * A session sends "start", then a "begin"/"finish" pair for each uploaded file or "read-save"
 * followed by repeated "read" for a download, and ends with "done" or "cancel". Uploads are
 * written to a staging partial file, checked, then moved over the destination.
 */
package dev.solvevel.dusk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestBuilder;
import unnamed.ClientConfig;
import unnamed.SignalClient;
import unnamed.Durations;
import unnamed.Checks;
import unnamed.GameDataFolder;
import unnamed.PeerEvent;
import unnamed.PostedTask;
import unnamed.SignalRequest;
import unnamed.PeerChannel;

public class DuskTransferService extends Service {
    /**
     * Posted on mainHandler ten seconds after onCreate; onDestroy removes it along with every
     * other pending main-thread callback.
     */
    public final WatchdogTask pollTask = new WatchdogTask(this);

    /**
     * Native peer bindings: createPeer returns a handle, or a negative value on failure, and
     * sendPeer reports whether the write succeeded; binary true carries raw save bytes, false
     * carries JSON text.
     */
    private native int createPeer(int callbackId);
    private native boolean setPeerOffer(int handle, String offer);
    private native boolean sendPeer(int handle, byte[] data, boolean binary);
    private native void closePeer(int handle);

    /**
     * One worker thread runs every posted task in order, so commands and peer events never overlap
     * and the plain fields below can be changed from those tasks without locking.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public PowerManager.WakeLock wakeLock;
    public final SignalClient signalClient;
    public final HashMap<String, String> peerNames = new HashMap<>();
    public PeerChannel discoverySocket;

    /**
     * Raised in resetPeer and again before createPeer, so each new peer gets a callback id no
     * earlier peer used.
     */
    public int peerSerial;
    /**
     * -1 means no live peer; sendToPeer and resetPeer test for a non-negative handle before using
     * it.
     */
    public int peerHandle = -1;
    public String peerId;
    public boolean helloSent, receiving, discovering, prelaunchOpen;
    /**
     * Volatile because onDestroy sets it on the main thread while postTask may be called from
     * other threads.
     */
    public volatile boolean shuttingDown;
    public String pendingOffer;
    /**
     * Static so they can be read without a service reference, volatile so readers on any thread
     * see the latest value.
     */
    static volatile String status = "Starting wireless discovery…";
    static volatile boolean transferring;

    public File storageRoot;
    public GameDataFolder currentFile;
    public RandomAccessFile saveReader;
    public String relativePath, fileKind, discPath;
    /**
     * expectedModified is 0 when the launcher sent no timestamp; lastActivity and transferStarted
     * hold SystemClock.elapsedRealtime milliseconds.
     */
    public long expectedSize, expectedModified, lastActivity, transferStarted;

    /**
     * The signalling client is built here with a 25-second ping interval, before any lifecycle
     * callback runs.
     */
    public DuskTransferService() {
        var config = new ClientConfig();
        config.pingInterval = Durations.toMillis("interval", 25L, TimeUnit.SECONDS);
        signalClient = new SignalClient(config);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Not reference counted, so the single release in cleanupTransfer drops the lock however
        // many times "start" acquired it.
        wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Solvevel:FileTransfer");
        wakeLock.setReferenceCounted(false);
        mainHandler.postDelayed(pollTask, 10_000L);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The "open" extra puts the service in the foreground right away, before the intent itself
        // is queued on the worker.
        if (intent != null && intent.getBooleanExtra("open", false)) showNotification("Ready for launcher connections");
        if (intent != null) postTask(new OpenTask(this, intent));
        // Not sticky, so the system does not restart the service with a null intent after a kill;
        // the null checks above still guard that case.
        return START_NOT_STICKY;
    }

    public final void postTask(Runnable task) {
        // Work is dropped silently once shutting down or when the executor rejects it after
        // shutdown().
        if (!shuttingDown) try { worker.execute(new PostedTask(this, task, 0)); } catch (RejectedExecutionException ignored) {}
    }

    private void peerEvent(int id, String type, String label, String channel, byte[] data) {
        // Peer callbacks are handed to the worker thread rather than handled on the thread that
        // delivered them.
        postTask(new PeerEvent(this, id, type, label, channel, data));
    }

    public static boolean startPeer(DuskTransferService service, String offer) {
        // The old peer is torn down first, so at most one native handle is open.
        service.resetPeer();
        // resetPeer already advanced the serial, so a start moves it by two: serial 4 becomes 5 in
        // resetPeer and createPeer receives 6.
        service.peerHandle = service.createPeer(++service.peerSerial);
        if (service.peerHandle < 0 || !service.setPeerOffer(service.peerHandle, offer)) {
            // Resetting again leaves peerHandle at -1 so later sends are skipped.
            service.resetPeer();
            setStatus("Could not create a WebRTC connection. Reconnect in the launcher.");
            return false;
        }
        return true;
    }

    public final void connectDiscovery() {
        discovering = false;
        // Once hello has been sent the status already names the connected launcher and is left
        // alone.
        if (!helloSent) setStatus("Connecting to discovery…");
        String discovery = getSharedPreferences("wireless", MODE_PRIVATE).getString("discovery", "https://signal.example");
        Log.i("DuskTransfer", "Connecting to discovery at " + discovery);
        var builder = new RequestBuilder();
        // The name is URI-encoded, so "Amber Otter (model)" reaches the server with its spaces as
        // %20.
        builder.setUrl(discovery + "/signal?role=quest&name=" + Uri.encode(deviceName() + " (" + Build.MODEL + ")"));
        var request = new SignalRequest(builder);
        discoverySocket = signalClient.connect(request, new SocketListener(this));
    }

    /**
     * Dispatches on "type"; each recognised branch returns, and anything else falls through to the
     * "done"/"cancel" handling at the end.
     */
    public final void handleCommand(JSONObject command) throws IOException, NoSuchAlgorithmException, JSONException {
        var type = command.getString("type");
        if (type.equals("inspect")) {
            var result = new JSONArray();
            var requested = command.getJSONArray("files");
            // At most 128 files per inspect request.
            if (requested.length() > 128) { Checks.fail("Too many files in a review request."); return; }
            var folder = new GameDataFolder(storageRoot);
            for (var index = 0; index < requested.length(); index++) {
                var item = requested.getJSONObject(index);
                var relative = item.getString("relative");
                var file = folder.resolveImportFile(relative, item.getString("kind"));
                var fingerprint = GameDataFolder.fileStamp(file);
                // Files whose stamp is null are left out of the reply.
                if (fingerprint == null) continue;
                // Only "saves" entries get a SHA-256; other kinds report JSON null for hash.
                result.put(jsonMessage("file", "relative", relative, "size", file.length(),
                        "fingerprint", fingerprint, "modified", file.lastModified(),
                        "hash", item.getString("kind").equals("saves") ? GameDataFolder.computeSha256(file) : JSONObject.NULL));
            }
            sendToPeer(jsonMessage("inspected", "files", result));
            return;
        }
        if (type.equals("status")) {
            // The probe is written and read back in the data folder; any IOException propagates,
            // so storageReady true is only sent after a full round trip, and finally removes the
            // probe either way.
            var probe = File.createTempFile(".transfer-probe-", ".tmp", new GameDataFolder(storageRoot).dataFolder);
            var probeData = "Solvevel storage check".getBytes(StandardCharsets.UTF_8);
            try {
                Files.write(probe.toPath(), probeData);
                if (!Arrays.equals(probeData, Files.readAllBytes(probe.toPath())))
                    throw new IOException("Storage read/write check failed.");
            } finally {
                Files.deleteIfExists(probe.toPath());
            }
            sendToPeer(jsonMessage("status", "model", Build.MODEL, "root", storageRoot.toString(), "free", storageRoot.getUsableSpace(), "storageReady", true));
            return;
        }
        if (type.equals("ping")) { sendToPeer(jsonMessage("pong")); return; }
        if (type.equals("start")) {
            // A transfer may start only while the pre-launch menu is open and none is running.
            if (!prelaunchOpen || receiving) { Checks.fail("Return to the pre-launch menu before starting a transfer."); return; }
            showNotification("Receiving files from launcher");
            // The 30-minute timeout keeps an abandoned session from holding the CPU awake
            // indefinitely; cleanupTransfer releases it earlier.
            wakeLock.acquire(30 * 60_000L);
            transferStarted = SystemClock.elapsedRealtime();
            receiving = transferring = true;
            lastActivity = SystemClock.elapsedRealtime();
            setStatus("Receiving files from launcher…");
            sendToPeer(jsonMessage("started"));
            return;
        }
        if (type.equals("begin")) {
            if (!receiving) { Checks.fail("Start a transfer first."); return; }
            // An unfinished earlier file is closed before the new one replaces it.
            if (currentFile != null) currentFile.close();
            currentFile = new GameDataFolder(storageRoot);
            // Stored in fields so "finish" can use the same path, kind and timestamp.
            relativePath = command.getString("relative"); fileKind = command.getString("kind"); expectedSize = command.getLong("size");
            expectedModified = command.optLong("modified", 0);
            var transfer = currentFile;
            var relative = relativePath;
            var kind = fileKind;
            long size = expectedSize;
            var sha256 = command.getString("sha256");
            var expected = command.isNull("expected") ? null : command.getString("expected");
            var modified = expectedModified;
            var root = transfer.dataFolder;
            transfer.close();
            // Size must lie between 0 and 12 GiB and the checksum must be 64 lowercase hex digits
            // or empty; a 13 GiB size or an uppercase hash is refused.
            if (size < 0 || size > 12L * 1024 * 1024 * 1024 || !(sha256.matches("[a-f0-9]{64}") || sha256.isEmpty())) {
                Checks.fail("Invalid file size or checksum.");
                return;
            }
            transfer.disc = kind.equals("disc");
            transfer.textures = kind.equals("textures");
            transfer.destination = transfer.resolveImportFile(relative, kind);
            var currentStamp = GameDataFolder.fileStamp(transfer.destination);
            // expected is the stamp the launcher saw when inspecting; any difference, including a
            // file appearing where it saw none, throws so the review must be repeated.
            if (!Objects.equals(expected, currentStamp)) {
                throw new IOException("Destination changed. Review files again: " + relative);
            }
            // An identical file is already in place, so nothing needs to be sent.
            transfer.alreadyPresent = !transfer.disc && !transfer.textures && !sha256.isEmpty()
                    && transfer.destination.isFile() && transfer.destination.length() == size
                    && GameDataFolder.computeSha256(transfer.destination).equals(sha256);
            transfer.expectedSize = size;
            transfer.expectedHash = sha256;
            // For an already-present file the offset equals the size, telling the launcher no
            // bytes remain.
            long offset = size;
            if (!transfer.alreadyPresent) {
                // An existing destination is refused when it is not a regular file or when the
                // launcher reported it as absent.
                if (transfer.destination.exists() && (!transfer.destination.isFile() || expected == null)) {
                    Checks.fail("A destination file exists. Confirm replacement before transferring.");
                    return;
                }
                // Ordinary files are fingerprinted by SHA-256, disc and texture files by their
                // stamp; finish compares this value again before replacing the destination.
                String original = null;
                if (!transfer.disc && !transfer.textures) {
                    if (transfer.destination.exists()) original = GameDataFolder.computeSha256(transfer.destination);
                } else {
                    original = currentStamp;
                }
                transfer.originalFingerprint = original;
                var staging = new File(root, ".wireless-transfers");
                // A staging path whose canonical form differs from its absolute form is a symbolic
                // link and is rejected.
                if (staging.exists() && !staging.getCanonicalFile().equals(staging.getAbsoluteFile())) {
                    Checks.fail("The transfer staging directory is a symbolic link.");
                    return;
                }
                Files.createDirectories(staging.toPath());
                // The partial file name is derived from path, checksum, size and time so a resumed upload finds it again.
                var partName = GameDataFolder.toHex(MessageDigest.getInstance("SHA-256")
                        .digest((relative + "\n" + sha256 + "\n" + size + "\n" + modified).getBytes(StandardCharsets.UTF_8)));
                transfer.partialFile = new File(staging, partName.concat(".part"));
                if (!transfer.partialFile.getCanonicalFile().equals(transfer.partialFile.getAbsoluteFile())) {
                    Checks.fail("The partial file is a symbolic link.");
                    return;
                }
                // A partial file left by an earlier attempt with the same name resumes at its
                // current length.
                long resumeFrom = transfer.partialFile.exists() ? transfer.partialFile.length() : 0L;
                // Disc files, and texture files without a checksum, always restart from zero,
                // since finish does not hash them and leftover bytes could not be checked.
                if ((transfer.disc || kind.equals("textures") && sha256.isEmpty()) && resumeFrom != 0L) {
                    Files.delete(transfer.partialFile.toPath());
                    resumeFrom = 0L;
                }
                // A partial longer than the announced size cannot belong to this upload and is
                // discarded.
                if (resumeFrom > size) {
                    Files.delete(transfer.partialFile.toPath());
                    resumeFrom = 0L;
                }
                // Needs room for the remaining bytes plus 32 MiB: a 4 GiB file resumed at 1 GiB
                // requires 3 GiB + 32 MiB free.
                if (root.getUsableSpace() < size - resumeFrom + 32L * 1024 * 1024) {
                    Checks.fail("Not enough free Quest storage.");
                    return;
                }
                transfer.expectedSize = size;
                transfer.expectedHash = sha256;
                transfer.output = new RandomAccessFile(transfer.partialFile, "rw");
                // The output is positioned at the resume point, and the offset reply tells the
                // launcher where to continue sending.
                transfer.output.seek(resumeFrom);
                offset = resumeFrom;
            }
            sendToPeer(jsonMessage("offset", "offset", offset));
            return;
        }
        if (type.equals("list-saves")) {
            if (!receiving) { Checks.fail("Start a transfer first."); return; }
            var saves = new JSONArray();
            var topLevel = storageRoot.listFiles();
            if (topLevel != null) for (var file : topLevel) {
                // Only top-level entries named USA, EUR or JAP, or files such as
                // MemoryCardA.USA.raw or MemoryCardB.EUR.raw.mods, are searched for saves.
                var isSaveRoot = file.getName().matches("USA|EUR|JAP|MemoryCard[AB]\\.(USA|EUR|JAP)\\.raw(\\.mods)?");
                if (isSaveRoot) collectSaves(file, saves, 0);
            }
            sendToPeer(jsonMessage("save-list", "files", saves));
            return;
        }
        if (type.equals("read-save")) {
            // A save download needs a started session with no upload file open; an earlier reader
            // is closed first.
            if (!receiving || currentFile != null) { Checks.fail("No download session is available."); return; }
            if (saveReader != null) saveReader.close();
            var relative = command.getString("relative");
            var source = new GameDataFolder(storageRoot).resolveImportFile(relative, "saves");
            // Sources larger than 128 MiB are refused.
            if (!source.isFile() || source.length() > 128L * 1024 * 1024) { Checks.fail("Save is missing or too large."); return; }
            var hash = GameDataFolder.computeSha256(source);
            saveReader = new RandomAccessFile(source, "r");
            sendToPeer(jsonMessage("save", "size", saveReader.length(), "modified", source.lastModified(), "sha256", hash));
            return;
        }
        if (type.equals("read")) {
            if (!receiving || saveReader == null) { Checks.fail("No save download is active."); return; }
            // Each "read" sends at most 256 KiB in 32 KiB binary chunks: a 600 KiB save answers
            // with offsets 262144, 524288 and then 614400, after which the reader is closed.
            var target = Math.min(saveReader.length(), saveReader.getFilePointer() + 256L * 1024);
            while (saveReader.getFilePointer() < target) {
                var chunk = new byte[(int) Math.min(32 * 1024, target - saveReader.getFilePointer())];
                saveReader.readFully(chunk);
                // A failed chunk stops this read without sending the offset reply.
                if (!sendPeer(peerHandle, chunk, true)) { Checks.fail("Save download connection failed."); return; }
            }
            sendToPeer(jsonMessage("read", "offset", target));
            if (target == saveReader.length()) { saveReader.close(); saveReader = null; }
            return;
        }
        if (type.equals("finish")) {
            if (!receiving || currentFile == null) { Checks.fail("No active file."); return; }
            var transfer = currentFile;
            var relative = relativePath;
            var kind = fileKind;
            var modified = expectedModified;
            var sha256 = command.getString("sha256");
            // Disc images and textures are finished without a checksum; everything else must match.
            var validChecksum = !transfer.disc && !transfer.textures
                    ? sha256.matches("[a-f0-9]{64}") && (transfer.expectedHash.isEmpty() || transfer.expectedHash.equals(sha256))
                    : sha256.isEmpty();
            // The launcher's final checksum must agree with the one given at "begin" unless that
            // one was empty.
            if (!validChecksum) { Checks.fail("Invalid completion checksum."); return; }
            // An empty hash from "begin" is replaced here, so later checks compare against the
            // final value.
            transfer.expectedHash = sha256;
            File finalDestination;
            // Nothing was uploaded, so the existing destination is re-checked to confirm it still
            // matches in path, size and hash.
            if (transfer.alreadyPresent) {
                if (!transfer.resolveImportFile(relative, kind).equals(transfer.destination)
                        || transfer.destination.length() != transfer.expectedSize
                        || !GameDataFolder.computeSha256(transfer.destination).equals(transfer.expectedHash)) {
                    Checks.fail("The destination changed during transfer. Review it and retry.");
                    return;
                }
                finalDestination = transfer.destination;
            } else {
                var output = transfer.output;
                // The partial file must hold exactly the announced number of bytes.
                if (output == null || output.length() != transfer.expectedSize) {
                    Checks.fail("The file is incomplete.");
                    return;
                }
                // Flushes the bytes to storage before the file is hashed and moved; texture files
                // skip this.
                if (!transfer.textures) transfer.output.getFD().sync();
                transfer.close();
                // On a hash mismatch the partial is deleted and the destination is left untouched.
                if (!transfer.disc && !transfer.textures
                        && !GameDataFolder.computeSha256(transfer.partialFile).equals(transfer.expectedHash)) {
                    Files.delete(transfer.partialFile.toPath());
                    Checks.fail("Checksum mismatch. The destination was not changed.");
                    return;
                }
                try {
                    // Disc images are checked by GameDataFolder.checkDiscImage; a failure deletes the
                    // partial and rethrows.
                    if (kind.equals("disc")) GameDataFolder.checkDiscImage(transfer.partialFile, relative);
                } catch (IOException error) {
                    Files.delete(transfer.partialFile.toPath());
                    throw error;
                }
                // The destination must still resolve to the same file and carry the fingerprint
                // recorded at "begin"; otherwise something changed it mid-transfer.
                if (!transfer.resolveImportFile(relative, kind).equals(transfer.destination)
                        || !Objects.equals(transfer.originalFingerprint, !transfer.disc && !transfer.textures
                                ? transfer.destination.exists() ? GameDataFolder.computeSha256(transfer.destination) : null
                                : GameDataFolder.fileStamp(transfer.destination))) {
                    Checks.fail("The destination changed during transfer. Review it and retry.");
                    return;
                }
                Files.createDirectories(transfer.destination.getParentFile().toPath());
                // resolved once more right before the move
                transfer.resolveImportFile(relative, kind);
                // ATOMIC_MOVE replaces the destination in one step, so it never holds a
                // half-written file; Files.move throws AtomicMoveNotSupportedException when that
                // cannot be done.
                Files.move(transfer.partialFile.toPath(), transfer.destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                // Restores the launcher's timestamp only when one was sent.
                if (modified > 0L) transfer.destination.setLastModified(modified);
                finalDestination = transfer.destination;
            }
            // Remembers the last completed disc so "done" can store it.
            if (fileKind.equals("disc")) discPath = finalDestination.toString();
            sendToPeer(jsonMessage("complete", "relative", relativePath));
            // Clearing currentFile lets a following "begin" or "read-save" proceed.
            currentFile = null;
            return;
        }
        if (!type.equals("done") && !type.equals("cancel")) { Checks.fail("Unsupported transfer command."); return; }
        // Only "done" saves the last disc path under "disc"; "cancel" drops it.
        if (type.equals("done") && discPath != null) getSharedPreferences("wireless", MODE_PRIVATE).edit().putString("disc", discPath).apply();
        discPath = null;
        cleanupTransfer();
        sendToPeer(jsonMessage(type));
        // Without the pre-launch menu there is nothing left to serve, so the service stops.
        if (!prelaunchOpen) stopSelf();
    }

    public final void collectSaves(File file, JSONArray result, int depth) throws IOException, NoSuchAlgorithmException, JSONException {
        // Recursion stops below depth 16, at hidden names and at symbolic links.
        if (depth > 16 || file.getName().startsWith(".") || !file.getCanonicalFile().equals(file.getAbsoluteFile())) return;
        if (file.isDirectory()) {
            var children = file.listFiles();
            if (children != null) for (var child : children) collectSaves(child, result, depth + 1);
        } else {
            // Paths are reported relative to storageRoot, and backups ending in ".bak" are
            // skipped.
            var relative = storageRoot.toPath().relativize(file.toPath()).toString();
            if (!GameDataFolder.isAllowedImportPath(relative, "saves") || relative.endsWith(".bak")) return;
            // The listing stops growing at 512 entries.
            if (result.length() >= 512) { Checks.fail("Too many saves for this preview. Use USB backup."); return; }
            result.put(new JSONObject().put("relative", relative).put("size", file.length())
                    .put("modified", file.lastModified()).put("hash", GameDataFolder.computeSha256(file)));
        }
    }

    public final String deviceName() {
        var preferences = getSharedPreferences("wireless", MODE_PRIVATE);
        var name = preferences.getString("name", null);
        // A random name from 16 adjectives and 16 nouns, 256 combinations, is chosen once and
        // stored in preferences.
        if (name == null) {
            var adjective = new String[] {"Amber", "Silver", "Copper", "Golden", "Indigo", "Jade", "Coral", "Crimson", "Azure", "Violet", "Ivory", "Emerald", "Ruby", "Sapphire", "Scarlet", "Teal"};
            var noun = new String[] {"Otter", "Fox", "Owl", "Lynx", "Raven", "Wolf", "Deer", "Hare", "Badger", "Falcon", "Heron", "Robin", "Panda", "Finch", "Marten", "Kestrel"};
            var random = new SecureRandom();
            name = adjective[random.nextInt(adjective.length)] + " " + noun[random.nextInt(noun.length)];
            preferences.edit().putString("name", name).apply();
        }
        return name;
    }

    public final void resetPeer() {
        // Bumping the serial gives the next peer a callback id distinct from the old one.
        peerSerial++;
        cleanupTransfer(); helloSent = false;
        if (peerHandle >= 0) { closePeer(peerHandle); peerHandle = -1; }
        peerId = null; pendingOffer = null;
        // With the pre-launch menu open the service stays up and waits; otherwise it stops.
        if (prelaunchOpen && !shuttingDown) setStatus(discovering ? "Ready to connect." : "Discovery offline. Reconnecting…");
        if (!prelaunchOpen && !shuttingDown) stopSelf();
    }

    public final void cleanupTransfer() {
        // Close errors are ignored so the rest of the cleanup always runs.
        try { if (currentFile != null) currentFile.close(); } catch (IOException ignored) {}
        try { if (saveReader != null) saveReader.close(); } catch (IOException ignored) {}
        saveReader = null; currentFile = null; receiving = transferring = false;
        if (helloSent) setStatus(describeConnection());
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // The foreground notification stays while the menu is open; otherwise foreground state and
        // notification are removed.
        if (prelaunchOpen && !shuttingDown) showNotification("Ready for launcher connections");
        else stopForeground(STOP_FOREGROUND_REMOVE);
    }

    public static void setStatus(String value) { status = value; Log.i("DuskTransfer", value); }
    public final String describeConnection() { return "Connected to " + peerNames.getOrDefault(peerId, "launcher") + "."; }

    public final void showNotification(String text) {
        var manager = getSystemService(NotificationManager.class);
        // Creating a channel with an existing id has no effect, so this is repeated on every call.
        manager.createNotificationChannel(new NotificationChannel("transfers", "Launcher connection", NotificationManager.IMPORTANCE_LOW));
        var notification = new Notification.Builder(this, "transfers")
                .setSmallIcon(android.R.drawable.stat_sys_upload).setContentTitle("Solvevel Prelaunch")
                .setContentText(text).setOngoing(true).build();
        // Reusing id 71 replaces the previous notification text instead of adding another.
        startForeground(71, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    public final void sendHello() {
        // helloSent must be true before sendToPeer, which drops every message until hello has been
        // sent.
        helloSent = true; lastActivity = SystemClock.elapsedRealtime();
        var preferences = getSharedPreferences("wireless", MODE_PRIVATE);
        var identity = preferences.getString("identity", null);
        // The identity UUID is generated once and persisted, so the launcher sees the same device
        // across restarts.
        if (identity == null) { identity = UUID.randomUUID().toString(); preferences.edit().putString("identity", identity).apply(); }
        long version = 0; String versionName = "";
        try {
            var info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = info.getLongVersionCode(); versionName = info.versionName;
        } catch (Exception ignored) {}
        sendToPeer(jsonMessage("hello", "identity", identity, "name", deviceName(),
                "model", Build.MODEL, "root", storageRoot.toString(), "versionCode", version, "versionName", versionName));
        setStatus(describeConnection());
    }

    public final void sendToPeer(JSONObject message) {
        // Messages are dropped without a peer or before hello; a failed send is only logged.
        if (peerHandle >= 0 && helloSent && !sendPeer(peerHandle, message.toString().getBytes(StandardCharsets.UTF_8), false))
            Log.w("DuskTransfer", "Data-channel send failed");
    }

    public static JSONObject jsonMessage(String type, Object... values) {
        var message = new JSONObject();
        try {
            message.put("type", type);
            // Arguments alternate key and value: jsonMessage("offset", "offset", 1024) yields
            // {"type":"offset","offset":1024}; an odd count throws ArrayIndexOutOfBoundsException.
            for (var index = 0; index < values.length; index += 2) message.put((String) values[index], values[index + 1]);
            return message;
        } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    @Override
    public final void onDestroy() {
        // Set first so postTask refuses anything queued after this point.
        shuttingDown = true;
        mainHandler.removeCallbacksAndMessages(null);
        // Queued before shutdown() so it runs after tasks already waiting; shutdown() does not
        // wait for them.
        worker.execute(new DispatchTask(0, this));
        worker.shutdown();
        super.onDestroy();
    }
}
