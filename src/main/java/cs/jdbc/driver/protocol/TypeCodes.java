/*
 * Defines the one-byte codes used to encode and decode value types, plus a toString helper that
 * turns a code into a lower-case name. Only part of the codes have their own name; all the others
 * are reported as "unknown".
 */
package cs.jdbc.driver.protocol;

/**
 * TypeCodes A collection of byte constants used to encode / decode types
 */
public class TypeCodes
{
    /**
     * Codes are grouped by range: 1-9 for primitives, char and string, 10-14 for decimal variants,
     * 20-29 for date and time variants, 30-35 for null, array, binary, cursor and further
     * decimals, 40-42 for rows and large objects, 50 for end, 60-64 for unknown and zigzag
     * codings, 101-113 for intervals, and 114-115 for ROW2 and the nullable zigzag string. Every
     * value is below 128, so each fits a signed byte without wrapping.
     */
    public static final byte BYTE = 1;
    public static final byte SHORT = 2;
    public static final byte INT = 3;
    public static final byte LONG = 4;
    public static final byte FLOAT = 5;
    public static final byte DOUBLE = 6;
    public static final byte BOOLEAN = 7;
    public static final byte CHAR = 8;
    public static final byte STRING = 9;
    public static final byte BIG_DECIMAL = 10;
    public static final byte BIG_DECIMAL_LONG = 11;
    public static final byte BIG_DECIMAL_ORACLE = 12;
    public static final byte BIG_DECIMAL_SQL_SERVER_MONEY4 = 13;
    public static final byte BIG_DECIMAL_SQL_SERVER_MONEY8 = 14;
    /**
     * Shares the value 10 with BIG_DECIMAL, so a byte 10 matches either constant and toString
     * names it "bigdecimal".
     */
    public static final byte DECFLOAT = 10;
    public static final byte DATE = 20;
    public static final byte TIME = 21;
    public static final byte TIMESTAMP = 22;
    public static final byte TIMESTAMP_ORACLE = 23;
    public static final byte TIMESTAMP_SQL_SERVER = 24;
    public static final byte TIME_SQL_SERVER = 25;
    public static final byte DATE_SQL_SERVER = 26;
    public static final byte TIMESTAMP_UTF16LE_SQL_SERVER = 27;
    public static final byte TIME_UTF16LE_SQL_SERVER = 28;
    public static final byte DATE_UTF16LE_SQL_SERVER = 29;
    public static final byte NULL = 30;
    public static final byte ARRAY = 31;
    public static final byte BINARY = 32;
    public static final byte CURSOR_ID = 33;
    public static final byte NZ_DECIMAL = 34;
    public static final byte NZ_PG_DECIMAL = 35;
    public static final byte ROW = 40;
    public static final byte BLOB = 41;
    public static final byte CLOB = 42;
    public static final byte END = 50;
    public static final byte UNKNOWN = 60;
    public static final byte ZIGZAG_STRING = 61;
    public static final byte ZIGZAG_INT = 62;
    public static final byte ZIGZAG_SHORT = 63;
    public static final byte ZIGZAG_LONG = 64;
    public static final byte INTERVAL_YEAR = 101;
    public static final byte INTERVAL_MONTH = 102;
    public static final byte INTERVAL_DAY = 103;
    public static final byte INTERVAL_HOUR = 104;
    public static final byte INTERVAL_MINUTE = 105;
    public static final byte INTERVAL_SECOND = 106;
    public static final byte INTERVAL_YEAR_TO_MONTH = 107;
    public static final byte INTERVAL_DAY_TO_HOUR = 108;
    public static final byte INTERVAL_DAY_TO_MINUTE = 109;
    public static final byte INTERVAL_DAY_TO_SECOND = 110;
    public static final byte INTERVAL_HOUR_TO_MINUTE = 111;
    public static final byte INTERVAL_HOUR_TO_SECOND = 112;
    public static final byte INTERVAL_MINUTE_TO_SECOND = 113;
    public static final byte ROW2 = 114;
    public static final byte ZIGZAG_STRING_NULLABLE = 115;

    /**
     * Codes with no case of their own fall to the default and come back as "unknown". These are
     * 11-14, 23-29, 34, 35, 60-64 and 115, along with any byte not defined here. For example,
     * toString((byte) 61) returns "unknown" even though ZIGZAG_STRING is 61.
     */
    public static String toString(byte type)
    {
        String val;

        switch (type)
        {
            case BYTE:
                val = "byte";
                break;
            case SHORT:
                val = "short";
                break;
            case INT:
                val = "int";
                break;
            case LONG:
                val = "long";
                break;
            case FLOAT:
                val = "float";
                break;
            case DOUBLE:
                val = "double";
                break;
            case BOOLEAN:
                val = "boolean";
                break;
            case CHAR:
                val = "char";
                break;
            case STRING:
                val = "string";
                break;
            // Only one of BIG_DECIMAL and DECFLOAT can be a case label here, because both are 10
            // and a duplicate label would not compile.
            case BIG_DECIMAL:
                val = "bigdecimal";
                break;
            case DATE:
                val = "date";
                break;
            case TIME:
                val = "time";
                break;
            case TIMESTAMP:
                val = "timestamp";
                break;
            case NULL:
                val = "null";
                break;
            case ARRAY:
                val = "array";
                break;
            case BINARY:
                val = "binary";
                break;
            case CURSOR_ID:
                val = "cursorid";
                break;
            case ROW:
                val = "row";
                break;
            // ROW2 (114) is the only code above the interval range that gets a name of its own.
            case ROW2:
            	val = "row2";
            	break;
            case BLOB:
                val = "blob";
                break;
            case CLOB:
                val = "clob";
                break;
            case END:
                val = "end";
                break;
            case INTERVAL_YEAR:
                val = "interval_year";
                break;
            case INTERVAL_MONTH:
                val = "interval_month";
                break;
            case INTERVAL_DAY:
                val = "interval_day";
                break;
            case INTERVAL_HOUR:
                val = "interval_hour";
                break;
            case INTERVAL_MINUTE:
                val = "interval_minute";
                break;
            case INTERVAL_SECOND:
                val = "interval_second";
                break;
            case INTERVAL_YEAR_TO_MONTH:
                val = "interval_year_to_month";
                break;
            case INTERVAL_DAY_TO_HOUR:
                val = "interval_day_to_hour";
                break;
            case INTERVAL_DAY_TO_MINUTE:
                val = "interval_day_to_minute";
                break;
            case INTERVAL_DAY_TO_SECOND:
                val = "interval_day_to_second";
                break;
            case INTERVAL_HOUR_TO_MINUTE:
                val = "interval_hour_to_minute";
                break;
            case INTERVAL_HOUR_TO_SECOND:
                val = "interval_hour_to_second";
                break;
            case INTERVAL_MINUTE_TO_SECOND:
                val = "interval_minute_to_second";
                break;
            // UNKNOWN (60) has no case either; it lands here and gets the same "unknown" text as
            // an undefined byte.
            default:
                val = "unknown";
                break;
        }
        return val;
    }
}
