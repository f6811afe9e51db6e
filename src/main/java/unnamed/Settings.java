/*
 * HTTP/2 settings by id (0 to 9); setMask has bit id set for each id that holds a value. The
 * initial window size is id 7, 65535 when unset.
 */
package unnamed;

public final class Settings {
    public static final int INITIAL_WINDOW_SIZE = 7;

    public int setMask;
    public final int[] values = new int[10];

    public Settings set(int id, int value) {
        if (id < 0 || id >= values.length) return this;
        setMask |= 1 << id;
        values[id] = value;
        return this;
    }

    public int getInitialWindowSize() {
        return (setMask & 1 << INITIAL_WINDOW_SIZE) != 0 ? values[INITIAL_WINDOW_SIZE] : 65535;
    }
}
