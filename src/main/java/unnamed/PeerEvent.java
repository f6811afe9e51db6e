/*
 * Handles one event of the native peer connection on the service's worker. Events whose id is not
 * the current peerSerial belong to an earlier peer and are dropped. The answer ("description") and
 * the candidates go back to the launcher as signal messages over the discovery socket; "open"
 * greets the launcher; a text message is a JSON command, and one that fails is answered with an
 * error carrying its message; a binary message is upload bytes for the open file; "closed" resets
 * the peer. Every message counts as activity for the idle watchdog.
 */
package unnamed;

import android.os.SystemClock;

import dev.solvevel.dusk.DuskTransferService;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PeerEvent implements Runnable {
    public final DuskTransferService service;
    public final int id;
    public final String type, label, channel;
    public final byte[] data;

    public PeerEvent(DuskTransferService service, int id, String type, String label, String channel, byte[] data) {
        this.service = service;
        this.id = id;
        this.type = type;
        this.label = label;
        this.channel = channel;
        this.data = data;
    }

    @Override
    public final void run() {
        DuskTransferService service = this.service;
        if (id != service.peerSerial) return;
        switch (type) {
            case "description":
                signal(DuskTransferService.jsonMessage(label, "sdp", channel));
                break;
            case "candidate":
                signal(DuskTransferService.jsonMessage("candidate", "mid", label, "candidate", channel));
                break;
            case "open":
                service.sendHello();
                break;
            case "message":
                service.lastActivity = SystemClock.elapsedRealtime();
                try {
                    if (channel.equals("text")) service.handleCommand(new JSONObject(new String(data, StandardCharsets.UTF_8)));
                    else if (service.currentFile == null || service.currentFile.output == null) Checks.fail("No active file.");
                    else service.currentFile.output.write(data);
                } catch (Exception error) {
                    service.sendToPeer(DuskTransferService.jsonMessage("error", "message", error.getMessage()));
                }
                break;
            case "closed":
                service.resetPeer();
                break;
        }
    }

    private void signal(JSONObject body) {
        PeerChannel client = service.discoverySocket;
        if (client != null) client.send(1, Done.encodeUtf8(DuskTransferService.jsonMessage("signal", "to", service.peerId, "body", body).toString()));
    }
}
