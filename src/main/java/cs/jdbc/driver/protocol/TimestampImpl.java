package cs.jdbc.driver.protocol;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The timestamp the decoder gives when the enableCISTimestamp option is set.
 */
public class TimestampImpl extends Timestamp {

    private static final long serialVersionUID = 1L;

    public TimestampImpl(long time) {
        super(time);
    }

    /**
     * Builds the timestamp from its fields in the local time zone; the month counts from 0.
     */
    public static TimestampImpl valueOf(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        // GregorianCalendar uses the default time zone and lenient fields, so month 12 rolls over
        // to January of the next year. Nanos finer than a millisecond are always zero.
        Calendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return new TimestampImpl(cal.getTimeInMillis());
    }
}
