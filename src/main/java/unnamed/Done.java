/*
 * The result every Task returns, and the UTF-8 encoding of text for PeerChannel.send.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

public final class Done {
    public static final Done INSTANCE = new Done();

    private Done() {}

    public static byte[] encodeUtf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
