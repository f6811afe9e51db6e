/*
 * Declares an HTTP call that can be executed or cancelled and told of an I/O failure.
 */
package unnamed;

import java.io.IOException;

public interface HttpCall {
    void cancel();
    void execute();
    SignalRequest request();
    void onFailure(PeerChannel call, IOException error);
}
