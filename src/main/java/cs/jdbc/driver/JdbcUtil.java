package cs.jdbc.driver;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers shared by the driver and its wire codec.
 */
public class JdbcUtil {

    public static final String LS = System.getProperty("line.separator");

    /** TABS[n] is n tab characters. */
    public static final String[] TABS = {"", "\t", "\t\t", "\t\t\t", "\t\t\t\t", "\t\t\t\t\t"};

    private static final BigInteger HUNDRED = BigInteger.valueOf(100);
    /**
     * At most nine digits, so parseInt always fits in an int.
     */
    private static final Pattern ERROR_CODE = Pattern.compile("\\[(\\d{1,9})");

    /**
     * The vendor code of an error: the code of a SQLException that has one, else the code that its
     * message carries.
     */
    public static int getErrorCode(Throwable t) {
        // A code of 0 counts as none and falls back to the message; a null message gives 0.
        if (t instanceof SQLException && ((SQLException) t).getErrorCode() != 0) {
            return ((SQLException) t).getErrorCode();
        }
        return getErrorCode(t.getMessage());
    }

    /**
     * The code that a message carries in brackets, as "[1900122]" at the end of the driver's messages
     * or "[42102-232]" in the database's: the digits after the last '[' that is followed by digits.
     * A message without one gives 0.
     */
    public static int getErrorCode(String message) {
        int code = 0;
        if (message != null) {
            Matcher m = ERROR_CODE.matcher(message);
            // Each match overwrites the one before, so the last bracketed code wins: "[42102-232]"
            // gives 42102.
            while (m.find()) {
                code = Integer.parseInt(m.group(1));
            }
        }
        return code;
    }

    /**
     * Decodes a number in Oracle's NUMBER format: an exponent byte, then base-100 digits. The top bit
     * of the first byte is set for positive numbers; a negative number has its bytes complemented and
     * may end with the byte 102. The single byte 0x80 is zero.
     */
    public static BigDecimal decodeOracleBigDecimal(byte[] bytes) {
        // Examples: 0xC1 0x02 is 1 (exponent 0, digit 1), 0xC2 0x02 is 100 (exponent 1, scale -2),
        // and 0x3E 0x64 0x66 is -1. An empty array is also zero.
        if (bytes.length == 0 || (bytes.length == 1 && (bytes[0] & 0xff) == 0x80)) {
            return BigDecimal.ZERO;
        }
        boolean positive = (bytes[0] & 0x80) != 0;
        int exponent = (positive ? (bytes[0] & 0x7f) : (~bytes[0] & 0x7f)) - 65;
        int len = bytes.length;
        // Dropped so that it is not read as a digit.
        if (!positive && (bytes[len - 1] & 0xff) == 102) {
            len--;
        }
        BigInteger unscaled = BigInteger.ZERO;
        for (int i = 1; i < len; i++) {
            int digit = positive ? (bytes[i] & 0xff) - 1 : 101 - (bytes[i] & 0xff);
            unscaled = unscaled.multiply(HUNDRED).add(BigInteger.valueOf(digit));
        }
        // the first digit counts 100^exponent, the last 100^(exponent - digits + 1)
        BigDecimal value = new BigDecimal(unscaled, 2 * (len - 2 - exponent));
        return positive ? value : value.negate();
    }

    public static String formatCurrentTime(String pattern) {
        // A new formatter is made on each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern).format(new Date());
    }
}
