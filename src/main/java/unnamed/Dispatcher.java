/*
 * Runs a SignalClient's calls, each on a daemon thread of its own that ends a minute after its
 * last call; shutting the executor down lets running calls finish and refuses new ones.
 */
package unnamed;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class Dispatcher {
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
            new SynchronousQueue<>(), TaskQueue.daemonThreads("SignalClient Dispatcher"));

    public ExecutorService executorService() {
        return executor;
    }
}
