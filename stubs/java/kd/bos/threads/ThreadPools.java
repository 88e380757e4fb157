// Stand-in for the host platform's thread pools: tasks run on a background pool; the runner waits
// for them (awaitAll) before it prints.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "host-pool");
        t.setDaemon(true);
        return t;
    });
    private static final List<Future<?>> PENDING = new ArrayList<>();

    public static synchronized void executeOnce(String name, Runnable task) {
        PENDING.add(POOL.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("task " + name + " failed: " + e);
            }
        }));
    }

    /** Waits until every task given so far has ended. */
    public static void awaitAll() {
        while (true) {
            List<Future<?>> batch;
            synchronized (ThreadPools.class) {
                batch = new ArrayList<>(PENDING);
                PENDING.clear();
            }
            if (batch.isEmpty()) {
                return;
            }
            for (Future<?> f : batch) {
                try {
                    f.get();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }
}
