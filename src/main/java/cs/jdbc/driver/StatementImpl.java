/*
 * Runs SQL text on the server through the channel and keeps the outcome of the latest execution,
 * either an open ResultSetImpl or an update count. Each execution goes through run, which closes
 * the previous result set and resets the count, and then through send, which hands
 * runningRequestId to Result.trackRequests for the length of the request so that cancel, called
 * from another thread, can read the request id from it. setResult then reads the reply, and
 * executeQuery and executeUpdate check that its kind is the one they promise. Many optional
 * Statement features go to connection.unsupported.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.ProtocolException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The driver's java.sql.Statement: runs SQL on the server with exec (exec2 with enableFastExec).
 */
public class StatementImpl implements Statement {

    /**
     * A request that the statement sends, with its timeout in seconds.
     */
    interface Request {
        /**
         * Called once by send with the value of getTimeout; send turns an IOException thrown here
         * into an SQLException.
         */
        Result send(int timeout) throws IOException, SQLException;
    }

    /**
     * Supplies the closed check, the auto-commit mode sent with each exec, and the handling of
     * unsupported calls.
     */
    final CompositeConnection connection;
    final ClientChannelConnection channel;
    private final int resultSetType;
    private final int resultSetConcurrency;
    private final int resultSetHoldability;
    /**
     * Atomic because cancel reads it from another thread; null when no request is in flight.
     */
    private final AtomicReference<String> runningRequestId = new AtomicReference<String>();
    private int maxRows;
    /**
     * 0 means the channel's fetch rows apply (see getFetchRows).
     */
    private int fetchSize;
    /**
     * 0 means the channel's request timeout applies (see getTimeout).
     */
    private int queryTimeout;
    /**
     * The result set of the last execution; null after an update count, after getMoreResults, or
     * after close.
     */
    private ResultSetImpl resultSet;
    /**
     * -1 means no update count is available, and getUpdateCount reports it as it is.
     */
    private int updateCount = -1;
    private boolean closed;

    StatementImpl(CompositeConnection connection, ClientChannelConnection channel, int resultSetType,
            int resultSetConcurrency, int resultSetHoldability) {
        this.connection = connection;
        this.channel = channel;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
    }

    void checkClosed() throws SQLException {
        if (closed) {
            throw new SQLException(CompositeConnection.msg("1900124"), "", 1900124);
        }
        // A statement that is still open fails here too once its connection is closed, with the
        // connection's own error.
        connection.checkClosed();
    }

    /** The request timeout in seconds: the query timeout when set, else the connection's. */
    int getTimeout() {
        // setQueryTimeout(30) gives 30 here; with the default 0 the channel's request timeout is
        // used instead.
        return queryTimeout > 0 ? queryTimeout : channel.getRequestTimeout();
    }

    /** The rows a reply or a getrows brings at most. */
    int getFetchRows() {
        return fetchSize > 0 ? fetchSize : channel.getFetchRows();
    }

    /** Sends the request in place of the last one, which it closes. */
    Result run(Request request) throws SQLException {
        checkClosed();
        // Closed before sending, so the previous result set is gone even when the new request
        // fails.
        closeResultSet();
        // Reset so that a failed execution leaves no earlier count readable.
        updateCount = -1;
        return send(request);
    }

    /** Sends the request so that cancel can reach it while it runs. */
    Result send(Request request) throws SQLException {
        Result.trackRequests(runningRequestId);
        try {
            return request.send(getTimeout());
        } catch (IOException ex) {
            throw CompositeConnection.toSQLException(ex);
        } finally {
            // Runs in finally on success and failure alike, so a later cancel finds null and does
            // nothing.
            Result.trackRequests(null);
            runningRequestId.set(null);
        }
    }

    /**
     * Takes the reply of an execution: an update count, or the rows of a result set.
     * @return true for a result set
     */
    boolean setResult(Result result) throws SQLException {
        // A reply with an updateCount argument is taken as a count; any other reply must carry
        // rows that ResultSetImpl can read.
        String count = result.getArg("updateCount");
        if (count != null) {
            // Integer.parseInt throws NumberFormatException on a count that is not numeric, and
            // that exception passes through unwrapped.
            updateCount = Integer.parseInt(count);
            return false;
        }
        try {
            resultSet = new ResultSetImpl(this, result);
        } catch (ProtocolException ex) {
            // A reply that cannot be read as rows surfaces as an SQLException; in execute,
            // resultSet then stays null because run cleared it.
            throw CompositeConnection.toSQLException(ex);
        }
        return true;
    }

    private void closeResultSet() throws SQLException {
        if (resultSet != null) {
            resultSet.close();
            resultSet = null;
        }
    }

    public boolean execute(final String sql) throws SQLException {
        return setResult(run(new Request() {
            public Result send(int timeout) throws IOException, SQLException {
                // Auto-commit, fetch rows and maxRows are read at the moment run sends the
                // request, so settings changed before each execute take effect.
                return channel.exec(timeout, connection.getAutoCommit(), sql, getFetchRows(), maxRows);
            }
        }));
    }

    public ResultSet executeQuery(String sql) throws SQLException {
        return resultSetOf(execute(sql), sql);
    }

    public int executeUpdate(String sql) throws SQLException {
        return updateCountOf(execute(sql), sql);
    }

    /** The result set of an execution of the SQL, which must have given one. */
    ResultSet resultSetOf(boolean hasResultSet, String sql) throws SQLException {
        if (!hasResultSet) {
            // executeQuery on SQL that produced a count fails here, while that count stays
            // readable through getUpdateCount.
            throw new SQLException(CompositeConnection.msg("1900125", sql), "", 1900125);
        }
        return resultSet;
    }

