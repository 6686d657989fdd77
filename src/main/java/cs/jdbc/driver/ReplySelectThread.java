package cs.jdbc.driver;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The one selector thread of the driver. It carries out the connections' pending requests (connect,
 * close, write interest) on its selector, and hands connect, read and write readiness to them.
 */
class ReplySelectThread extends Thread {

    private static ReplySelectThread instance;

    private final Selector selector;
    private final int selectTimeoutMillis;
    private final ConcurrentLinkedQueue<ClientChannelConnection> pending = new ConcurrentLinkedQueue<ClientChannelConnection>();
    private volatile boolean shutdown;

    private ReplySelectThread(int selectTimeoutMillis) throws IOException {
        super("cs-jdbc-selector");
        this.selector = Selector.open();
        this.selectTimeoutMillis = selectTimeoutMillis;
        setDaemon(true);
    }

    /**
     * Returns the running selector thread, starting one when there is none.
     * @param selectTimeoutMillis how long a select waits at most (0 = until woken)
     */
    static synchronized ReplySelectThread getInstance(int selectTimeoutMillis) throws IOException {
        if (instance == null || instance.isShutdown()) {
            instance = new ReplySelectThread(selectTimeoutMillis);
            instance.start();
        }
        return instance;
    }

    static synchronized ReplySelectThread getInstanceNoCreate() {
        return instance;
    }

    boolean isShutdown() {
        return shutdown;
    }

    void shutdown() {
        shutdown = true;
        selector.wakeup();
    }

    /**
     * Queues the connection's pending request for this thread and wakes it.
     */
    void registerPendingRequest(ClientChannelConnection connection) {
        pending.add(connection);
        selector.wakeup();
    }

    @Override
    public void run() {
        try {
            while (!shutdown) {
                selector.select(selectTimeoutMillis);
                ClientChannelConnection connection;
                while ((connection = pending.poll()) != null) {
                    try {
                        connection.handlePendingRequest(selector);
                    } catch (Throwable ex) {
                        connection.registerForClose(ex);
                    }
                }
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    connection = (ClientChannelConnection) key.attachment();
                    try {
                        if (key.isValid() && key.isConnectable()) {
                            connection.finishConnect();
                        }
                        if (key.isValid() && key.isReadable()) {
                            connection.readReady();
                        }
                        if (key.isValid() && key.isWritable()) {
                            connection.processOutput();
                        }
                    } catch (CancelledKeyException ex) {
                        // the connection closed meanwhile
                    } catch (Throwable ex) {
                        connection.registerForClose(ex);
                    }
                }
            }
        } catch (IOException ex) {
            shutdown = true;
        } finally {
            try {
                selector.close();
            } catch (IOException ex) {
                // nothing more to release
            }
        }
    }
}
