/*
 * Checks three helpers by their observable results: how many items LimitedIterable yields, that
 * ForwardingTimeout's calls change its delegate, and how Durations converts and refuses amounts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class HelpersTest {
    /**
     * Drains one fresh iterator into a list, so each call sees the source from its start.
     */
    static List<Object> take(LimitedIterable iterable) {
        var items = new ArrayList<>();
        iterable.iterator().forEachRemaining(items::add);
        return items;
    }

    @Test
    public void limitedIterableYieldsAtMostCountItems() {
        ItemCollection source = () -> List.of(1, 2, 3).iterator();
        // A count of 2 stops after two of three items; a count of 5 simply ends with the source.
        assertEquals(List.of(1, 2), take(new LimitedIterable(source, 2)));
        assertEquals(List.of(1, 2, 3), take(new LimitedIterable(source, 5)));
        var refused = assertThrows(IllegalArgumentException.class, () -> new LimitedIterable(source, -1));
        assertEquals("count must be non-negative, but was -1.", refused.getMessage());
    }

    @Test
    public void forwardingTimeoutActsOnItsDelegate() throws Exception {
        var delegate = new Timeout();
        var forwarding = new ForwardingTimeout(delegate);
        assertEquals(delegate, forwarding.timeout(2, TimeUnit.SECONDS));
        assertEquals(2_000_000_000L, delegate.timeoutNanos());
        // A deadline already past makes throwIfReached throw until clearDeadline removes it.
        forwarding.deadlineNanoTime(System.nanoTime() - 1);
        assertEquals(true, delegate.hasDeadline());
        assertThrows(InterruptedIOException.class, forwarding::throwIfReached);
        forwarding.clearDeadline();
        forwarding.throwIfReached();
        Thread.currentThread().interrupt();
        try {
            assertThrows(InterruptedIOException.class, forwarding::throwIfReached);
        } finally {
            // Clears the interrupt flag set above so it cannot leak into later tests on this
            // thread.
            Thread.interrupted();
        }
    }

    @Test
    public void durationsRefuseNegativeAndOversizedAmounts() {
        assertEquals(25000, Durations.toMillis("interval", 25, TimeUnit.SECONDS));
        assertEquals("interval must be non-negative, but was -1.",
                assertThrows(IllegalArgumentException.class, () -> Durations.toMillis("interval", -1, TimeUnit.SECONDS)).getMessage());
        // 30 days is 2,592,000,000 ms, above Integer.MAX_VALUE (2,147,483,647), and is refused.
        assertThrows(IllegalArgumentException.class, () -> Durations.toMillis("interval", 30, TimeUnit.DAYS));
    }
}
