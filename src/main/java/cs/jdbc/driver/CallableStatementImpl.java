/*
 * Runs a stored-procedure call over the channel and returns the output parameters through the
 * indexed getters. registerOutParameter records an SQL type per 1-based index in outputTypes.
 * execute pads the bound input values and those types to one common length and sends both with
 * call. When the reply flags outputs, execute wraps the reply's first row in a one-row
 * ResultSetImpl that is already positioned on that row. Each indexed getter checks the index
 * against outputTypes and reads the same column number from that row, while every named-parameter
 * method and the remaining getters go through connection.unsupported, which throws or, in ignore
 * mode, lets the method return its default.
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
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

/**
 * The driver's java.sql.CallableStatement: calls a stored procedure with call, sending the values of
 * the parameters and the types of those registered as outputs, each list a value a parameter (null
 * where there is none). The reply has the arg {@code outputs=1} when its first row holds the output
 * values, a value a parameter; the update count or the rows of the procedure's result follow, as for
 * exec (see ResultSetImpl).
 */
public class CallableStatementImpl extends PreparedStatementImpl implements CallableStatement {

    /**
     * SQL type codes of the output parameters, boxed as Integer, kept at index parameterIndex - 1,
     * with null marking a parameter that was never registered. The array only grows and keeps its
     * entries across executions, so a registration holds for every later execute of this
     * statement.
     */
    private Object[] outputTypes = new Object[0];
    /**
     * Null until a call whose reply carried outputs, and set back to null at the start of each
     * execute, so the getters never read values left over from an earlier call.
     */
    private ResultSetImpl outputs; // the output values, as the one row of a result set

    /**
     * Builds on PreparedStatementImpl, which holds the bound input values in the values array that
     * execute sends. The trailing true is handed on to that constructor unchanged.
     */
    CallableStatementImpl(CompositeConnection connection, ClientChannelConnection channel, String sql,
            int resultSetType, int resultSetConcurrency, int resultSetHoldability) {
        super(connection, channel, sql, resultSetType, resultSetConcurrency, resultSetHoldability, true);
    }

    /**
     * Indexes below 1 fail with vendor code 1900134. There is no upper bound: Arrays.copyOf widens
     * the array and leaves the slots in between null. For example, registering index 3 on a fresh
     * statement gives [null, null, sqlType]. Registering the same index again replaces its type.
     */
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException {
        checkClosed();
        if (parameterIndex < 1) {
            throw new SQLException(CompositeConnection.msg("1900134", Integer.toString(parameterIndex)), "", 1900134);
        }
        if (parameterIndex > outputTypes.length) {
            outputTypes = Arrays.copyOf(outputTypes, parameterIndex);
        }
        outputTypes[parameterIndex - 1] = sqlType;
    }

    /**
     * Only sqlType is recorded and sent, so the scale plays no part in the call or in reading the
     * value back.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException {
        registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * typeName is dropped in the same way, so the registration is exactly that of the two-argument
     * form.
     */
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException {
        registerOutParameter(parameterIndex, sqlType);
    }

    /**
     * Both lists sent to the server need one slot per parameter, so the longer array sets the
     * length and the shorter one is padded with null. For example, with three values bound and an
     * output registered at index 4, count is 4: inputs gets a null fourth value, and types holds
     * null for parameters 1 to 3.
     */
    @Override
    public boolean execute() throws SQLException {
        int count = Math.max(values.length, outputTypes.length);
        // These are copies, held in final locals so that the anonymous Request below can capture
        // them.
        final Object[] inputs = Arrays.copyOf(values, count);
        final Object[] types = Arrays.copyOf(outputTypes, count);
        // Cleared before the request, so that after a failed call or a reply without outputs the
        // getters report vendor code 1900136 instead of returning the previous call's values.
        outputs = null;
        // The connection keeps the auto-commit mode on the client, so the flag is read when the
        // request is sent and travels with each call.
        Result result = run(new Request() {
            public Result send(int timeout) throws IOException, SQLException {
                return channel.call(timeout, getConnection().getAutoCommit(), sql, inputs, types);
            }
        });
        // Only the presence of the outputs arg is tested, not its value. The metadata matches the
        // parameter list: column i+1 is named after the parameter number and typed with its
        // registered type, or Types.NULL where none was registered. As a result, a getter's
        // parameter index is also its column index.
        if (result.getArg("outputs") != null) {
            String[] names = new String[count];
            int[] sqlTypes = new int[count];
            for (int i = 0; i < count; i++) {
                names[i] = Integer.toString(i + 1);
                sqlTypes[i] = types[i] != null ? (Integer) types[i] : Types.NULL;
            }
            try {
                // Only the reply's first row becomes the output row. A ProtocolException thrown
                // while building the metadata or the result set is turned into an SQLException
                // carrying its vendor code.
                outputs = new ResultSetImpl(DatabaseMetaDataImpl.createMetaData(names, sqlTypes), new Object[][] {result.getRows()[0]});
            } catch (ProtocolException ex) {
                throw CompositeConnection.toSQLException(ex);
            }
            // Moves the cursor onto the single row; without this step every getter would be
            // reading before the first row.
            outputs.next();
        }
        // setResult turns the same reply into the statement's update count or result set and gives
        // execute its boolean answer.
        return setResult(result);
    }

