/*
 * Runs Tasks after a delay in nanoseconds on one shared daemon thread, so the tasks of a queue run
 * one at a time in the order they are due. cancelAll drops the queue's tasks that have not started.
 * A task that throws is logged and does not stop the others.
 */
package unnamed;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class TaskQueue {
    public static final ScheduledThreadPoolExecutor RUNNER = new ScheduledThreadPoolExecutor(1, daemonThreads("TaskQueue"));
    static { RUNNER.setRemoveOnCancelPolicy(true); }

    public final List<Future<?>> scheduled = new ArrayList<>();

    /**
     * flags are the caller's scheduling hints; every task here is run once, after its delay.
     */
    public static void execute(TaskQueue queue, String name, long delayNanos, Task task, int flags) {
        synchronized (queue) {
            queue.scheduled.removeIf(Future::isDone);
            queue.scheduled.add(RUNNER.schedule(() -> {
                try {
                    task.run();
                } catch (RuntimeException error) {
                    Log.w("TaskQueue", name + " failed", error);
                }
            }, delayNanos, TimeUnit.NANOSECONDS));
        }
    }

    public synchronized void cancelAll() {
        for (var future : scheduled) future.cancel(false);
        scheduled.clear();
    }

    public static ThreadFactory daemonThreads(String name) {
        return runnable -> {
            var thread = new Thread(runnable, name);
            thread.setDaemon(true);
            return thread;
        };
    }
}
