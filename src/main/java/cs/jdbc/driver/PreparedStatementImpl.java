/*
 * Prepares SQL on the server when it is built, or, through the second constructor, skips that step
 * and learns parameter positions as the setters reach them. Setters store values in two parallel
 * arrays, values and set, which grow together and never shrink. execute checks that every known
 * parameter is set, takes a snapshot of the values and sends them with execplan, or with execplan2
 * when the connection's options turn on fast exec. The prepare reply also fixes the parameter
 * count and, for a query, the column descriptors that getMetaData wraps. The stream, calendar,
 * national-character and typed setObject forms hand their signature to connection.unsupported and
 * store nothing.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.ProtocolException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;

/**
 * The driver's java.sql.PreparedStatement: prepared on the server with prepare, run with execplan,
 * or execplan2 with enableFastExec, which takes the SQL. Where the server supports the prepare optimization,
 * execplan and getparametermetadata take the request id of the prepare in place of the SQL.
 *
 * The reply of prepare has the args {@code parameters=N} and, for a query, {@code columns=M}, and
 * then the M column descriptors of its result as rows (see ResultSetImpl).
 */
public class PreparedStatementImpl extends StatementImpl implements PreparedStatement {

    /**
     * Kept after prepare: execplan2 always sends it, execplan sends it when no prepare id can be
     * used, and the execute wrappers pass it on.
     */
    final String sql;
    /**
     * Set only by the preparing constructor; it stays null for an unprepared statement, which then
     * always sends its SQL text.
     */
    private String prepareRequestId;
    /**
     * Stays -1 for an unprepared statement, so setParameter checks no upper bound and execute's
     * set check runs zero times.
     */
    private int parameterCount = -1; // unknown until prepared
    /**
     * The column descriptor rows of the prepare reply, present only when the reply carried a
     * columns arg; null makes getMetaData return null.
     */
    private Object[][] descriptors;
    /**
     * values[i] and set[i] belong to parameter i + 1; grow keeps both arrays the same length, and
     * set tells a parameter bound to null from one never bound.
     */
    Object[] values = new Object[0];
    boolean[] set = new boolean[0];

    PreparedStatementImpl(CompositeConnection connection, ClientChannelConnection channel, final String sql,
            int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
        this(connection, channel, sql, resultSetType, resultSetConcurrency, resultSetHoldability, false);
        // The prepare goes through run with an empty argument array, and the auto-commit flag is
        // read when the request is sent.
        Result result = run(new Request() {
            public Result send(int timeout) throws IOException, SQLException {
                return channel.prepare(timeout, getConnection().getAutoCommit(), sql, new Object[0]);
            }
        });
        prepareRequestId = result.getRequestId();
        parameterCount = Integer.parseInt(result.getArg("parameters"));
        // Only the presence of a columns arg marks a query; its number is not read, and the rows
        // themselves become the descriptors.
        if (result.getArg("columns") != null) {
            descriptors = result.getRows();
        }
        // Sizes both arrays to the count so execute can index set for every parameter; with
        // parameters=3 they become length 3, filled with null and false.
        grow(parameterCount);
    }

    /**
     * A statement whose parameters are not known beforehand, as a call's.
     */
    PreparedStatementImpl(CompositeConnection connection, ClientChannelConnection channel, String sql,
            int resultSetType, int resultSetConcurrency, int resultSetHoldability, boolean unprepared) {
        // Sends nothing: parameterCount stays -1 and the arrays start empty, growing as
        // setParameter sees higher indexes.
        super(connection, channel, resultSetType, resultSetConcurrency, resultSetHoldability);
        this.sql = sql;
    }

    /**
     * Never shrinks; Arrays.copyOf pads new slots with null and false, so growing from length 2 to
     * 5 adds parameters 3 to 5 as unset.
     */
    private void grow(int count) {
        if (count > values.length) {
            values = Arrays.copyOf(values, count);
            set = Arrays.copyOf(set, count);
        }
    }

    /** Sets the value of a parameter, counting from 1. */
    void setParameter(int parameterIndex, Object value) throws SQLException {
        checkClosed();
        // The upper bound applies only once the count is known. A statement prepared with 2
        // parameters rejects index 3 with 1900134, while an unprepared one accepts index 7 and
        // grows to 7 slots.
        if (parameterIndex < 1 || (parameterCount >= 0 && parameterIndex > parameterCount)) {
            throw new SQLException(CompositeConnection.msg("1900134", Integer.toString(parameterIndex)), "", 1900134);
        }
        // Needed for unprepared statements; for prepared ones the arrays already reach
        // parameterCount, so this does nothing.
        grow(parameterIndex);
        values[parameterIndex - 1] = value;
        set[parameterIndex - 1] = true;
    }

    /** The SQL, or the request id of the prepare, if any, where the server takes it in place of the SQL. */
    private String sqlOrRequestIdOfPrepare() {
        // Both conditions must hold, the channel reporting the optimization as the string "true"
        // and a prepare id existing; otherwise the full SQL is sent.
        return "true".equals(channel.getSupportPrepareOptimization()) && prepareRequestId != null ? prepareRequestId : sql;
    }

