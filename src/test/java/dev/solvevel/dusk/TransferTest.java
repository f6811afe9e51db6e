/*
 * Exercises the transfer service's command protocol over a connected peer; each test starts from a
 * Rig, a launcher offer and the hello the service sends once the channel opens. Commands go out as
 * JSON text built by jsonMessage, and each one is paired with the next item the peer receives, so
 * send relies on exactly one reply per command. File data goes out as binary messages between
 * begin and finish. Files are written straight into the rig's root to set up listings, inspections
 * and conflicts, and the main looper's clock is advanced to reach the watchdog's limits.
 */
package dev.solvevel.dusk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.NativePeer;
import unnamed.GameDataFolder;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    Rig rig;
    NativePeer.Connection peer;

    @Before
    public void connect() throws Exception {
        rig = new Rig();
        peer = rig.connectPeer();
        var hello = reply("hello");
        assertEquals(rig.root.getPath(), hello.getString("root"));
        assertEquals(rig.service.deviceName(), hello.getString("name"));
        assertEquals(36, hello.getString("identity").length());
        assertEquals(1, hello.getLong("versionCode"));
    }

    @After
    public void stop() {
        rig.close();
    }

    JSONObject reply(String type) throws Exception {
        // take yields a String for a text message and a byte[] for a binary one; a reply here must
        // be text.
        var message = new JSONObject((String) peer.take());
        // The whole message is the assertion text, so a refusal shows its reason whenever the type
        // differs.
        assertEquals(message.toString(), type, message.getString("type"));
        return message;
    }

    JSONObject send(String type, Object... values) throws Exception {
        // Earlier replies are not drained, so a reply left unread by a previous command would be
        // taken here instead.
        peer.sendText(DuskTransferService.jsonMessage(type, values).toString());
        return new JSONObject((String) peer.take());
    }

    static String sha256(byte[] bytes) throws Exception {
        return GameDataFolder.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    File file(String relative, byte[] bytes) throws Exception {
        var file = new File(rig.root, relative);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Uploads through begin, binary chunks and finish, and answers the finish reply. */
    JSONObject upload(String relative, String kind, byte[] bytes, boolean hashed) throws Exception {
        // An empty hash is sent when hashed is false, and the same value goes to finish.
        var hash = hashed ? sha256(bytes) : "";
        // expected is JSON null rather than a stamp, and modified becomes the written file's
        // lastModified, as the upload test checks.
        var offset = send("begin", "relative", relative, "kind", kind, "size", bytes.length, "sha256", hash,
                "expected", JSONObject.NULL, "modified", 1_600_000_000_000L);
        // A new destination starts at offset 0; a larger offset would mean an earlier partial
        // upload is being resumed.
        assertEquals(offset.toString(), 0, offset.getLong("offset"));
        // The data goes in two chunks split at the midpoint: 3 bytes go as 1 then 2, and 2048
        // bytes go as 1024 and 1024.
        peer.sendBinary(Arrays.copyOfRange(bytes, 0, bytes.length / 2));
        peer.sendBinary(Arrays.copyOfRange(bytes, bytes.length / 2, bytes.length));
        return send("finish", "sha256", hash);
    }

    static byte[] disc(String code, int magic) {
        var disc = new byte[2048];
        // The first six ASCII bytes of code open the image, and every other byte stays zero apart
        // from the magic.
        System.arraycopy(code.getBytes(StandardCharsets.US_ASCII), 0, disc, 0, 6);
        // magic is stored big-endian at offset 0x1C, because the shift is 24 - 8 * index:
        // 0x12345678 gives the bytes 0x12, 0x34, 0x56 and 0x78.
        for (var index = 0; index < 4; index++) disc[0x1C + index] = (byte) (magic >>> 24 - 8 * index);
        return disc;
    }

    @Test
    public void answersPingStatusInspectAndStart() throws Exception {
        assertEquals("pong", send("ping").getString("type"));
        assertTrue(send("status").getBoolean("storageReady"));
        var save = file("USA/Card A/save.gci", "save".getBytes(StandardCharsets.UTF_8));
        var texture = file("texture_replacements/a.png", new byte[] {1, 2});
        var files = new JSONArray()
                .put(new JSONObject().put("relative", "USA/Card A/save.gci").put("kind", "saves"))
                .put(new JSONObject().put("relative", "texture_replacements/a.png").put("kind", "textures"))
                .put(new JSONObject().put("relative", "game.iso").put("kind", "disc"));
        var inspected = send("inspect", "files", files).getJSONArray("files");
        // Three files are asked about but game.iso was never written, so only the two existing
        // files are answered.
        assertEquals(2, inspected.length());
        assertEquals(GameDataFolder.fileStamp(save), inspected.getJSONObject(0).getString("fingerprint"));
        assertEquals(sha256("save".getBytes(StandardCharsets.UTF_8)), inspected.getJSONObject(0).getString("hash"));
        assertEquals(GameDataFolder.fileStamp(texture), inspected.getJSONObject(1).getString("fingerprint"));
        // The save's entry carries a hash, and the texture's hash is null.
        assertTrue(inspected.getJSONObject(1).isNull("hash"));
        assertEquals("started", send("start").getString("type"));
        // After start the service's static transferring flag must be set.
        assertTrue(DuskTransferService.transferring);
    }

    @Test
    public void uploadsSavesTexturesAndDiscsAndRefusesABadDisc() throws Exception {
        send("start");
        var save = new byte[100_000];
        // The seeded Random makes the 100,000 bytes the same on every run; upload sends them as
        // 50,000 and 50,000.
        new java.util.Random(1).nextBytes(save);
        assertEquals("complete", upload("USA/Card A/save.gci", "saves", save, true).getString("type"));
        var landed = new File(rig.root, "USA/Card A/save.gci");
        assertArrayEquals(save, Files.readAllBytes(landed.toPath()));
        // The written file's time must equal the modified value that begin sent.
        assertEquals(1_600_000_000_000L, landed.lastModified());
        assertEquals("complete", upload("texture_replacements/x/a.png", "textures", new byte[] {7, 8, 9}, false).getString("type"));
        assertTrue(new File(rig.root, "texture_replacements/x/a.png").isFile());
        assertEquals("complete", upload("game.iso", "disc", disc("GZ2E01", 0xC2339F3D), false).getString("type"));
        // A disc whose header passes is recorded as the service's discPath.
        assertEquals(new File(rig.root, "game.iso").getPath(), rig.service.discPath);

        // The same code with another value at 0x1C must be refused.
        var refused = upload("bad.iso", "disc", disc("GZ2E01", 0x12345678), false);
        assertEquals("Unsupported Twilight Princess disc image.", refused.getString("message"));
        // A refused disc must leave neither the destination nor any entry in .wireless-transfers.
        assertFalse(new File(rig.root, "bad.iso").exists());
        assertEquals(0, new File(rig.root, ".wireless-transfers").list().length);
    }

    @Test
    public void refusesAChangedDestinationAndResumesAPartialUpload() throws Exception {
        send("start");
        var save = file("MemoryCardA.USA.raw", new byte[] {1});
        var stamp = GameDataFolder.fileStamp(save);
        // Changing the modification time after the stamp was taken is enough for begin with that
        // stamp to report the destination as changed.
        save.setLastModified(save.lastModified() - 10_000);
        var changed = send("begin", "relative", "MemoryCardA.USA.raw", "kind", "saves", "size", 4, "sha256", "", "expected", stamp);
        assertEquals("Destination changed. Review files again: MemoryCardA.USA.raw", changed.getString("message"));

        var bytes = new byte[] {1, 2, 3, 4, 5, 6};
        Object[] begin = {"relative", "EUR/Card B/new.gci", "kind", "saves", "size", 6, "sha256", sha256(bytes), "expected", JSONObject.NULL};
        assertEquals(0, send("begin", begin).getLong("offset"));
        peer.sendBinary(Arrays.copyOf(bytes, 4));
        // Repeating the same begin after 4 of the 6 bytes reports offset 4, so only bytes 4 and 5
        // are sent next.
        assertEquals(4, send("begin", begin).getLong("offset"));
        peer.sendBinary(Arrays.copyOfRange(bytes, 4, 6));
        assertEquals("complete", send("finish", "sha256", sha256(bytes)).getString("type"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(rig.root, "EUR/Card B/new.gci").toPath()));
    }

    @Test
    public void listsAndReadsSavesInPiecesOfAtMost256KiB() throws Exception {
        send("start");
        // 600 KiB is 614,400 bytes, read in pieces of 262,144, 262,144 and 90,112, which end at
        // the offsets 262,144, 524,288 and 614,400.
        var bytes = new byte[600 * 1024];
        new java.util.Random(2).nextBytes(bytes);
        file("JAP/Card A/big.gci", bytes);
        // A sync-conflict backup next to the save must be left out of the listing, so only big.gci
        // is returned.
        file("JAP/Card A/old.gci.sync-conflict-1.bak", new byte[1]);
        var saves = send("list-saves").getJSONArray("files");
        assertEquals(1, saves.length());
        assertEquals("JAP/Card A/big.gci", saves.getJSONObject(0).getString("relative"));

        var header = send("read-save", "relative", "JAP/Card A/big.gci");
        assertEquals(sha256(bytes), header.getString("sha256"));
        var received = new java.io.ByteArrayOutputStream();
        // Each read request must be answered by one or more binary messages and then a text
        // message whose offset is the total sent so far.
        for (long offset : new long[] {262144, 524288, 614400}) {
            peer.sendText("{\"type\":\"read\"}");
            Object message;
            while ((message = peer.take()) instanceof byte[]) received.write((byte[]) message);
            assertEquals(offset, new JSONObject((String) message).getLong("offset"));
        }
        assertArrayEquals(bytes, received.toByteArray());
    }

    @Test
    public void doneKeepsTheLastDiscAndCancelDoesNot() throws Exception {
        var preferences = RuntimeEnvironment.getApplication().getSharedPreferences("wireless", Context.MODE_PRIVATE);
        send("start");
        upload("game.iso", "disc", disc("GZ2E01", 0xC2339F3D), false);
        assertEquals("cancel", send("cancel").getString("type"));
        // cancel must not store the uploaded disc in the wireless preferences.
        assertNull(preferences.getString("disc", null));
        send("start");
        upload("other.iso", "disc", disc("GZ2E01", 0xC2339F3D), false);
        assertEquals("done", send("done").getString("type"));
        // done must store the last uploaded disc's path under disc and end receiving.
        assertEquals(new File(rig.root, "other.iso").getPath(), preferences.getString("disc", null));
        assertFalse(rig.service.receiving);
    }

    @Test
    public void refusedCommandsAnswerWithTheirMessage() throws Exception {
        assertEquals("Start a transfer first.", send("list-saves").getString("message"));
        assertEquals("Unsupported transfer command.", send("dance").getString("message"));
        // finish without a begin before it must be refused.
        assertEquals("No active file.", send("finish", "sha256", "").getString("message"));
        peer.close();
        // Closing the channel from the peer's side must drop the peer handle and clear helloSent.
        rig.await(() -> rig.service.peerHandle < 0 && !rig.service.helloSent);
    }

    @Test
    public void watchdogResetsAnIdlePeerAfter30sOr90sWhileReceiving() throws Exception {
        var looper = Shadows.shadowOf(Looper.getMainLooper());
        send("start");
        // 60 s after start the peer survives, and 40 s more (100 s in all) resets it, which fits a
        // 90 s limit while receiving.
        looper.idleFor(Duration.ofSeconds(60));
        rig.drain();
        assertTrue(rig.service.peerHandle >= 0);
        looper.idleFor(Duration.ofSeconds(40));
        rig.await(() -> rig.service.peerHandle < 0);

        peer = rig.connectPeer();
        reply("hello");
        // This new peer never sent start, so 20 s keeps it and 40 s in all resets it, which fits
        // the 30 s limit.
        looper.idleFor(Duration.ofSeconds(20));
        rig.drain();
        assertTrue(rig.service.peerHandle >= 0);
        looper.idleFor(Duration.ofSeconds(20));
        rig.await(() -> rig.service.peerHandle < 0);
    }
}
