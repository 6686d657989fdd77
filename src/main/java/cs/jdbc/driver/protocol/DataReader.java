package cs.jdbc.driver.protocol;

/**
 * The reader job of a connection: it waits until the selector tells it that bytes can be read, then
 * reads and decodes them on its own thread.
 */
public class DataReader implements Runnable {

    // how long the selector waits at most for the reader to take a signal
    private static final long HANDOFF_WAIT_MILLIS = 100;

    private final ChannelConnection connection;
    /**
     * ready is set by readReady and cleared by run, both under this monitor. Once shutdown is set,
     * the reader stops.
     */
    private boolean ready;
    private boolean shutdown;

    public DataReader(ChannelConnection connection) {
        this.connection = connection;
    }

    /**
     * Tells the reader that bytes can be read. The caller waits, for a short while at most, until
     * the reader has taken the signal, so that a selector does not spin on bytes not yet read.
     */
    public synchronized void readReady() {
        ready = true;
        notifyAll();
        long end = System.currentTimeMillis() + HANDOFF_WAIT_MILLIS;
        long now;
        // The loop guards against spurious wakeups. It ends when the reader takes the signal, on
        // shutdown, or after 100 ms at most.
        while (ready && !shutdown && (now = System.currentTimeMillis()) < end) {
            try {
                wait(end - now);
            } catch (InterruptedException ex) {
                return;
            }
        }
    }

    public synchronized void shutdown() {
        shutdown = true;
        notifyAll();
    }

    public void run() {
        while (true) {
            synchronized (this) {
                while (!ready && !shutdown) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                        // An interrupt ends the reader as a shutdown does.
                        shutdown = true;
                    }
                }
                if (shutdown) {
                    return;
                }
                // Clearing ready and notifying releases readReady before the bytes are read, so
                // the selector goes on while processInput runs.
                ready = false;
                notifyAll();
            }
            try {
                connection.processInput();
            } catch (Throwable ex) {
                // Any failure, even an Error, hands the connection over to be closed; the reader
                // then waits for the next signal.
                connection.registerForClose(ex);
            }
        }
    }
}
