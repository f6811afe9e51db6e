/*
 * Walks a LimitedIterable's source and stops after count items, or earlier when the source ends.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class LimitedIterator implements Iterator {
    public final Iterator source;
    public int remaining;

    public LimitedIterator(LimitedIterable iterable) {
        this.source = iterable.source.iterator();
        this.remaining = iterable.count;
    }

    @Override
    public final boolean hasNext() {
        return remaining > 0 && source.hasNext();
    }

    @Override
    public final Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        remaining--;
        return source.next();
    }
}
