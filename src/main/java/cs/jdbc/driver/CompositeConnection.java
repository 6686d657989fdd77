/*
 * Opens a session with the server on construction and keeps its state on the client: the closed
 * flag, the cause of a close reported by the channel, and the auto-commit mode. Statements of the
 * three kinds are created over the same channel after checkClosed and a check that the result set
 * is forward-only and read-only. Transaction, ping and credential calls go straight to the
 * channel, and each IOException is turned into an SQLException. Unsupported JDBC methods go
 * through unsupported, which the options can turn from an exception into a traced no-op. The
 * static helpers msg, toSQLException, unsupported and unwrap serve the driver's other classes too.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.PerfTrace;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.Executor;

/**
 * The driver's java.sql.Connection: a session with the server over one ClientChannelConnection.
 */
public class CompositeConnection implements Connection, JdbcMessageKeys {

    /**
     * Message texts keyed by vendor code; msg fills in their placeholders with MessageFormat.
     */
    private static final ResourceBundle rb = ResourceBundle.getBundle(JdbcMessageKeys.MESSAGES_BUNDLE);

    private final DriverOptions options;
    private final ClientChannelConnection channel;
    private final Logger logger;
    /**
     * Written by close and connectionClosed and read by checkClosed and isValid. Volatile makes a
     * close visible to every thread that calls in afterwards.
     */
    private volatile boolean closed;
    private volatile SQLException closeCause;
    /**
     * Held only on the client: the server does not store it. CallableStatementImpl sends it with
     * each call, and a commit is sent only when the mode is switched back on.
     */
    private boolean autoCommit = true;

    /**
     * Opens the channel to the server, which signs on, and hands this connection to it.
     */
    CompositeConnection(DriverOptions options) throws SQLException {
        this.options = options;
        // Performance tracing logs at info level to the configured file or folder, whatever the
        // trace level option says.
        if ("true".equalsIgnoreCase(options.getTracePerf())) {
            PerfTrace.enable(new ClientLogger("info", options.getTraceFile(), options.getTraceFolder()));
        }
        try {
            // Any failure while opening, checked or not, reaches the caller as an SQLException.
            channel = new ClientChannelConnection(options);
        } catch (Exception ex) {
            throw toSQLException(ex);
        }
        // Registered only once the channel exists, so that connectionClosed can reach this
        // connection. The logger used for unsupported calls is the channel's own.
        channel.setConnectionImpl(this);
        logger = channel.getLogger();
    }

    static String msg(String key, Object... params) {
        return MessageFormat.format(rb.getString(key), params);
    }

    /**
     * The SQLException that reports the failure, with the vendor code that it carries.
     */
    static SQLException toSQLException(Throwable ex) {
        // An SQLException is returned unchanged. Anything else is wrapped with an empty SQLState,
        // the vendor code that JdbcUtil.getErrorCode finds for it, and its message, falling back
        // to its cause's message when it has none.
        if (ex instanceof SQLException) {
            return (SQLException) ex;
        }
        String message = ex.getMessage();
        if (message == null && ex.getCause() != null) {
            message = ex.getCause().getMessage();
        }
        return new SQLException(message, "", JdbcUtil.getErrorCode(ex), ex);
    }

    ClientChannelConnection getChannel() {
        return channel;
    }

    DriverOptions getOptions() {
        return options;
    }

    void unsupported(String methodSig) throws SQLException {
        unsupported(methodSig, options.getUnsupportedMode(), logger);
    }

    /**
     * Reports a JDBC method that the driver does not support: with unsupportedMode "ignore" it is
     * only traced and the method goes on with its default answer, otherwise it throws.
     */
    static void unsupported(String methodSig, String unsupportedMode, Logger logger) throws SQLException {
        // In ignore mode the message is traced only if the logger has info enabled, and the caller
        // then returns its default answer.
        String message = msg("1947005", methodSig);
        if ("ignore".equalsIgnoreCase(unsupportedMode)) {
            if (logger != null && logger.isInfoEnabled()) {
                logger.info(message);
            }
            return;
        }
        throw new SQLFeatureNotSupportedException(message, "", 1947005);
    }

    /**
     * Called by the channel once it has closed, with the error that closed it, if any.
     */
    void connectionClosed(SQLException cause) {
        // closeCause is written before the volatile closed flag, so a thread that sees closed as
        // true also sees the cause.
        closeCause = cause;
        closed = true;
    }

