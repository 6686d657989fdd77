/*
 * Holds a whole CLOB as one String and serves reads from it with the 1-based positions of
 * java.sql.Clob. Each accessor goes through data(), so once free() has cleared the string every
 * read throws. The methods that would change the value all throw SQLFeatureNotSupportedException.
 */
package cs.jdbc.driver.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A CLOB value held in memory, as the decoder reads it; it can be read but not changed.
 */
public class ClobImpl implements Clob {

    /**
     * Null means freed, so a clob built from null acts as freed from the start.
     */
    private String data;

    public ClobImpl(String data) {
        this.data = data;
    }

    private String data() throws SQLException {
        if (data == null) {
            throw new SQLException("The clob has been freed.");
        }
        return data;
    }

    public long length() throws SQLException {
        return data().length();
    }

    public String getSubString(long pos, int length) throws SQLException {
        String s = data();
        // Position length+1 is allowed and yields an empty string.
        if (pos < 1 || pos > s.length() + 1 || length < 0) {
            throw new SQLException("Invalid position " + pos + " or length " + length + ".");
        }
        int start = (int) (pos - 1);
        // The end is clamped to the text, so asking past it gives what is there. For "hello",
        // getSubString(2, 3) gives "ell", and getSubString(4, 10) gives substring(3, 5), which is
        // "lo".
        return s.substring(start, Math.min(s.length(), start + length));
    }

    public Reader getCharacterStream() throws SQLException {
        return new StringReader(data());
    }

    public Reader getCharacterStream(long pos, long length) throws SQLException {
        // The long length is cast to int before getSubString checks it.
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() throws SQLException {
        // Characters outside ASCII are encoded as the charset's replacement byte '?'.
        return new ByteArrayInputStream(data().getBytes(StandardCharsets.US_ASCII));
    }

    public long position(String searchstr, long start) throws SQLException {
        // A start of 1 or less searches from the first character. The 0-based index is turned back
        // to 1-based, so for "hello" position("l", 1) finds index 2 and returns 3; -1 means not
        // found.
        int i = data().indexOf(searchstr, (int) Math.max(0, start - 1));
        return i < 0 ? -1 : i + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        // Reads the whole other clob as one string before searching.
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.setString");
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.setString");
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.setAsciiStream");
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.setCharacterStream");
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.truncate");
    }

    public void free() {
        data = null;
    }

    @Override
    public String toString() {
        // Reads the field directly rather than through data(), so after free() it returns null
        // instead of throwing.
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        // A freed clob equals nothing, not even itself.
        return obj instanceof ClobImpl && data != null && data.equals(((ClobImpl) obj).data);
    }

    @Override
    public int hashCode() {
        return data == null ? 0 : data.hashCode();
    }
}
