package cs.jdbc.driver.protocol;

/**
 * An interval value as the server sends it: its interval type code (INTERVAL_YEAR to
 * INTERVAL_MINUTE_TO_SECOND) and its text.
 */
public class IntervalImpl {

    private final int type;
    private final String value;

    public IntervalImpl(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return value;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntervalImpl)) {
            return false;
        }
        IntervalImpl other = (IntervalImpl) obj;
        // value must not be null: equals and hashCode both dereference it. The text is compared as
        // it is.
        return type == other.type && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return 31 * type + value.hashCode();
    }
}
