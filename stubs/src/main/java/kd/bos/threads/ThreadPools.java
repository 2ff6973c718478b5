// Stand-in for the host platform's kd.bos.threads.ThreadPools: JDK executors with named daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    /**
     * Starts a thread per task up to max, then queues (never rejects); idle threads end after 60 s.
     */
    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(max, max, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threadFactory(name));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public static ExecutorService newExecutorService(String name, int size) {
        return newCachedExecutorService(name, size, size);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return newExecutorService(name, size)::execute;
    }

    public static void executeOnce(String name, Runnable task) {
        new Thread(task, name).start();
    }

    /**
     * Runs the task on its own thread with the caller's request context.
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        executeOnce(name, () -> {
            RequestContext.set(context);
            task.run();
        });
    }

    private static ThreadFactory threadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
