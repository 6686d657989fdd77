package cs.jdbc.driver;

import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ClobImpl;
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
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The driver's java.sql.ResultSet, forward-only and read-only: the rows of a reply, or rows built
 * by the driver itself such as those of DatabaseMetaDataImpl.
 *
 * The reply of exec, exec2, execplan, execplan2 and call is laid out so:
 * <ul>
 * <li>args: {@code updateCount=N} when the statement changed rows and gave no result set;
 * {@code outputs=1} when the first row holds the output values of a call;
 * {@code columns=N} when the next N rows are the column descriptors; {@code truncated=true} when
 * more rows remain on the server, to be fetched with getrows and the request id of the exec (whose
 * reply has data rows only and again says truncated=true while more remain); {@code nextpart} or
 * {@code lastpart} on the parts of a flood; {@code overhead=MS} the server's own time.</li>
 * <li>rows: the column descriptors, then the data rows, one value a column. A reply to a query that
 * has no columns arg came without descriptors (the nometadata option): getmetadata with the request
 * id of the exec gives them, as the rows of its reply.</li>
 * </ul>
 * A column descriptor has 18 entries: name, java.sql.Types type, label, display size, catalog,
 * schema, table, precision, scale, nullable, then the flags auto increment, case sensitive,
 * searchable, currency, signed, read only, writable and definitely writable.
 */
public class ResultSetImpl implements ResultSet {

    static final int DESCRIPTOR_LENGTH = 18;

    private final StatementImpl statement; // null for rows built by the driver
    private Object[][] metaData;           // null until known
    private Object[][] localRows;
    private Result page;                   // the reply that holds the current rows
    private int pageIndex;                 // index in the page of the next row
    private boolean truncated;
    private String requestIdOfExec;
    private Object[] row;
    private int rowNumber;
    private int fetchSize;
    private boolean wasNull;
    private boolean closed;

    /**
     * Rows built by the driver, with the column descriptors that describe them.
     */
    public ResultSetImpl(Object[][] metaData, Object[][] rows) throws ProtocolException {
        this.statement = null;
        this.metaData = checkDescriptors(metaData);
        for (Object[] r : rows) {
            if (r.length != metaData.length) {
                throw new ProtocolException("A row has " + r.length + " values for " + metaData.length + " columns.");
            }
        }
        this.localRows = rows;
    }

    /**
     * The rows of the reply to an execution of the statement.
     */
    ResultSetImpl(StatementImpl statement, Result result) throws ProtocolException {
        this.statement = statement;
        this.requestIdOfExec = result.getRequestId();
        this.fetchSize = statement.getFetchRows();
        // the output values of a call come first
        pageIndex = result.getArg("outputs") != null ? 1 : 0;
        String columns = result.getArg("columns");
        if (columns != null) {
            Object[][] descriptors = new Object[Integer.parseInt(columns)][];
            try {
                for (int i = 0; i < descriptors.length; i++) {
                    descriptors[i] = result.getRow(pageIndex + i);
                }
            } catch (IOException ex) {
                throw new ProtocolException(ex.getMessage());
            }
            metaData = checkDescriptors(descriptors);
            pageIndex += descriptors.length;
        }
        setPage(result, pageIndex);
    }

    private static Object[][] checkDescriptors(Object[][] descriptors) throws ProtocolException {
        for (Object[] d : descriptors) {
            if (d == null || d.length != DESCRIPTOR_LENGTH) {
                throw new ProtocolException("A column descriptor does not have " + DESCRIPTOR_LENGTH + " entries.");
            }
        }
        return descriptors;
    }

    private void setPage(Result result, int firstRow) {
        page = result;
        pageIndex = firstRow;
        truncated = "true".equals(result.getArg("truncated"));
    }

    private void unsupported(String methodSig) throws SQLException {
        if (statement != null) {
            statement.connection.unsupported(methodSig);
        } else {
            CompositeConnection.unsupported(methodSig, null, null);
        }
    }

    private void checkClosed() throws SQLException {
        if (closed) {
            throw new SQLException(CompositeConnection.msg("1900128"), "", 1900128);
        }
    }

