/*
 * Anything that can be walked item by item; LimitedIterable both wraps and is one.
 */
package unnamed;

import java.util.Iterator;

public interface ItemCollection {
    Iterator iterator();
}