    /** The update count of an execution of the SQL, which must not have given a result set. */
    int updateCountOf(boolean hasResultSet, String sql) throws SQLException {
        if (hasResultSet) {
            // The unwanted rows are closed before throwing, so no result set stays open behind the
            // exception.
            closeResultSet();
            throw new SQLException(CompositeConnection.msg("1900126", sql), "", 1900126);
        }
        return updateCount;
    }

    public ResultSet getResultSet() throws SQLException {
        checkClosed();
        return resultSet;
    }

    public int getUpdateCount() throws SQLException {
        checkClosed();
        return updateCount;
    }

    /** The server gives one result an execution, so there never are more. */
    public boolean getMoreResults() throws SQLException {
        // The overload below does not read its argument, so any mode behaves the same.
        return getMoreResults(CLOSE_CURRENT_RESULT);
    }

    public boolean getMoreResults(int current) throws SQLException {
        checkClosed();
        // The open result set is closed and the count cleared, so afterwards getResultSet gives
        // null and getUpdateCount gives -1.
        closeResultSet();
        updateCount = -1;
        return false;
    }

    public void setMaxRows(int max) throws SQLException {
        checkClosed();
        if (max < 0) {
            // 0 is allowed; setFetchSize and setQueryTimeout apply the same check with the same
            // error code.
            throw new SQLException(CompositeConnection.msg("1900127", Integer.toString(max)), "", 1900127);
        }
        maxRows = max;
    }

    public int getMaxRows() throws SQLException {
        // Unlike the setters, this getter and the other limit getters skip checkClosed and still
        // answer after close.
        return maxRows;
    }

    public void setFetchSize(int rows) throws SQLException {
        checkClosed();
        if (rows < 0) {
            throw new SQLException(CompositeConnection.msg("1900127", Integer.toString(rows)), "", 1900127);
        }
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public void setQueryTimeout(int seconds) throws SQLException {
        checkClosed();
        if (seconds < 0) {
            throw new SQLException(CompositeConnection.msg("1900127", Integer.toString(seconds)), "", 1900127);
        }
        queryTimeout = seconds;
    }

    public int getQueryTimeout() throws SQLException {
        return queryTimeout;
    }

    /**
     * Cancels the request that the statement runs, from another thread; the request then ends in
     * an SQLException. Where the server cannot cancel without closing the request, it is closed.
     */
    public void cancel() throws SQLException {
        // Read once; null means no request is in flight, and the call then does nothing.
        String requestId = runningRequestId.get();
        if (requestId != null) {
            try {
                // The cancel request itself runs under the channel's request timeout, not under
                // the query timeout.
                channel.cancelNoClose(channel.getRequestTimeout(), requestId);
            } catch (IOException ex) {
                throw CompositeConnection.toSQLException(ex);
            }
        }
    }

    public void close() throws SQLException {
        if (!closed) {
            // Set first so that a second close does nothing; a request running on another thread
            // is not cancelled here.
            closed = true;
            closeResultSet();
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public SQLWarning getWarnings() throws SQLException {
        // No warnings are kept, so this gives null and clearWarnings has nothing to clear.
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public int getResultSetType() throws SQLException {
        return resultSetType;
    }

    public int getResultSetConcurrency() throws SQLException {
        return resultSetConcurrency;
    }

    public int getResultSetHoldability() throws SQLException {
        return resultSetHoldability;
    }

    public void setFetchDirection(int direction) throws SQLException {
        // FETCH_FORWARD is accepted silently; any other direction goes to unsupported.
        if (direction != ResultSet.FETCH_FORWARD) {
            connection.unsupported("void setFetchDirection(int direction)");
        }
    }

    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    public int getMaxFieldSize() throws SQLException {
        return 0;
    }

    public void setMaxFieldSize(int max) throws SQLException {
        connection.unsupported("void setMaxFieldSize(int max)");
    }

    public void setEscapeProcessing(boolean enable) throws SQLException {
        connection.unsupported("void setEscapeProcessing(boolean enable)");
    }

    public void setCursorName(String name) throws SQLException {
        connection.unsupported("void setCursorName(String name)");
    }

    public void addBatch(String sql) throws SQLException {
        connection.unsupported("void addBatch(String sql)");
    }

    public void clearBatch() throws SQLException {
        connection.unsupported("void clearBatch()");
    }

    public int[] executeBatch() throws SQLException {
        // The return below is reached only if unsupported returns normally, and the same holds for
        // each unsupported method that returns a value.
        connection.unsupported("int[] executeBatch()");
        return new int[0];
    }

    public ResultSet getGeneratedKeys() throws SQLException {
        connection.unsupported("ResultSet getGeneratedKeys()");
        return null;
    }

    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        connection.unsupported("int executeUpdate(String sql, int autoGeneratedKeys)");
        return 0;
    }

    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        connection.unsupported("int executeUpdate(String sql, int[] columnIndexes)");
        return 0;
    }

    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        connection.unsupported("int executeUpdate(String sql, String[] columnNames)");
        return 0;
    }

    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        connection.unsupported("boolean execute(String sql, int autoGeneratedKeys)");
        return false;
    }

    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        connection.unsupported("boolean execute(String sql, int[] columnIndexes)");
        return false;
    }

    public boolean execute(String sql, String[] columnNames) throws SQLException {
        connection.unsupported("boolean execute(String sql, String[] columnNames)");
        return false;
    }

    public void setPoolable(boolean poolable) throws SQLException {
        connection.unsupported("void setPoolable(boolean poolable)");
    }

    public boolean isPoolable() throws SQLException {
        return false;
    }

    public void closeOnCompletion() throws SQLException {
        connection.unsupported("void closeOnCompletion()");
    }

    public boolean isCloseOnCompletion() throws SQLException {
        return false;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return CompositeConnection.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
