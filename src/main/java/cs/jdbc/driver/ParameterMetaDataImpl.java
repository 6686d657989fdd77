/*
 * Wraps the descriptor rows the server returns for a statement's parameters, checking at
 * construction that each row has eight entries. Each getter maps a 1-based parameter number to a
 * row and reads one fixed column, casting it to a number, string or Boolean.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.ProtocolException;

import java.sql.ParameterMetaData;
import java.sql.SQLException;

/**
 * The parameter metadata that getparametermetadata gives: a row a parameter, with its
 * java.sql.Types type, type name, precision, scale, nullable, signed flag, mode and class name.
 */
class ParameterMetaDataImpl implements ParameterMetaData {

    private static final int ENTRIES = 8;

    private final Object[][] parameters;

    /**
     * Rejecting a short or long row here means the getters never have to check row length; the
     * array is stored as given, not copied.
     */
    ParameterMetaDataImpl(Object[][] parameters) throws ProtocolException {
        for (Object[] p : parameters) {
            if (p.length != ENTRIES) {
                throw new ProtocolException("A parameter descriptor does not have " + ENTRIES + " entries.");
            }
        }
        this.parameters = parameters;
    }

    /**
     * Maps a 1-based number to its row; 0, a negative number, or one past the count fails with
     * 1900134, and an empty array rejects every number.
     */
    private Object entry(int param, int index) throws SQLException {
        if (param < 1 || param > parameters.length) {
            throw new SQLException(CompositeConnection.msg("1900134", Integer.toString(param)), "", 1900134);
        }
        return parameters[param - 1][index];
    }

    public int getParameterCount() throws SQLException {
        return parameters.length;
    }

    public int getParameterType(int param) throws SQLException {
        // A non-number entry fails with ClassCastException and a null entry with
        // NullPointerException; the same holds for precision, scale, nullable and mode.
        return ((Number) entry(param, 0)).intValue();
    }

    public String getParameterTypeName(int param) throws SQLException {
        return (String) entry(param, 1);
    }

    public int getPrecision(int param) throws SQLException {
        return ((Number) entry(param, 2)).intValue();
    }

    public int getScale(int param) throws SQLException {
        return ((Number) entry(param, 3)).intValue();
    }

    public int isNullable(int param) throws SQLException {
        return ((Number) entry(param, 4)).intValue();
    }

    public boolean isSigned(int param) throws SQLException {
        // Any value other than Boolean.TRUE, null included, reads as not signed.
        return Boolean.TRUE.equals(entry(param, 5));
    }

    public int getParameterMode(int param) throws SQLException {
        return ((Number) entry(param, 6)).intValue();
    }

    public String getParameterClassName(int param) throws SQLException {
        return (String) entry(param, 7);
    }

    public <T> T unwrap(Class<T> iface) throws SQLException {
        return CompositeConnection.unwrap(this, iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Only checks this object's own type.
        return iface.isInstance(this);
    }
}
