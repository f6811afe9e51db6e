/*
 * Closes a socket, ignoring the failures of a socket that is already broken or closed.
 */
package unnamed;

import java.net.Socket;

public final class IoUtils {
    private IoUtils() {}

    public static void closeQuietly(Socket socket) {
        if (socket != null) try {
            socket.close();
        } catch (Exception ignored) {
        }
    }
}