    /** The output values; the parameter must have been registered as an output. */
    private ResultSetImpl outputs(int parameterIndex) throws SQLException {
        checkClosed();
        // Fails with vendor code 1900136 in three cases: there is no output row (never executed,
        // or the last reply had none), the index is outside 1 to outputTypes.length, or that
        // parameter was never registered. For example, with only parameter 2 registered, getInt(1)
        // fails even though the output row has a column 1.
        if (outputs == null || parameterIndex < 1 || parameterIndex > outputTypes.length
                || outputTypes[parameterIndex - 1] == null) {
            throw new SQLException(CompositeConnection.msg("1900136", Integer.toString(parameterIndex)), "", 1900136);
        }
        return outputs;
    }

    /**
     * Refers to the last getter that read the output row. Before any call has returned outputs it
     * answers false instead of failing.
     */
    public boolean wasNull() throws SQLException {
        return outputs != null && outputs.wasNull();
    }

    /**
     * Each indexed getter passes outputs() first and then reads column parameterIndex of the
     * output row, so type conversion and null handling are ResultSetImpl's.
     */
    public String getString(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getString(parameterIndex);
    }

    public boolean getBoolean(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getBoolean(parameterIndex);
    }

    public byte getByte(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getByte(parameterIndex);
    }

    public short getShort(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getShort(parameterIndex);
    }

    public int getInt(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getInt(parameterIndex);
    }

    public long getLong(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getLong(parameterIndex);
    }

    public float getFloat(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getFloat(parameterIndex);
    }

    public double getDouble(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getDouble(parameterIndex);
    }