    public boolean execute() throws SQLException {
        // Reports the first unbound parameter, counting from 1, with 1900133; a parameter bound to
        // null passes, since its set flag is true.
        for (int i = 0; i < parameterCount; i++) {
            if (!set[i]) {
                throw new SQLException(CompositeConnection.msg("1900133", Integer.toString(i + 1)), "", 1900133);
            }
        }
        // Copied before the request is built, so setter calls made after this point do not change
        // what this execute sends; the value objects themselves are shared.
        final Object[] inputs = values.clone();
        return setResult(run(new Request() {
            public Result send(int timeout) throws IOException, SQLException {
                boolean autoCommit = getConnection().getAutoCommit();
                // The fast-exec option is read each time the request is sent. execplan2 takes the
                // SQL text even when a prepare id exists, plus the fetch size, while execplan
                // takes the id or the SQL and only the row limit.
                if (connection.getOptions().isFastExec()) {
                    return channel.execplan2(timeout, autoCommit, sql, inputs, getFetchRows(), getMaxRows());
                }
                return channel.execplan(timeout, autoCommit, sqlOrRequestIdOfPrepare(), inputs, getMaxRows());
            }
        }));
    }

    public ResultSet executeQuery() throws SQLException {
        // Both the query and the update form go through execute, passing its boolean and the SQL
        // to the inherited resultSetOf or updateCountOf.
        return resultSetOf(execute(), sql);
    }

    public int executeUpdate() throws SQLException {
        return updateCountOf(execute(), sql);
    }

    /** The metadata of the result, from the prepare; null when the statement is not a query. */
    public ResultSetMetaData getMetaData() throws SQLException {
        checkClosed();
        // Builds a new ResultSetMetaDataImpl over the same descriptor rows on each call; an
        // unprepared statement has none and always gets null.
        return descriptors != null ? new ResultSetMetaDataImpl(descriptors) : null;
    }

    public ParameterMetaData getParameterMetaData() throws SQLException {
        checkClosed();
        Result result = send(new Request() {
            public Result send(int timeout) throws IOException, SQLException {
                return channel.getparametermetadata(timeout, getConnection().getAutoCommit(), sqlOrRequestIdOfPrepare());
            }
        });
        Object[][] rows = result.getRows();
        try {
            // A reply with no rows yields metadata reporting zero parameters; a row without eight
            // entries raises ProtocolException, which is turned into a SQLException.
            return new ParameterMetaDataImpl(rows != null ? rows : new Object[0][]);
        } catch (ProtocolException ex) {
            throw CompositeConnection.toSQLException(ex);
        }
    }

