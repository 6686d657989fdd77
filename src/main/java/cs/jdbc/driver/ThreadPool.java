package cs.jdbc.driver;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The driver's worker threads: daemon threads, made as jobs come and ended after they have been
 * idle for the work thread idle timeout.
 */
class ThreadPool {

    private static final int DEFAULT_IDLE_TIMEOUT_SECONDS = 60;
    /**
     * Replaced by a new pool once shut down, so getInstance never returns a stopped pool.
     */
    private static ThreadPool instance;

    private final ThreadPoolExecutor executor;
    private final AtomicInteger threadCount = new AtomicInteger();

    private ThreadPool() {
        // Core size 0 with a SynchronousQueue: no job waits in a queue. Each execute hands the job
        // to an idle thread or starts a new one, without bound, and idle threads end after the
        // keep-alive.
        executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE, DEFAULT_IDLE_TIMEOUT_SECONDS, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(), new ThreadFactory() {
                    public Thread newThread(Runnable job) {
                        Thread t = new Thread(job, "cs-jdbc-worker-" + threadCount.incrementAndGet());
                        // Daemon threads do not keep the JVM running.
                        t.setDaemon(true);
                        return t;
                    }
                });
    }

    static synchronized ThreadPool getInstance() {
        if (instance == null || instance.executor.isShutdown()) {
            instance = new ThreadPool();
        }
        return instance;
    }

    void shutdown() {
        // Interrupts running jobs. The next getInstance builds a new pool.
        executor.shutdownNow();
    }

    /**
     * Runs the job on a worker thread raised to the highest priority while the job runs.
     */
    static void runHighPriorityJob(final Runnable job) {
        getInstance().executor.execute(new Runnable() {
            public void run() {
                Thread t = Thread.currentThread();
                int priority = t.getPriority();
                t.setPriority(Thread.MAX_PRIORITY);
                try {
                    job.run();
                } finally {
                    // The thread goes back to the pool for other jobs, so its old priority is
                    // restored.
                    t.setPriority(priority);
                }
            }
        });
    }

    /**
     * @param seconds how long a worker thread waits for a new job before it ends
     */
    static void setWorkThreadIdleTimeout(int seconds) {
        // Applies only to the current pool; one built after a shutdown starts again at 60 seconds.
        // A negative value makes setKeepAliveTime throw IllegalArgumentException.
        getInstance().executor.setKeepAliveTime(seconds, TimeUnit.SECONDS);
    }
}