    @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException {
        // The scale is passed on unchanged to ResultSetImpl's own deprecated getBigDecimal.
        return outputs(parameterIndex).getBigDecimal(parameterIndex, scale);
    }

    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getBigDecimal(parameterIndex);
    }

    public byte[] getBytes(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getBytes(parameterIndex);
    }

    public Date getDate(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getDate(parameterIndex);
    }

    public Time getTime(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getTime(parameterIndex);
    }

    public Timestamp getTimestamp(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getTimestamp(parameterIndex);
    }

    public Object getObject(int parameterIndex) throws SQLException {
        // The registered type reaches this read only as the column type in the metadata that
        // execute built.
        return outputs(parameterIndex).getObject(parameterIndex);
    }

    public Blob getBlob(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getBlob(parameterIndex);
    }

    public Clob getClob(int parameterIndex) throws SQLException {
        return outputs(parameterIndex).getClob(parameterIndex);
    }

    /**
     * From here to the end, the methods only report that they are not supported.
     * connection.unsupported throws SQLFeatureNotSupportedException with vendor code 1947005,
     * unless the unsupported mode is ignore, in which case the call is traced and the null, false
     * or zero below is returned.
     */
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException {
        connection.unsupported("Object getObject(int parameterIndex, Map<String, Class<?>> map)");
        return null;
    }

    public Ref getRef(int parameterIndex) throws SQLException {
        connection.unsupported("Ref getRef(int parameterIndex)");
        return null;
    }

    public Array getArray(int parameterIndex) throws SQLException {
        connection.unsupported("Array getArray(int parameterIndex)");
        return null;
    }

    /**
     * Calendar-based reads are refused, even though the plain getDate, getTime and getTimestamp
     * above do read the output row.
     */
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException {
        connection.unsupported("Date getDate(int parameterIndex, Calendar cal)");
        return null;
    }

    public Time getTime(int parameterIndex, Calendar cal) throws SQLException {
        connection.unsupported("Time getTime(int parameterIndex, Calendar cal)");
        return null;
    }

    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException {
        connection.unsupported("Timestamp getTimestamp(int parameterIndex, Calendar cal)");
        return null;
    }

    /**
     * Only indexed registration is kept: outputTypes is keyed by position and the output columns
     * are named by number, so a parameter name has nothing to match.
     */
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException {
        connection.unsupported("void registerOutParameter(String parameterName, int sqlType)");
    }

    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException {
        connection.unsupported("void registerOutParameter(String parameterName, int sqlType, int scale)");
    }

    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException {
        connection.unsupported("void registerOutParameter(String parameterName, int sqlType, String typeName)");
    }

    public URL getURL(int parameterIndex) throws SQLException {
        connection.unsupported("URL getURL(int parameterIndex)");
        return null;
    }

    /**
     * None of the named setters binds a value. In ignore mode the values array is left as it was,
     * and the call goes out without that value.
     */
    public void setURL(String parameterName, URL val) throws SQLException {
        connection.unsupported("void setURL(String parameterName, URL val)");
    }

    public void setNull(String parameterName, int sqlType) throws SQLException {
        connection.unsupported("void setNull(String parameterName, int sqlType)");
    }

    public void setBoolean(String parameterName, boolean x) throws SQLException {
        connection.unsupported("void setBoolean(String parameterName, boolean x)");
    }

    public void setByte(String parameterName, byte x) throws SQLException {
        connection.unsupported("void setByte(String parameterName, byte x)");
    }

    public void setShort(String parameterName, short x) throws SQLException {
        connection.unsupported("void setShort(String parameterName, short x)");
    }

    public void setInt(String parameterName, int x) throws SQLException {
        connection.unsupported("void setInt(String parameterName, int x)");
    }

    public void setLong(String parameterName, long x) throws SQLException {
        connection.unsupported("void setLong(String parameterName, long x)");
    }

    public void setFloat(String parameterName, float x) throws SQLException {
        connection.unsupported("void setFloat(String parameterName, float x)");
    }

    public void setDouble(String parameterName, double x) throws SQLException {
        connection.unsupported("void setDouble(String parameterName, double x)");
    }

    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException {
        connection.unsupported("void setBigDecimal(String parameterName, BigDecimal x)");
    }

    public void setString(String parameterName, String x) throws SQLException {
        connection.unsupported("void setString(String parameterName, String x)");
    }

    public void setBytes(String parameterName, byte[] x) throws SQLException {
        connection.unsupported("void setBytes(String parameterName, byte[] x)");
    }

    public void setDate(String parameterName, Date x) throws SQLException {
        connection.unsupported("void setDate(String parameterName, Date x)");
    }

    public void setTime(String parameterName, Time x) throws SQLException {
        connection.unsupported("void setTime(String parameterName, Time x)");
    }

    public void setTimestamp(String parameterName, Timestamp x) throws SQLException {
        connection.unsupported("void setTimestamp(String parameterName, Timestamp x)");
    }

    /**
     * Stream setters by name are refused in both their int-length and long-length forms further
     * down.
     */
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException {
        connection.unsupported("void setAsciiStream(String parameterName, InputStream x, int length)");
    }

    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException {
        connection.unsupported("void setBinaryStream(String parameterName, InputStream x, int length)");
    }

    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException {
        connection.unsupported("void setObject(String parameterName, Object x, int targetSqlType, int scale)");
    }

    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException {
        connection.unsupported("void setObject(String parameterName, Object x, int targetSqlType)");
    }

    public void setObject(String parameterName, Object x) throws SQLException {
        connection.unsupported("void setObject(String parameterName, Object x)");
    }

    public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException {
        connection.unsupported("void setCharacterStream(String parameterName, Reader reader, int length)");
    }

    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException {
        connection.unsupported("void setDate(String parameterName, Date x, Calendar cal)");
    }

    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException {
        connection.unsupported("void setTime(String parameterName, Time x, Calendar cal)");
    }

    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException {
        connection.unsupported("void setTimestamp(String parameterName, Timestamp x, Calendar cal)");
    }

    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException {
        connection.unsupported("void setNull(String parameterName, int sqlType, String typeName)");
    }

    /**
     * Named getters are refused like the named setters. In ignore mode they return a default
     * without looking at the output row, so that default is never the procedure's value.
     */
    public String getString(String parameterName) throws SQLException {
        connection.unsupported("String getString(String parameterName)");
        return null;
    }

    public boolean getBoolean(String parameterName) throws SQLException {
        connection.unsupported("boolean getBoolean(String parameterName)");
        return false;
    }

    public byte getByte(String parameterName) throws SQLException {
        connection.unsupported("byte getByte(String parameterName)");
        return 0;
    }

    public short getShort(String parameterName) throws SQLException {
        connection.unsupported("short getShort(String parameterName)");
        return 0;
    }

    public int getInt(String parameterName) throws SQLException {
        connection.unsupported("int getInt(String parameterName)");
        return 0;
    }

    public long getLong(String parameterName) throws SQLException {
        connection.unsupported("long getLong(String parameterName)");
        return 0;
    }

    public float getFloat(String parameterName) throws SQLException {
        connection.unsupported("float getFloat(String parameterName)");
        return 0;
    }

    public double getDouble(String parameterName) throws SQLException {
        connection.unsupported("double getDouble(String parameterName)");
        return 0;
    }

    public byte[] getBytes(String parameterName) throws SQLException {
        connection.unsupported("byte[] getBytes(String parameterName)");
        return null;
    }

    public Date getDate(String parameterName) throws SQLException {
        connection.unsupported("Date getDate(String parameterName)");
        return null;
    }

    public Time getTime(String parameterName) throws SQLException {
        connection.unsupported("Time getTime(String parameterName)");
        return null;
    }

    public Timestamp getTimestamp(String parameterName) throws SQLException {
        connection.unsupported("Timestamp getTimestamp(String parameterName)");
        return null;
    }

    public Object getObject(String parameterName) throws SQLException {
        connection.unsupported("Object getObject(String parameterName)");
        return null;
    }

    public BigDecimal getBigDecimal(String parameterName) throws SQLException {
        connection.unsupported("BigDecimal getBigDecimal(String parameterName)");
        return null;
    }

    /**
     * The type map is refused both by name here and by index above; getObject(int) without a map
     * is the only object read that works.
     */
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException {
        connection.unsupported("Object getObject(String parameterName, Map<String, Class<?>> map)");
        return null;
    }

    public Ref getRef(String parameterName) throws SQLException {
        connection.unsupported("Ref getRef(String parameterName)");
        return null;
    }

    public Blob getBlob(String parameterName) throws SQLException {
        connection.unsupported("Blob getBlob(String parameterName)");
        return null;
    }

    public Clob getClob(String parameterName) throws SQLException {
        connection.unsupported("Clob getClob(String parameterName)");
        return null;
    }

    public Array getArray(String parameterName) throws SQLException {
        connection.unsupported("Array getArray(String parameterName)");
        return null;
    }

    public Date getDate(String parameterName, Calendar cal) throws SQLException {
        connection.unsupported("Date getDate(String parameterName, Calendar cal)");
        return null;
    }

    public Time getTime(String parameterName, Calendar cal) throws SQLException {
        connection.unsupported("Time getTime(String parameterName, Calendar cal)");
        return null;
    }

    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException {
        connection.unsupported("Timestamp getTimestamp(String parameterName, Calendar cal)");
        return null;
    }

    public URL getURL(String parameterName) throws SQLException {
        connection.unsupported("URL getURL(String parameterName)");
        return null;
    }

    /**
     * RowId reads are refused by index too, even though an output row may exist; the call never
     * reaches ResultSetImpl.
     */
    public RowId getRowId(int parameterIndex) throws SQLException {
        connection.unsupported("RowId getRowId(int parameterIndex)");
        return null;
    }

    public RowId getRowId(String parameterName) throws SQLException {
        connection.unsupported("RowId getRowId(String parameterName)");
        return null;
    }

    public void setRowId(String parameterName, RowId x) throws SQLException {
        connection.unsupported("void setRowId(String parameterName, RowId x)");
    }

    public void setNString(String parameterName, String value) throws SQLException {
        connection.unsupported("void setNString(String parameterName, String value)");
    }

    public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException {
        connection.unsupported("void setNCharacterStream(String parameterName, Reader value, long length)");
    }

    public void setNClob(String parameterName, NClob value) throws SQLException {
        connection.unsupported("void setNClob(String parameterName, NClob value)");
    }

    public void setClob(String parameterName, Reader reader, long length) throws SQLException {
        connection.unsupported("void setClob(String parameterName, Reader reader, long length)");
    }

    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException {
        connection.unsupported("void setBlob(String parameterName, InputStream inputStream, long length)");
    }

    public void setNClob(String parameterName, Reader reader, long length) throws SQLException {
        connection.unsupported("void setNClob(String parameterName, Reader reader, long length)");
    }

    /**
     * NClob, SQLXML, NString and character-stream reads by index are refused in the same way,
     * without checking whether the parameter was registered.
     */
    public NClob getNClob(int parameterIndex) throws SQLException {
        connection.unsupported("NClob getNClob(int parameterIndex)");
        return null;
    }

    public NClob getNClob(String parameterName) throws SQLException {
        connection.unsupported("NClob getNClob(String parameterName)");
        return null;
    }

    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException {
        connection.unsupported("void setSQLXML(String parameterName, SQLXML xmlObject)");
    }

    public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        connection.unsupported("SQLXML getSQLXML(int parameterIndex)");
        return null;
    }

    public SQLXML getSQLXML(String parameterName) throws SQLException {
        connection.unsupported("SQLXML getSQLXML(String parameterName)");
        return null;
    }

    public String getNString(int parameterIndex) throws SQLException {
        connection.unsupported("String getNString(int parameterIndex)");
        return null;
    }

    public String getNString(String parameterName) throws SQLException {
        connection.unsupported("String getNString(String parameterName)");
        return null;
    }

    public Reader getNCharacterStream(int parameterIndex) throws SQLException {
        connection.unsupported("Reader getNCharacterStream(int parameterIndex)");
        return null;
    }

    public Reader getNCharacterStream(String parameterName) throws SQLException {
        connection.unsupported("Reader getNCharacterStream(String parameterName)");
        return null;
    }

    public Reader getCharacterStream(int parameterIndex) throws SQLException {
        connection.unsupported("Reader getCharacterStream(int parameterIndex)");
        return null;
    }

    public Reader getCharacterStream(String parameterName) throws SQLException {
        connection.unsupported("Reader getCharacterStream(String parameterName)");
        return null;
    }

    /**
     * Named LOB and stream setters, with or without a length, are refused as well; nothing is
     * bound in ignore mode.
     */
    public void setBlob(String parameterName, Blob x) throws SQLException {
        connection.unsupported("void setBlob(String parameterName, Blob x)");
    }

    public void setClob(String parameterName, Clob x) throws SQLException {
        connection.unsupported("void setClob(String parameterName, Clob x)");
    }

    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException {
        connection.unsupported("void setAsciiStream(String parameterName, InputStream x, long length)");
    }

    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException {
        connection.unsupported("void setBinaryStream(String parameterName, InputStream x, long length)");
    }

    public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException {
        connection.unsupported("void setCharacterStream(String parameterName, Reader reader, long length)");
    }

    public void setAsciiStream(String parameterName, InputStream x) throws SQLException {
        connection.unsupported("void setAsciiStream(String parameterName, InputStream x)");
    }

    public void setBinaryStream(String parameterName, InputStream x) throws SQLException {
        connection.unsupported("void setBinaryStream(String parameterName, InputStream x)");
    }

    public void setCharacterStream(String parameterName, Reader reader) throws SQLException {
        connection.unsupported("void setCharacterStream(String parameterName, Reader reader)");
    }

    public void setNCharacterStream(String parameterName, Reader value) throws SQLException {
        connection.unsupported("void setNCharacterStream(String parameterName, Reader value)");
    }

    public void setClob(String parameterName, Reader reader) throws SQLException {
        connection.unsupported("void setClob(String parameterName, Reader reader)");
    }

    public void setBlob(String parameterName, InputStream inputStream) throws SQLException {
        connection.unsupported("void setBlob(String parameterName, InputStream inputStream)");
    }

    public void setNClob(String parameterName, Reader reader) throws SQLException {
        connection.unsupported("void setNClob(String parameterName, Reader reader)");
    }

    /**
     * The typed getObject by index is refused, while the untyped getObject(int) above does read
     * the output row.
     */
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException {
        connection.unsupported("<T> T getObject(int parameterIndex, Class<T> type)");
        return null;
    }

    public <T> T getObject(String parameterName, Class<T> type) throws SQLException {
        connection.unsupported("<T> T getObject(String parameterName, Class<T> type)");
        return null;
    }
}
