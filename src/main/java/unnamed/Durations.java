/*
 * Converts a configured duration to whole milliseconds. A negative amount, or one that does not
 * fit an int of milliseconds, is refused with a message naming the setting: 25 s gives 25000.
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class Durations {
    private Durations() {}

    public static int toMillis(String name, long amount, TimeUnit unit) {
        if (amount < 0) Checks.failWithValue(name + " must be non-negative, but was ", amount, 46);
        long millis = unit.toMillis(amount);
        if (millis > Integer.MAX_VALUE) Checks.failWithValue(name + " is too large in milliseconds: ", millis, 46);
        return (int) millis;
    }
}
