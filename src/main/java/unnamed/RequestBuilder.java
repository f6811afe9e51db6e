/*
 * Collects the address of a discovery request. Addresses are given as http or https and are
 * spoken as WebSocket: http maps to ws and https to wss, on the same host, port and path.
 */
package unnamed;

public final class RequestBuilder {
    public String url;

    public RequestBuilder setUrl(String url) {
        if (url.regionMatches(true, 0, "http:", 0, 5)) url = "ws:" + url.substring(5);
        else if (url.regionMatches(true, 0, "https:", 0, 6)) url = "wss:" + url.substring(6);
        this.url = url;
        return this;
    }
}
