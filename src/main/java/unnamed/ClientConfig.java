/*
 * Settings for a SignalClient. pingInterval is in milliseconds; 0 sends no pings.
 */
package unnamed;

public final class ClientConfig {
    public int pingInterval;
}
