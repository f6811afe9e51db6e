/*
 * Throws the failures that callers report. fail carries a message meant for the launcher; callers
 * still write return after it for flow analysis. failWithValue builds an argument error from a
 * prefix, the offending value and a closing character, e.g. "count must be non-negative, but was
 * -1.".
 */
package unnamed;

public final class Checks {
    private Checks() {}

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void failWithValue(String prefix, long value, int charCode) {
        throw new IllegalArgumentException(prefix + value + (char) charCode);
    }
}
