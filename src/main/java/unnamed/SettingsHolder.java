/*
 * Carries the merged settings from the settings callback to the listener report it queues.
 */
package unnamed;

public final class SettingsHolder {
    public Settings value;
}
