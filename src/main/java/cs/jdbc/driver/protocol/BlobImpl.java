/*
 * Keeps a BLOB's bytes in memory and answers reads from them with the 1-based positions that
 * java.sql.Blob uses. Every read goes through data, which fails once free has dropped the array.
 * The write methods throw SQLFeatureNotSupportedException.
 */
package cs.jdbc.driver.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;

/**
 * A BLOB value held in memory, as the decoder reads it; it can be read but not changed.
 */
public class BlobImpl implements Blob {

    /**
     * Null after free; equals and hashCode still work then.
     */
    private byte[] data;

    public BlobImpl(byte[] data) {
        this.data = data;
    }

    private byte[] data() throws SQLException {
        if (data == null) {
            throw new SQLException("The blob has been freed.");
        }
        return data;
    }

    public long length() throws SQLException {
        return data().length;
    }

    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] bytes = data();
        // pos may be one past the end, which gives an empty array, and length may exceed what
        // remains.
        if (pos < 1 || pos > bytes.length + 1 || length < 0) {
            throw new SQLException("Invalid position " + pos + " or length " + length + ".");
        }
        int start = (int) (pos - 1);
        // With 5 bytes, getBytes(4, 10) gives start 3 and end min(5, 13) = 5, so bytes 4 and 5
        // come back.
        return Arrays.copyOfRange(bytes, start, Math.min(bytes.length, start + length));
    }

    public InputStream getBinaryStream() throws SQLException {
        return new ByteArrayInputStream(data());
    }

    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // Goes through getBytes, so the same position and length rules apply and the stream reads
        // a copy.
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    public long position(byte[] pattern, long start) throws SQLException {
        byte[] bytes = data();
        // A start below 1 searches from the first byte; the loop stops once the pattern no longer
        // fits in what remains.
        for (int i = (int) Math.max(0, start - 1); i + pattern.length <= bytes.length; i++) {
            int j = 0;
            while (j < pattern.length && bytes[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                // Turns the 0-based match index back into a 1-based position; -1 below means no
                // match.
                return i + 1;
            }
        }
        return -1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.setBytes");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.setBytes");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.setBinaryStream");
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.truncate");
    }

    public void free() {
        data = null;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares contents, not identity, so two freed blobs are equal because both arrays are
        // null.
        return obj instanceof BlobImpl && Arrays.equals(data, ((BlobImpl) obj).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
