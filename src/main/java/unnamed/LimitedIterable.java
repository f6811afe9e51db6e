/*
 * Wraps an item collection so that iteration yields at most count of its items, with
 * LimitedIterator doing the work; a negative limit is rejected at construction.
 */
package unnamed;

import java.util.Iterator;

public final class LimitedIterable implements ItemCollection {
    public LimitedIterable(ItemCollection source, int count) { this.source = source; this.count = count; if (count < 0) Checks.failWithValue("count must be non-negative, but was ", count, '.'); }
    @Override
    public final Iterator iterator() { return new LimitedIterator(this); }
    public final int count;
    public final ItemCollection source;
}