    public void clearParameters() throws SQLException {
        checkClosed();
        // Keeps the array lengths, so every parameter of a prepared statement must be set again
        // before execute succeeds.
        Arrays.fill(values, null);
        Arrays.fill(set, false);
    }

    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        // The SQL type is ignored; null is stored and marked set, so execute accepts it.
        setParameter(parameterIndex, null);
    }

    public void setBoolean(int parameterIndex, boolean x) throws SQLException {
        // Each primitive setter stores the autoboxed wrapper, such as Boolean or Integer, the same
        // types isWireValue accepts.
        setParameter(parameterIndex, x);
    }

    public void setByte(int parameterIndex, byte x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setShort(int parameterIndex, short x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setInt(int parameterIndex, int x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setLong(int parameterIndex, long x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setFloat(int parameterIndex, float x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setDouble(int parameterIndex, double x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setString(int parameterIndex, String x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setDate(int parameterIndex, Date x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setTime(int parameterIndex, Time x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    /**
     * Blob and Clob objects are stored as given; nothing is read from them here.
     */
    public void setBlob(int parameterIndex, Blob x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    public void setClob(int parameterIndex, Clob x) throws SQLException {
        setParameter(parameterIndex, x);
    }

    /**
     * Takes the values that the wire carries: numbers, booleans, strings, decimals, dates, times,
     * timestamps, bytes, blobs, clobs and null.
     */
    public void setObject(int parameterIndex, Object x) throws SQLException {
        // Any other type is refused with 1900131 before anything is stored, and the message
        // carries String.valueOf(x).
        if (!isWireValue(x)) {
            throw new SQLException(CompositeConnection.msg("1900131", String.valueOf(x), "parameter"), "", 1900131);
        }
        setParameter(parameterIndex, x);
    }

    private static boolean isWireValue(Object x) {
        // The java.util.Date test also admits java.sql.Date, Time and Timestamp; types such as
        // Character, BigInteger or arrays other than byte[] fail it.
        return x == null || x instanceof Byte || x instanceof Short || x instanceof Integer || x instanceof Long
                || x instanceof Float || x instanceof Double || x instanceof BigDecimal || x instanceof Boolean
                || x instanceof String || x instanceof java.util.Date || x instanceof byte[] || x instanceof Blob
                || x instanceof Clob;
    }

    /** SQL is given when the statement is prepared, not when it runs. */
    @Override
    public boolean execute(String sql) throws SQLException {
        // Each of the three SQL-taking forms throws 1900135 without checking whether the statement
        // is closed and without sending anything.
        throw new SQLException(CompositeConnection.msg("1900135"), "", 1900135);
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        throw new SQLException(CompositeConnection.msg("1900135"), "", 1900135);
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        throw new SQLException(CompositeConnection.msg("1900135"), "", 1900135);
    }

    /**
     * From here to the end, each overload passes its own signature text to connection.unsupported
     * and never touches values or set.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException {
        connection.unsupported("void setAsciiStream(int parameterIndex, InputStream x, int length)");
    }

    public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException {
        connection.unsupported("void setUnicodeStream(int parameterIndex, InputStream x, int length)");
    }

    public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException {
        connection.unsupported("void setBinaryStream(int parameterIndex, InputStream x, int length)");
    }

    /**
     * Unlike the two-argument setObject, the forms with a target SQL type store nothing.
     */
    public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException {
        connection.unsupported("void setObject(int parameterIndex, Object x, int targetSqlType)");
    }

    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException {
        connection.unsupported("void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)");
    }

    /**
     * No batch list exists; each execute sends a single set of values.
     */
    public void addBatch() throws SQLException {
        connection.unsupported("void addBatch()");
    }

    public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException {
        connection.unsupported("void setCharacterStream(int parameterIndex, Reader reader, int length)");
    }

    public void setRef(int parameterIndex, Ref x) throws SQLException {
        connection.unsupported("void setRef(int parameterIndex, Ref x)");
    }

    public void setArray(int parameterIndex, Array x) throws SQLException {
        connection.unsupported("void setArray(int parameterIndex, Array x)");
    }

    /**
     * The Calendar forms of setDate, setTime and setTimestamp are not accepted, though the plain
     * forms store their value.
     */
    public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException {
        connection.unsupported("void setDate(int parameterIndex, Date x, Calendar cal)");
    }

    public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException {
        connection.unsupported("void setTime(int parameterIndex, Time x, Calendar cal)");
    }

    public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException {
        connection.unsupported("void setTimestamp(int parameterIndex, Timestamp x, Calendar cal)");
    }

    public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException {
        connection.unsupported("void setNull(int parameterIndex, int sqlType, String typeName)");
    }

    public void setURL(int parameterIndex, URL x) throws SQLException {
        connection.unsupported("void setURL(int parameterIndex, URL x)");
    }

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
        connection.unsupported("void setRowId(int parameterIndex, RowId x)");
    }

    /**
     * Not mapped to setString, even though the plain string setter stores its value.
     */
    public void setNString(int parameterIndex, String value) throws SQLException {
        connection.unsupported("void setNString(int parameterIndex, String value)");
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
        connection.unsupported("void setNCharacterStream(int parameterIndex, Reader value, long length)");
    }

    public void setNClob(int parameterIndex, NClob value) throws SQLException {
        connection.unsupported("void setNClob(int parameterIndex, NClob value)");
    }

    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
        connection.unsupported("void setClob(int parameterIndex, Reader reader, long length)");
    }

    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
        connection.unsupported("void setBlob(int parameterIndex, InputStream inputStream, long length)");
    }

    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
        connection.unsupported("void setNClob(int parameterIndex, Reader reader, long length)");
    }

    public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {
        connection.unsupported("void setSQLXML(int parameterIndex, SQLXML xmlObject)");
    }

    /**
     * The long-length and length-less stream forms are treated the same way as the int-length ones
     * above.
     */
    public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException {
        connection.unsupported("void setAsciiStream(int parameterIndex, InputStream x, long length)");
    }

    public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException {
        connection.unsupported("void setBinaryStream(int parameterIndex, InputStream x, long length)");
    }

    public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException {
        connection.unsupported("void setCharacterStream(int parameterIndex, Reader reader, long length)");
    }

    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException {
        connection.unsupported("void setAsciiStream(int parameterIndex, InputStream x)");
    }

    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException {
        connection.unsupported("void setBinaryStream(int parameterIndex, InputStream x)");
    }

    public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException {
        connection.unsupported("void setCharacterStream(int parameterIndex, Reader reader)");
    }

    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
        connection.unsupported("void setNCharacterStream(int parameterIndex, Reader value)");
    }

    /**
     * The Reader and InputStream forms of setClob, setBlob and setNClob store nothing, even where
     * the Clob or Blob object form does.
     */
    public void setClob(int parameterIndex, Reader reader) throws SQLException {
        connection.unsupported("void setClob(int parameterIndex, Reader reader)");
    }

    public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
        connection.unsupported("void setBlob(int parameterIndex, InputStream inputStream)");
    }

    public void setNClob(int parameterIndex, Reader reader) throws SQLException {
        connection.unsupported("void setNClob(int parameterIndex, Reader reader)");
    }
}
