package cs.jdbc.driver.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Performance trace of the requests: a line when a request starts, and one when it ends with the
 * time it took and the server's overhead. It is switched on for the whole driver by the tracePerf
 * option, and writes to the logger it is given.
 */
public class PerfTrace {

    /**
     * Null means tracing is off. Volatile so that enable on one thread is seen by requests already
     * running on others.
     */
    private static volatile Logger sink;

    /**
     * Start times are kept per thread and keyed by the message text, so end gets an elapsed time
     * only on the same thread and with the same text.
     */
    private static final ThreadLocal<Map<String, Long>> starts = new ThreadLocal<Map<String, Long>>() {
        protected Map<String, Long> initialValue() {
            return new HashMap<String, Long>();
        }
    };

    public static void enable(Logger logger) {
        sink = logger;
    }

    public static boolean isEnabled() {
        return sink != null;
    }

    public static void start(String msg) {
        // Read once, so the check and the use see the same logger.
        Logger logger = sink;
        if (logger == null) {
            return;
        }
        starts.get().put(msg, System.nanoTime());
        logger.info("PERF start " + msg);
    }

    /**
     * @param overhead the server's own time in milliseconds, or -1 when it did not say
     */
    public static void end(String msg, long overhead) {
        Logger logger = sink;
        if (logger == null) {
            return;
        }
        Long start = starts.get().remove(msg);
        StringBuilder buf = new StringBuilder("PERF end ").append(msg);
        if (start != null) {
            // Whole milliseconds, rounded down: 2,500,000 ns gives 2ms.
            buf.append(" elapsed=").append((System.nanoTime() - start) / 1000000).append("ms");
        }
        if (overhead >= 0) {
            buf.append(" overhead=").append(overhead).append("ms");
        }
        logger.info(buf.toString());
    }
}
