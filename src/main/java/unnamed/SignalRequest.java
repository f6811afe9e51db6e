/*
 * The request a SignalClient call opens: the ws or wss address from a RequestBuilder. A malformed
 * address is refused here, before any connection is made.
 */
package unnamed;

import java.net.URI;

public final class SignalRequest {
    public final URI url;

    public SignalRequest(RequestBuilder builder) {
        this.url = URI.create(builder.url);
    }
}