    /**
     * The column descriptors, asked of the server with getmetadata when the reply came without them.
     */
    Object[][] getDescriptors() throws SQLException {
        if (metaData == null) {
            try {
                Result reply = statement.channel.getmetadata(statement.getTimeout(), requestIdOfExec);
                Object[][] rows = reply.getRows();
                metaData = checkDescriptors(rows != null ? rows : new Object[0][]);
            } catch (IOException ex) {
                throw CompositeConnection.toSQLException(ex);
            }
        }
        return metaData;
    }

    public boolean next() throws SQLException {
        checkClosed();
        try {
            while (true) {
                Object[] r;
                if (localRows != null) {
                    r = pageIndex < localRows.length ? localRows[pageIndex] : null;
                } else {
                    r = page.getRow(pageIndex);
                }
                if (r != null) {
                    pageIndex++;
                    rowNumber++;
                    row = r;
                    return true;
                }
                row = null;
                if (!truncated) {
                    return false;
                }
                setPage(statement.channel.getrows(statement.getTimeout(), requestIdOfExec, fetchSize,
                        statement.channel.getFetchBytes()), 0);
            }
        } catch (IOException ex) {
            throw CompositeConnection.toSQLException(ex);
        }
    }

    /**
     * Closes the rows; a cursor that the server still holds for them is cancelled.
     */
    public void close() throws SQLException {
        if (closed) {
            return;
        }
        closed = true;
        row = null;
        if (page != null && (truncated || page.isFlood())) {
            try {
                statement.channel.cancel(statement.getTimeout(), requestIdOfExec);
            } catch (IOException ex) {
                throw CompositeConnection.toSQLException(ex);
            }
        }
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    private Object value(int columnIndex) throws SQLException {
        checkClosed();
        if (row == null) {
            throw new SQLException(CompositeConnection.msg("1900129"), "", 1900129);
        }
        if (columnIndex < 1 || columnIndex > row.length) {
            throw new SQLException(CompositeConnection.msg("1900130", Integer.toString(columnIndex)), "", 1900130);
        }
        Object v = row[columnIndex - 1];
        wasNull = v == null;
        return v;
    }

    private SQLException conversionError(Object v, String type) {
        return new SQLException(CompositeConnection.msg("1900131", String.valueOf(v), type), "", 1900131);
    }

    private Number number(int columnIndex, String type) throws SQLException {
        Object v = value(columnIndex);
        if (v == null) {
            return 0;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1 : 0;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException ex) {
            throw conversionError(v, type);
        }
    }

    public int findColumn(String columnLabel) throws SQLException {
        checkClosed();
        Object[][] descriptors = getDescriptors();
        for (int i = 0; i < descriptors.length; i++) {
            if (columnLabel.equalsIgnoreCase((String) descriptors[i][2])) {
                return i + 1;
            }
        }
        for (int i = 0; i < descriptors.length; i++) {
            if (columnLabel.equalsIgnoreCase((String) descriptors[i][0])) {
                return i + 1;
            }
        }
        throw new SQLException(CompositeConnection.msg("1900132", columnLabel), "", 1900132);
    }

    public String getString(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof byte[]) {
            StringBuilder hex = new StringBuilder();
            for (byte b : (byte[]) v) {
                hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return hex.toString();
        }
        return v == null ? null : v.toString();
    }

    public boolean getBoolean(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s);
        }
        return number(columnIndex, "boolean").doubleValue() != 0;
    }

    public byte getByte(int columnIndex) throws SQLException {
        return number(columnIndex, "byte").byteValue();
    }

    public short getShort(int columnIndex) throws SQLException {
        return number(columnIndex, "short").shortValue();
    }

    public int getInt(int columnIndex) throws SQLException {
        return number(columnIndex, "int").intValue();
    }

    public long getLong(int columnIndex) throws SQLException {
        return number(columnIndex, "long").longValue();
    }

    public float getFloat(int columnIndex) throws SQLException {
        return number(columnIndex, "float").floatValue();
    }

    public double getDouble(int columnIndex) throws SQLException {
        return number(columnIndex, "double").doubleValue();
    }

    public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
        Number n = number(columnIndex, "BigDecimal");
        if (wasNull) {
            return null;
        }
        if (n instanceof BigDecimal) {
            return (BigDecimal) n;
        }
        if (n instanceof Double || n instanceof Float) {
            return new BigDecimal(n.toString());
        }
        return BigDecimal.valueOf(n.longValue());
    }

    @Deprecated
    public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
        BigDecimal bd = getBigDecimal(columnIndex);
        return bd == null ? null : bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }

    public byte[] getBytes(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (v == null || v instanceof byte[]) {
            return (byte[]) v;
        }
        if (v instanceof Blob) {
            Blob blob = (Blob) v;
            return blob.getBytes(1, (int) blob.length());
        }
        throw conversionError(v, "byte[]");
    }

    public Date getDate(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.util.Date) {
            return new Date(((java.util.Date) v).getTime());
        }
        try {
            return Date.valueOf(v.toString().trim());
        } catch (IllegalArgumentException ex) {
            throw conversionError(v, "Date");
        }
    }

    public Time getTime(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (v == null || v instanceof Time) {
            return (Time) v;
        }
        if (v instanceof java.util.Date) {
            return new Time(((java.util.Date) v).getTime());
        }
        try {
            return Time.valueOf(v.toString().trim());
        } catch (IllegalArgumentException ex) {
            throw conversionError(v, "Time");
        }
    }

    public Timestamp getTimestamp(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (v == null || v instanceof Timestamp) {
            return (Timestamp) v;
        }
        if (v instanceof java.util.Date) {
            return new Timestamp(((java.util.Date) v).getTime());
        }
        try {
            return Timestamp.valueOf(v.toString().trim());
        } catch (IllegalArgumentException ex) {
            throw conversionError(v, "Timestamp");
        }
    }

    /**
     * The value as the decoder gave it, but that a DECIMAL or NUMERIC column always gives a
     * BigDecimal, though the wire may carry a whole value as a long.
     */
    public Object getObject(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            int type = (Integer) getDescriptors()[columnIndex - 1][1];
            if (type == Types.DECIMAL || type == Types.NUMERIC) {
                return getBigDecimal(columnIndex);
            }
        }
        return v;
    }

    public Blob getBlob(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (v == null || v instanceof Blob) {
            return (Blob) v;
        }
        if (v instanceof byte[]) {
            return new BlobImpl((byte[]) v);
        }
        throw conversionError(v, "Blob");
    }

    public Clob getClob(int columnIndex) throws SQLException {
        Object v = value(columnIndex);
        if (v == null || v instanceof Clob) {
            return (Clob) v;
        }
        if (v instanceof String) {
            return new ClobImpl((String) v);
        }
        throw conversionError(v, "Clob");
    }

    public String getString(String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    public boolean getBoolean(String columnLabel) throws SQLException {
        return getBoolean(findColumn(columnLabel));
    }

    public byte getByte(String columnLabel) throws SQLException {
        return getByte(findColumn(columnLabel));
    }

    public short getShort(String columnLabel) throws SQLException {
        return getShort(findColumn(columnLabel));
    }

    public int getInt(String columnLabel) throws SQLException {
        return getInt(findColumn(columnLabel));
    }

    public long getLong(String columnLabel) throws SQLException {
        return getLong(findColumn(columnLabel));
    }

    public float getFloat(String columnLabel) throws SQLException {
        return getFloat(findColumn(columnLabel));
    }

    public double getDouble(String columnLabel) throws SQLException {
        return getDouble(findColumn(columnLabel));
    }

    public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
        return getBigDecimal(findColumn(columnLabel));
    }

    @Deprecated
    public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
        return getBigDecimal(findColumn(columnLabel), scale);
    }

    public byte[] getBytes(String columnLabel) throws SQLException {
        return getBytes(findColumn(columnLabel));
    }

    public Date getDate(String columnLabel) throws SQLException {
        return getDate(findColumn(columnLabel));
    }

    public Time getTime(String columnLabel) throws SQLException {
        return getTime(findColumn(columnLabel));
    }

    public Timestamp getTimestamp(String columnLabel) throws SQLException {
        return getTimestamp(findColumn(columnLabel));
    }

    public Object getObject(String columnLabel) throws SQLException {
        return getObject(findColumn(columnLabel));
    }

    public Blob getBlob(String columnLabel) throws SQLException {
        return getBlob(findColumn(columnLabel));
    }

    public Clob getClob(String columnLabel) throws SQLException {
        return getClob(findColumn(columnLabel));
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkClosed();
        return new ResultSetMetaDataImpl(getDescriptors());
    }

    public int getRow() throws SQLException {
        return row == null ? 0 : rowNumber;
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public void setFetchDirection(int direction) throws SQLException {
        if (direction != FETCH_FORWARD) {
            unsupported("void setFetchDirection(int direction)");
        }
    }

    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0) {
            throw new SQLException(CompositeConnection.msg("1900127", Integer.toString(rows)), "", 1900127);
        }
        fetchSize = rows > 0 ? rows : (statement != null ? statement.getFetchRows() : 0);
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getType() throws SQLException {
        return TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        return CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        return CLOSE_CURSORS_AT_COMMIT;
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return CompositeConnection.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }

    public void updateNull(int columnIndex) throws SQLException {
        unsupported("void updateNull(int columnIndex)");
    }

    public void updateBoolean(int columnIndex, boolean x) throws SQLException {
        unsupported("void updateBoolean(int columnIndex, boolean x)");
    }

    public void updateByte(int columnIndex, byte x) throws SQLException {
        unsupported("void updateByte(int columnIndex, byte x)");
    }

    public void updateShort(int columnIndex, short x) throws SQLException {
        unsupported("void updateShort(int columnIndex, short x)");
    }

    public void updateInt(int columnIndex, int x) throws SQLException {
        unsupported("void updateInt(int columnIndex, int x)");
    }

    public void updateLong(int columnIndex, long x) throws SQLException {
        unsupported("void updateLong(int columnIndex, long x)");
    }

    public void updateFloat(int columnIndex, float x) throws SQLException {
        unsupported("void updateFloat(int columnIndex, float x)");
    }

    public void updateDouble(int columnIndex, double x) throws SQLException {
        unsupported("void updateDouble(int columnIndex, double x)");
    }

    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
        unsupported("void updateBigDecimal(int columnIndex, BigDecimal x)");
    }

    public void updateString(int columnIndex, String x) throws SQLException {
        unsupported("void updateString(int columnIndex, String x)");
    }

    public void updateBytes(int columnIndex, byte[] x) throws SQLException {
        unsupported("void updateBytes(int columnIndex, byte[] x)");
    }

    public void updateDate(int columnIndex, Date x) throws SQLException {
        unsupported("void updateDate(int columnIndex, Date x)");
    }

    public void updateTime(int columnIndex, Time x) throws SQLException {
        unsupported("void updateTime(int columnIndex, Time x)");
    }

    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
        unsupported("void updateTimestamp(int columnIndex, Timestamp x)");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
        unsupported("void updateAsciiStream(int columnIndex, InputStream x, int length)");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
        unsupported("void updateBinaryStream(int columnIndex, InputStream x, int length)");
    }

    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
        unsupported("void updateCharacterStream(int columnIndex, Reader x, int length)");
    }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        unsupported("void updateObject(int columnIndex, Object x, int scaleOrLength)");
    }

    public void updateObject(int columnIndex, Object x) throws SQLException {
        unsupported("void updateObject(int columnIndex, Object x)");
    }

    public void updateNull(String columnLabel) throws SQLException {
        unsupported("void updateNull(String columnLabel)");
    }

    public void updateBoolean(String columnLabel, boolean x) throws SQLException {
        unsupported("void updateBoolean(String columnLabel, boolean x)");
    }

    public void updateByte(String columnLabel, byte x) throws SQLException {
        unsupported("void updateByte(String columnLabel, byte x)");
    }

    public void updateShort(String columnLabel, short x) throws SQLException {
        unsupported("void updateShort(String columnLabel, short x)");
    }

    public void updateInt(String columnLabel, int x) throws SQLException {
        unsupported("void updateInt(String columnLabel, int x)");
    }

    public void updateLong(String columnLabel, long x) throws SQLException {
        unsupported("void updateLong(String columnLabel, long x)");
    }

    public void updateFloat(String columnLabel, float x) throws SQLException {
        unsupported("void updateFloat(String columnLabel, float x)");
    }

    public void updateDouble(String columnLabel, double x) throws SQLException {
        unsupported("void updateDouble(String columnLabel, double x)");
    }

    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
        unsupported("void updateBigDecimal(String columnLabel, BigDecimal x)");
    }

    public void updateString(String columnLabel, String x) throws SQLException {
        unsupported("void updateString(String columnLabel, String x)");
    }

    public void updateBytes(String columnLabel, byte[] x) throws SQLException {
        unsupported("void updateBytes(String columnLabel, byte[] x)");
    }

    public void updateDate(String columnLabel, Date x) throws SQLException {
        unsupported("void updateDate(String columnLabel, Date x)");
    }

    public void updateTime(String columnLabel, Time x) throws SQLException {
        unsupported("void updateTime(String columnLabel, Time x)");
    }

    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
        unsupported("void updateTimestamp(String columnLabel, Timestamp x)");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
        unsupported("void updateAsciiStream(String columnLabel, InputStream x, int length)");
    }

    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
        unsupported("void updateBinaryStream(String columnLabel, InputStream x, int length)");
    }

    public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
        unsupported("void updateCharacterStream(String columnLabel, Reader reader, int length)");
    }

    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
        unsupported("void updateObject(String columnLabel, Object x, int scaleOrLength)");
    }

    public void updateObject(String columnLabel, Object x) throws SQLException {
        unsupported("void updateObject(String columnLabel, Object x)");
    }

    public void insertRow() throws SQLException {
        unsupported("void insertRow()");
    }

    public void updateRow() throws SQLException {
        unsupported("void updateRow()");
    }

    public void deleteRow() throws SQLException {
        unsupported("void deleteRow()");
    }

    public void refreshRow() throws SQLException {
        unsupported("void refreshRow()");
    }

    public void cancelRowUpdates() throws SQLException {
        unsupported("void cancelRowUpdates()");
    }

    public void moveToInsertRow() throws SQLException {
        unsupported("void moveToInsertRow()");
    }

    public void moveToCurrentRow() throws SQLException {
        unsupported("void moveToCurrentRow()");
    }

    public boolean rowUpdated() throws SQLException {
        unsupported("boolean rowUpdated()");
        return false;
    }

    public boolean rowInserted() throws SQLException {
        unsupported("boolean rowInserted()");
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        unsupported("boolean rowDeleted()");
        return false;
    }

    public boolean isBeforeFirst() throws SQLException {
        unsupported("boolean isBeforeFirst()");
        return false;
    }

    public boolean isAfterLast() throws SQLException {
        unsupported("boolean isAfterLast()");
        return false;
    }

    public boolean isFirst() throws SQLException {
        unsupported("boolean isFirst()");
        return false;
    }

    public boolean isLast() throws SQLException {
        unsupported("boolean isLast()");
        return false;
    }

    public void beforeFirst() throws SQLException {
        unsupported("void beforeFirst()");
    }

    public void afterLast() throws SQLException {
        unsupported("void afterLast()");
    }

    public boolean first() throws SQLException {
        unsupported("boolean first()");
        return false;
    }

    public boolean last() throws SQLException {
        unsupported("boolean last()");
        return false;
    }

    public boolean absolute(int row) throws SQLException {
        unsupported("boolean absolute(int row)");
        return false;
    }

    public boolean relative(int rows) throws SQLException {
        unsupported("boolean relative(int rows)");
        return false;
    }

    public boolean previous() throws SQLException {
        unsupported("boolean previous()");
        return false;
    }

    public String getCursorName() throws SQLException {
        unsupported("String getCursorName()");
        return null;
    }

    public InputStream getAsciiStream(int columnIndex) throws SQLException {
        unsupported("InputStream getAsciiStream(int columnIndex)");
        return null;
    }

    public InputStream getUnicodeStream(int columnIndex) throws SQLException {
        unsupported("InputStream getUnicodeStream(int columnIndex)");
        return null;
    }

    public InputStream getBinaryStream(int columnIndex) throws SQLException {
        unsupported("InputStream getBinaryStream(int columnIndex)");
        return null;
    }

    public InputStream getAsciiStream(String columnLabel) throws SQLException {
        unsupported("InputStream getAsciiStream(String columnLabel)");
        return null;
    }

    public InputStream getUnicodeStream(String columnLabel) throws SQLException {
        unsupported("InputStream getUnicodeStream(String columnLabel)");
        return null;
    }

    public InputStream getBinaryStream(String columnLabel) throws SQLException {
        unsupported("InputStream getBinaryStream(String columnLabel)");
        return null;
    }

    public Reader getCharacterStream(int columnIndex) throws SQLException {
        unsupported("Reader getCharacterStream(int columnIndex)");
        return null;
    }

    public Reader getCharacterStream(String columnLabel) throws SQLException {
        unsupported("Reader getCharacterStream(String columnLabel)");
        return null;
    }

    public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException {
        unsupported("Object getObject(int columnIndex, Map<String, Class<?>> map)");
        return null;
    }

    public Ref getRef(int columnIndex) throws SQLException {
        unsupported("Ref getRef(int columnIndex)");
        return null;
    }

    public Array getArray(int columnIndex) throws SQLException {
        unsupported("Array getArray(int columnIndex)");
        return null;
    }

    public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException {
        unsupported("Object getObject(String columnLabel, Map<String, Class<?>> map)");
        return null;
    }

    public Ref getRef(String columnLabel) throws SQLException {
        unsupported("Ref getRef(String columnLabel)");
        return null;
    }

    public Array getArray(String columnLabel) throws SQLException {
        unsupported("Array getArray(String columnLabel)");
        return null;
    }

    public Date getDate(int columnIndex, Calendar cal) throws SQLException {
        unsupported("Date getDate(int columnIndex, Calendar cal)");
        return null;
    }

    public Date getDate(String columnLabel, Calendar cal) throws SQLException {
        unsupported("Date getDate(String columnLabel, Calendar cal)");
        return null;
    }

    public Time getTime(int columnIndex, Calendar cal) throws SQLException {
        unsupported("Time getTime(int columnIndex, Calendar cal)");
        return null;
    }

    public Time getTime(String columnLabel, Calendar cal) throws SQLException {
        unsupported("Time getTime(String columnLabel, Calendar cal)");
        return null;
    }

    public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
        unsupported("Timestamp getTimestamp(int columnIndex, Calendar cal)");
        return null;
    }

    public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
        unsupported("Timestamp getTimestamp(String columnLabel, Calendar cal)");
        return null;
    }

    public URL getURL(int columnIndex) throws SQLException {
        unsupported("URL getURL(int columnIndex)");
        return null;
    }

    public URL getURL(String columnLabel) throws SQLException {
        unsupported("URL getURL(String columnLabel)");
        return null;
    }

    public void updateRef(int columnIndex, Ref x) throws SQLException {
        unsupported("void updateRef(int columnIndex, Ref x)");
    }

    public void updateRef(String columnLabel, Ref x) throws SQLException {
        unsupported("void updateRef(String columnLabel, Ref x)");
    }

    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        unsupported("void updateBlob(int columnIndex, Blob x)");
    }

    public void updateBlob(String columnLabel, Blob x) throws SQLException {
        unsupported("void updateBlob(String columnLabel, Blob x)");
    }

    public void updateClob(int columnIndex, Clob x) throws SQLException {
        unsupported("void updateClob(int columnIndex, Clob x)");
    }

    public void updateClob(String columnLabel, Clob x) throws SQLException {
        unsupported("void updateClob(String columnLabel, Clob x)");
    }

    public void updateArray(int columnIndex, Array x) throws SQLException {
        unsupported("void updateArray(int columnIndex, Array x)");
    }

    public void updateArray(String columnLabel, Array x) throws SQLException {
        unsupported("void updateArray(String columnLabel, Array x)");
    }

    public RowId getRowId(int columnIndex) throws SQLException {
        unsupported("RowId getRowId(int columnIndex)");
        return null;
    }

    public RowId getRowId(String columnLabel) throws SQLException {
        unsupported("RowId getRowId(String columnLabel)");
        return null;
    }

    public void updateRowId(int columnIndex, RowId x) throws SQLException {
        unsupported("void updateRowId(int columnIndex, RowId x)");
    }

    public void updateRowId(String columnLabel, RowId x) throws SQLException {
        unsupported("void updateRowId(String columnLabel, RowId x)");
    }

    public void updateNString(int columnIndex, String nString) throws SQLException {
        unsupported("void updateNString(int columnIndex, String nString)");
    }

    public void updateNString(String columnLabel, String nString) throws SQLException {
        unsupported("void updateNString(String columnLabel, String nString)");
    }

    public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
        unsupported("void updateNClob(int columnIndex, NClob nClob)");
    }

    public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
        unsupported("void updateNClob(String columnLabel, NClob nClob)");
    }

    public NClob getNClob(int columnIndex) throws SQLException {
        unsupported("NClob getNClob(int columnIndex)");
        return null;
    }

    public NClob getNClob(String columnLabel) throws SQLException {
        unsupported("NClob getNClob(String columnLabel)");
        return null;
    }

    public SQLXML getSQLXML(int columnIndex) throws SQLException {
        unsupported("SQLXML getSQLXML(int columnIndex)");
        return null;
    }

    public SQLXML getSQLXML(String columnLabel) throws SQLException {
        unsupported("SQLXML getSQLXML(String columnLabel)");
        return null;
    }

    public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
        unsupported("void updateSQLXML(int columnIndex, SQLXML xmlObject)");
    }

    public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
        unsupported("void updateSQLXML(String columnLabel, SQLXML xmlObject)");
    }

    public String getNString(int columnIndex) throws SQLException {
        unsupported("String getNString(int columnIndex)");
        return null;
    }

    public String getNString(String columnLabel) throws SQLException {
        unsupported("String getNString(String columnLabel)");
        return null;
    }

    public Reader getNCharacterStream(int columnIndex) throws SQLException {
        unsupported("Reader getNCharacterStream(int columnIndex)");
        return null;
    }

    public Reader getNCharacterStream(String columnLabel) throws SQLException {
        unsupported("Reader getNCharacterStream(String columnLabel)");
        return null;
    }

    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        unsupported("void updateNCharacterStream(int columnIndex, Reader x, long length)");
    }

    public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        unsupported("void updateNCharacterStream(String columnLabel, Reader reader, long length)");
    }

    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
        unsupported("void updateAsciiStream(int columnIndex, InputStream x, long length)");
    }

    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
        unsupported("void updateBinaryStream(int columnIndex, InputStream x, long length)");
    }

    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
        unsupported("void updateCharacterStream(int columnIndex, Reader x, long length)");
    }

    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
        unsupported("void updateAsciiStream(String columnLabel, InputStream x, long length)");
    }

    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
        unsupported("void updateBinaryStream(String columnLabel, InputStream x, long length)");
    }

    public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
        unsupported("void updateCharacterStream(String columnLabel, Reader reader, long length)");
    }

    public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
        unsupported("void updateBlob(int columnIndex, InputStream inputStream, long length)");
    }

    public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
        unsupported("void updateBlob(String columnLabel, InputStream inputStream, long length)");
    }

    public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
        unsupported("void updateClob(int columnIndex, Reader reader, long length)");
    }

    public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
        unsupported("void updateClob(String columnLabel, Reader reader, long length)");
    }

    public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
        unsupported("void updateNClob(int columnIndex, Reader reader, long length)");
    }

    public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
        unsupported("void updateNClob(String columnLabel, Reader reader, long length)");
    }

    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
        unsupported("void updateNCharacterStream(int columnIndex, Reader x)");
    }

    public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
        unsupported("void updateNCharacterStream(String columnLabel, Reader reader)");
    }

    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
        unsupported("void updateAsciiStream(int columnIndex, InputStream x)");
    }

    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
        unsupported("void updateBinaryStream(int columnIndex, InputStream x)");
    }

    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
        unsupported("void updateCharacterStream(int columnIndex, Reader x)");
    }

    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
        unsupported("void updateAsciiStream(String columnLabel, InputStream x)");
    }

    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
        unsupported("void updateBinaryStream(String columnLabel, InputStream x)");
    }

    public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
        unsupported("void updateCharacterStream(String columnLabel, Reader reader)");
    }

    public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
        unsupported("void updateBlob(int columnIndex, InputStream inputStream)");
    }

    public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
        unsupported("void updateBlob(String columnLabel, InputStream inputStream)");
    }

    public void updateClob(int columnIndex, Reader reader) throws SQLException {
        unsupported("void updateClob(int columnIndex, Reader reader)");
    }

    public void updateClob(String columnLabel, Reader reader) throws SQLException {
        unsupported("void updateClob(String columnLabel, Reader reader)");
    }

    public void updateNClob(int columnIndex, Reader reader) throws SQLException {
        unsupported("void updateNClob(int columnIndex, Reader reader)");
    }

    public void updateNClob(String columnLabel, Reader reader) throws SQLException {
        unsupported("void updateNClob(String columnLabel, Reader reader)");
    }

    public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
        unsupported("<T> T getObject(int columnIndex, Class<T> type)");
        return null;
    }

    public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
        unsupported("<T> T getObject(String columnLabel, Class<T> type)");
        return null;
    }
}
