/*
 * The settings callback's owner: the connection whose peer sent the settings.
 */
package unnamed;

public final class SettingsTask {
    public final Http2Connection connection;

    public SettingsTask(Http2Connection connection) {
        this.connection = connection;
    }
}