    void checkClosed() throws SQLException {
        if (closed) {
            if (closeCause != null) {
                // The cause's message is appended and the cause is chained, so the caller learns
                // why the session ended.
                throw new SQLException(msg("1900100") + " " + closeCause.getMessage(), "", 1900100, closeCause);
            }
            throw new SQLException(msg("1900100"), "", 1900100);
        }
    }

    public Statement createStatement() throws SQLException {
        // The defaults are forward-only, read-only and closing cursors at commit, the only kinds
        // checkResultSetKind lets through without going to unsupported.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkClosed();
        checkResultSetKind(resultSetType, resultSetConcurrency);
        return new StatementImpl(this, channel, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    /** Only forward-only, read-only result sets are supported, as DatabaseMetaDataImpl reports. */
    private void checkResultSetKind(int resultSetType, int resultSetConcurrency) throws SQLException {
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY || resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            // In ignore mode the statement is still created, and the requested type and
            // concurrency are handed on to it unchanged.
            unsupported("result set type " + resultSetType + " and concurrency " + resultSetConcurrency);
        }
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkClosed();
        checkResultSetKind(resultSetType, resultSetConcurrency);
        return new PreparedStatementImpl(this, channel, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        // Generated-key variants are refused; in ignore mode the caller receives null instead of a
        // statement.
        unsupported("PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)");
        return null;
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        unsupported("PreparedStatement prepareStatement(String sql, int[] columnIndexes)");
        return null;
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        unsupported("PreparedStatement prepareStatement(String sql, String[] columnNames)");
        return null;
    }

    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareCall(sql, resultSetType, resultSetConcurrency, ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        checkClosed();
        checkResultSetKind(resultSetType, resultSetConcurrency);
        return new CallableStatementImpl(this, channel, sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public String nativeSQL(String sql) throws SQLException {
        return sql;
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkClosed();
        // Only a switch from off to on commits. Switching off sends nothing, and setting the same
        // mode again changes nothing.
        if (autoCommit && !this.autoCommit) {
            commit(); // changing the mode commits the transaction
        }
        this.autoCommit = autoCommit;
    }

    public boolean getAutoCommit() throws SQLException {
        checkClosed();
        return autoCommit;
    }

    public void commit() throws SQLException {
        checkClosed();
        try {
            // Uses the channel's request timeout; rollback below works the same way.
            channel.commit(channel.getRequestTimeout());
        } catch (IOException ex) {
            throw toSQLException(ex);
        }
    }

    public void rollback() throws SQLException {
        checkClosed();
        try {
            channel.rollback(channel.getRequestTimeout());
        } catch (IOException ex) {
            throw toSQLException(ex);
        }
    }

    public void close() throws SQLException {
        // A repeated close does nothing. closed is set before the channel shuts down, so
        // checkClosed refuses new work from then on; closeCause is left as it is.
        if (!closed) {
            closed = true;
            channel.close();
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public DatabaseMetaData getMetaData() throws SQLException {
        checkClosed();
        return new DatabaseMetaDataImpl(this);
    }

    public void setReadOnly(boolean readOnly) throws SQLException {
        unsupported("void setReadOnly(boolean readOnly)");
    }

    public boolean isReadOnly() throws SQLException {
        return false;
    }

    public void setCatalog(String catalog) throws SQLException {
        unsupported("void setCatalog(String catalog)");
    }

    public String getCatalog() throws SQLException {
        return options.getCatalog();
    }

    public void setTransactionIsolation(int level) throws SQLException {
        // Read uncommitted, the level getTransactionIsolation reports, is accepted silently; any
        // other level goes through unsupported.
        if (level != TRANSACTION_READ_UNCOMMITTED) {
            unsupported("void setTransactionIsolation(int level)");
        }
    }

    public int getTransactionIsolation() throws SQLException {
        return TRANSACTION_READ_UNCOMMITTED;
    }

    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public Map<String, Class<?>> getTypeMap() throws SQLException {
        unsupported("Map<String, Class<?>> getTypeMap()");
        return null;
    }

    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        unsupported("void setTypeMap(Map<String, Class<?>> map)");
    }

    public void setHoldability(int holdability) throws SQLException {
        // Only closing cursors at commit, the holdability every statement is created with, is
        // accepted silently.
        if (holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            unsupported("void setHoldability(int holdability)");
        }
    }

    public int getHoldability() throws SQLException {
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    public Savepoint setSavepoint() throws SQLException {
        unsupported("Savepoint setSavepoint()");
        return null;
    }

    public Savepoint setSavepoint(String name) throws SQLException {
        unsupported("Savepoint setSavepoint(String name)");
        return null;
    }

    public void rollback(Savepoint savepoint) throws SQLException {
        unsupported("void rollback(Savepoint savepoint)");
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        unsupported("void releaseSavepoint(Savepoint savepoint)");
    }

    public Clob createClob() throws SQLException {
        unsupported("Clob createClob()");
        return null;
    }

    public Blob createBlob() throws SQLException {
        unsupported("Blob createBlob()");
        return null;
    }

    public NClob createNClob() throws SQLException {
        unsupported("NClob createNClob()");
        return null;
    }

    public SQLXML createSQLXML() throws SQLException {
        unsupported("SQLXML createSQLXML()");
        return null;
    }

    /**
     * Whether the server answers a ping within the timeout in seconds (0 = the request timeout).
     */
    public boolean isValid(int timeout) throws SQLException {
        // A negative timeout fails with vendor code 1900127 instead of answering false. Any
        // failure of the ping, whether an I/O error or an SQL error, answers false instead of
        // throwing.
        if (timeout < 0) {
            throw new SQLException(msg("1900127", Integer.toString(timeout)), "", 1900127);
        }
        if (closed) {
            return false;
        }
        try {
            channel.ping(timeout > 0 ? timeout : channel.getRequestTimeout());
            return true;
        } catch (IOException ex) {
            return false;
        } catch (SQLException ex) {
            return false;
        }
    }

    /**
     * Gives the server the user and password with which this session reaches a data source.
     */
    public void setDataSourceCredentials(String dataSource, String user, String password) throws SQLException {
        checkClosed();
        try {
            // The credentials go to the server with the request timeout; this class keeps no copy
            // of them.
            channel.setcred(channel.getRequestTimeout(), dataSource, user, password);
        } catch (IOException ex) {
            throw toSQLException(ex);
        }
    }

    /**
     * Gives the server the token with which this session reaches a data source.
     */
    public void setDataSourceCredentials(String dataSource, String token) throws SQLException {
        checkClosed();
        try {
            channel.setcred(channel.getRequestTimeout(), dataSource, token);
        } catch (IOException ex) {
            throw toSQLException(ex);
        }
    }

    /**
     * Makes the server forget the data source credentials of this session.
     */
    public void clearDataSourceCredentials() throws SQLException {
        checkClosed();
        try {
            channel.clrcreds(channel.getRequestTimeout());
        } catch (IOException ex) {
            throw toSQLException(ex);
        }
    }

    /**
     * Sends the server the user tokens of the connection's URL.
     */
    public void sendUserTokens() throws SQLException {
        checkClosed();
        try {
            // Unlike the other requests, this one passes no timeout to the channel.
            channel.userTokens();
        } catch (IOException ex) {
            throw toSQLException(ex);
        }
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        // Client info is always refused with SQLClientInfoException, whatever the unsupported
        // mode, and no map of failed properties is given.
        throw new SQLClientInfoException(msg("1947005", "void setClientInfo(String name, String value)"), null);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        throw new SQLClientInfoException(msg("1947005", "void setClientInfo(Properties properties)"), null);
    }

    public String getClientInfo(String name) throws SQLException {
        // No client info is ever stored, so reads give null or an empty Properties.
        return null;
    }

    public Properties getClientInfo() throws SQLException {
        return new Properties();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        unsupported("Array createArrayOf(String typeName, Object[] elements)");
        return null;
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        unsupported("Struct createStruct(String typeName, Object[] attributes)");
        return null;
    }

    public void setSchema(String schema) throws SQLException {
        unsupported("void setSchema(String schema)");
    }

    public String getSchema() throws SQLException {
        return null;
    }

    public void abort(Executor executor) throws SQLException {
        unsupported("void abort(Executor executor)");
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        unsupported("void setNetworkTimeout(Executor executor, int milliseconds)");
    }

    public int getNetworkTimeout() throws SQLException {
        // The request timeout is in seconds and is reported in milliseconds, so 30 becomes 30000.
        return channel.getRequestTimeout() * 1000;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return unwrap(this, iface);
    }

    /**
     * The unwrap of the driver's JDBC classes: the object itself, as the interface it implements.
     */
    static <T> T unwrap(Object wrapper, Class<T> iface) throws SQLException {
        // Only the object's own class and interfaces match; no wrapped object is searched. A
        // failure names the requested interface and carries vendor code 1900119.
        if (iface.isInstance(wrapper)) {
            return iface.cast(wrapper);
        }
        throw new SQLException(msg("1900119", iface.getCanonicalName()), "", 1900119);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Agrees with unwrap: true exactly when unwrap on this connection would succeed.
        return iface.isInstance(this);
    }
}
