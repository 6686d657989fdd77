/*
 * Answers column metadata by reading fixed slots of a per-column descriptor row: slot 0 name, 1
 * JDBC type code, 2 label, 3 display size, 4 to 6 catalog, schema and table, 7 and 8 precision and
 * scale, 9 nullability, and 10 to 17 boolean flags. Every per-column getter goes through entry,
 * which checks the 1-based column number, and then reads the slot as a String, Number or Boolean.
 * Both the type name and the class name are derived from slot 1.
 */
package cs.jdbc.driver;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * The metadata of a ResultSetImpl, read from its column descriptors (see ResultSetImpl for their
 * entries).
 */
class ResultSetMetaDataImpl implements ResultSetMetaData {

    /**
     * One row per column, in column order; the array reference is kept as given, not copied.
     */
    private final Object[][] descriptors;

    ResultSetMetaDataImpl(Object[][] descriptors) {
        this.descriptors = descriptors;
    }

    private Object entry(int column, int index) throws SQLException {
        if (column < 1 || column > descriptors.length) {
            // Columns are numbered from 1, so 0 or anything above the column count is rejected;
            // with 3 columns, column 4 fails here.
            throw new SQLException(CompositeConnection.msg("1900130", Integer.toString(column)), "", 1900130);
        }
        // Column n maps to row n-1; a slot index beyond the row's length throws
        // ArrayIndexOutOfBoundsException rather than SQLException.
        return descriptors[column - 1][index];
    }

    private int intEntry(int column, int index) throws SQLException {
        // The slot may hold any Number: a Long 12 gives 12, while a null slot throws
        // NullPointerException and a non-number throws ClassCastException.
        return ((Number) entry(column, index)).intValue();
    }

    private boolean flag(int column, int index) throws SQLException {
        // Only Boolean.TRUE counts as true, so a null or non-Boolean slot reads as false instead
        // of failing.
        return Boolean.TRUE.equals(entry(column, index));
    }

    public int getColumnCount() throws SQLException {
        return descriptors.length;
    }

    public String getColumnName(int column) throws SQLException {
        return (String) entry(column, 0);
    }

    public int getColumnType(int column) throws SQLException {
        return intEntry(column, 1);
    }

    public String getColumnLabel(int column) throws SQLException {
        return (String) entry(column, 2);
    }

    public int getColumnDisplaySize(int column) throws SQLException {
        return intEntry(column, 3);
    }

    public String getCatalogName(int column) throws SQLException {
        return (String) entry(column, 4);
    }

    public String getSchemaName(int column) throws SQLException {
        return (String) entry(column, 5);
    }

    public String getTableName(int column) throws SQLException {
        return (String) entry(column, 6);
    }

    public int getPrecision(int column) throws SQLException {
        return intEntry(column, 7);
    }

    public int getScale(int column) throws SQLException {
        return intEntry(column, 8);
    }

    public int isNullable(int column) throws SQLException {
        return intEntry(column, 9);
    }

    public boolean isAutoIncrement(int column) throws SQLException {
        return flag(column, 10);
    }

    public boolean isCaseSensitive(int column) throws SQLException {
        return flag(column, 11);
    }

    public boolean isSearchable(int column) throws SQLException {
        return flag(column, 12);
    }

    public boolean isCurrency(int column) throws SQLException {
        return flag(column, 13);
    }

    public boolean isSigned(int column) throws SQLException {
        return flag(column, 14);
    }

    public boolean isReadOnly(int column) throws SQLException {
        return flag(column, 15);
    }

    public boolean isWritable(int column) throws SQLException {
        return flag(column, 16);
    }

    public boolean isDefinitelyWritable(int column) throws SQLException {
        return flag(column, 17);
    }

    public String getColumnTypeName(int column) throws SQLException {
        try {
            // JDBCType.valueOf maps a java.sql.Types code to its enum, so Types.VARCHAR gives the
            // name VARCHAR.
            return JDBCType.valueOf(getColumnType(column)).getName();
        } catch (IllegalArgumentException ex) {
            // valueOf throws IllegalArgumentException for a code that JDBCType does not know, and
            // such a column is reported as OTHER.
            return JDBCType.OTHER.getName();
        }
    }

    /** The class that ResultSetImpl.getObject gives for the column's type. */
    public String getColumnClassName(int column) throws SQLException {
        // Several codes share a class: TINYINT and SMALLINT report Integer, REAL reports Float
        // while FLOAT reports Double, and every code not listed, CHAR and VARCHAR among them,
        // falls to String.
        switch (getColumnType(column)) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return Integer.class.getName();
            case Types.BIGINT:
                return Long.class.getName();
            case Types.DECIMAL:
            case Types.NUMERIC:
                return BigDecimal.class.getName();
            case Types.REAL:
                return Float.class.getName();
            case Types.FLOAT:
            case Types.DOUBLE:
                return Double.class.getName();
            case Types.BIT:
            case Types.BOOLEAN:
                return Boolean.class.getName();
            case Types.DATE:
                return java.sql.Date.class.getName();
            case Types.TIME:
                return java.sql.Time.class.getName();
            case Types.TIMESTAMP:
                return java.sql.Timestamp.class.getName();
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return byte[].class.getName();
            case Types.BLOB:
                return java.sql.Blob.class.getName();
            case Types.CLOB:
                return java.sql.Clob.class.getName();
            default:
                return String.class.getName();
        }
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return CompositeConnection.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Checks only this object's own type, so it gives true for ResultSetMetaData and false for
        // ResultSet.
        return iface.isInstance(this);
    }
}
