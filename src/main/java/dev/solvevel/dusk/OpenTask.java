/*
 * Applies an open or close request from an Intent to the service. The "open" extra is saved into
 * prelaunchOpen before branching, so the flag is updated even on the early return. When false, it
 * drops the pre-launch signal client and stops the service unless a receive is in progress. When
 * true, it sets the storage root and starts discovery if no client exists.
 */
package dev.solvevel.dusk;

import android.content.Intent;

import java.io.File;

import unnamed.PeerChannel;

public final class OpenTask implements Runnable {
    public final DuskTransferService service;
    public final Intent intent;

    public OpenTask(DuskTransferService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public final void run() {
        if (!(service.prelaunchOpen = intent.getBooleanExtra("open", false))) {
            PeerChannel oldClient = service.discoverySocket;
            // The field is cleared before the old client is closed, so the service no longer
            // references it.
            service.discoverySocket = null;
            service.discovering = false;
            if (oldClient != null) {
                oldClient.close(1000, "Pre-launch closed");
            }
            if (!service.receiving) service.stopSelf();
        } else {
            File root = new File(intent.getStringExtra("root"));
            File oldRoot = service.storageRoot;
            // Only a change from an existing, different root resets the peer; the first root
            // (oldRoot null) is taken as is.
            if (oldRoot != null && !oldRoot.equals(root)) {
                if (service.receiving) {
                    DuskTransferService.setStatus("Finish the transfer before changing Data Folder.");
                    return;
                }
                service.resetPeer();
            }
            service.storageRoot = root;
            if (service.discoverySocket == null) service.connectDiscovery();
        }
    }
}
