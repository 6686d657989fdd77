package cs.jdbc.driver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A request sent to the server and the reply that answers it. The caller that sent the request waits
 * on this object until the reader thread sets the response, the first part of a flood arrives, or the
 * request is cancelled. The parts of a flood are added as they arrive.
 */
class Result {

    private static final AtomicLong requestCounter = new AtomicLong();
    // where the current thread wants the id of each request it sends, so another thread can cancel it
    private static final ThreadLocal<AtomicReference<String>> requestTracker = new ThreadLocal<AtomicReference<String>>();

    private final String requestName;
    private final String requestIdOfExec;
    private final ClientChannelConnection connection;
    private String requestId;
    private String responseName;
    private String[] args;
    private Object[] fields;
    private List<Object[]> rows;
    private boolean complete;
    private boolean flood;
    private boolean cancelled;
    private String cancelMessage;

    /**
     * @param requestIdOfExec the request id of the exec that a getrows, getmetadata or cancel is about
     */
    Result(String requestName, String requestIdOfExec, ClientChannelConnection connection) {
        this.requestName = requestName;
        this.requestIdOfExec = requestIdOfExec;
        this.connection = connection;
        setRequestId();
    }

    static String nextRequestId() {
        return Long.toString(requestCounter.incrementAndGet());
    }

    String getRequestName() {
        return requestName;
    }

    String getRequestIdOfExec() {
        return requestIdOfExec;
    }

    String getRequestId() {
        return requestId;
    }

    /** Takes a new request id, when the one it had is in use. */
    void setRequestId() {
        requestId = nextRequestId();
        AtomicReference<String> tracker = requestTracker.get();
        if (tracker != null) {
            tracker.set(requestId);
        }
    }

    /**
     * From now on, the requests that the current thread sends put their ids in the tracker; null
     * stops it.
     */
    static void trackRequests(AtomicReference<String> tracker) {
        if (tracker != null) {
            requestTracker.set(tracker);
        } else {
            requestTracker.remove();
        }
    }

    synchronized void setResponse(String responseName, String[] args, Object[] fields, Object[][] rows) {
        this.responseName = responseName;
        this.args = args;
        this.fields = fields;
        this.rows = rows != null ? new ArrayList<Object[]>(Arrays.asList(rows)) : null;
        this.complete = true;
        notifyAll();
    }

    /**
     * Adds a part of a flood: the first part sets the response, later parts add their rows. The part
     * that ends the flood, after setFlood(false), completes the result.
     */
    synchronized void addResponse(String responseName, String[] args, Object[] fields, Object[][] rows) {
        if (this.responseName == null) {
            this.responseName = responseName;
            this.args = args;
            this.fields = fields;
        }
        if (rows != null) {
            if (this.rows == null) {
                this.rows = new ArrayList<Object[]>(rows.length);
            }
            this.rows.addAll(Arrays.asList(rows));
        }
        if (!flood) {
            complete = true;
        }
        notifyAll();
    }

    synchronized boolean isFlood() {
        return flood;
    }

    synchronized void setFlood(boolean flood) {
        this.flood = flood;
    }

    synchronized boolean isComplete() {
        return complete;
    }

    synchronized void setCancelled(String cancelMessage) {
        this.cancelled = true;
        this.cancelMessage = cancelMessage;
        notifyAll();
    }

    synchronized boolean isCancelled() {
        return cancelled;
    }

    synchronized String getCancelMessage() {
        return cancelMessage;
    }

    synchronized String getResponseName() {
        return responseName;
    }

    synchronized boolean hasArgs() {
        return args != null && args.length > 0;
    }

    synchronized String[] getArgs() {
        return args;
    }

    /**
     * The value of the argument "key=value" of the reply, or null.
     */
    synchronized String getArg(String key) {
        if (args != null) {
            for (String arg : args) {
                if (arg.startsWith(key + "=")) {
                    return arg.substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    synchronized Object[] getFields() {
        return fields;
    }

    synchronized boolean hasRows() {
        return rows != null && !rows.isEmpty();
    }

    synchronized Object[][] getRows() {
        return rows != null ? rows.toArray(new Object[rows.size()][]) : null;
    }

    /**
     * The row at the index, waiting while a flood may still bring it; null when there is none.
     * @throws IOException if the request is cancelled or the connection closes meanwhile
     */
    synchronized Object[] getRow(int index) throws IOException {
        while ((rows == null || index >= rows.size()) && flood && !cancelled && connection.isConnected()) {
            try {
                wait(1000);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        }
        if (cancelled) {
            throw new IOException(cancelMessage);
        }
        if (flood && (rows == null || index >= rows.size())) {
            throw new IOException("The connection closed before the rest of the rows arrived.");
        }
        return rows != null && index < rows.size() ? rows.get(index) : null;
    }
}
