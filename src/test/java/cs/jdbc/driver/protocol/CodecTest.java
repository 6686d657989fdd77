/*
 * Encodes messages with one connection's WireEncoder and decodes them with another's over a
 * loopback socket pair, then compares the values. connect() opens a fresh pair for each test and
 * starts a daemon thread that runs the reading End. Each decoded message or error goes into that
 * End's queue, and next() takes it from the queue. Each test runs twice, with the wire options off
 * and then on. options() must set the same options on both ends first, because the writer's
 * encoder and the reader's decoder each follow their own connection's settings.
 */
package cs.jdbc.driver.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cs.jdbc.driver.ClientLogger;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Round trips from WireEncoder to WireDecoder over a real socket pair, with the wire options off
 * (protocol 1.3 and the defaults) and on (protocol 2.3 and the options a 2.3 session agrees to).
 */
class CodecTest {

    /** One end of the socket pair; the reading end keeps the messages it decodes. */
    static class End extends ChannelConnection {
        /**
         * The reading thread adds to this queue and the test thread takes from it. The queue has
         * no bound, so decoding never blocks on it.
         */
        final BlockingQueue<Object[]> messages = new LinkedBlockingQueue<Object[]>();

        End(SocketChannel channel) {
            // There is no SSL engine, so the bytes go over the socket as they are. The logger is
            // at level off.
            super(null, channel, new ClientLogger("off", null, null), 5);
        }

        @Override
        public void commandParsed(String command, String sessionId, String requestId, String[] args,
                Object[] fields, Object[][] rows, long bytesRead) {
            // Index 0 holds "command sessionId requestId", index 1 the args, index 2 the fields
            // and index 3 the rows. The tests read m[0] to m[3] by this layout.
            messages.add(new Object[] {command + " " + sessionId + " " + requestId, args, fields, rows});
        }

        @Override
        public void commandError(String errorMsg) {
            // A decoding error goes into the same queue with its text at index 0. A test waiting
            // for a result then fails on its checks instead of waiting out the timeout.
            messages.add(new Object[] {errorMsg, null, null, null});
        }

        @Override
        public void registerForWrite() {
        }

        @Override
        public void unregisterForWrite() {
        }

        @Override
        public void channelConnect() {
        }

        @Override
        public void channelClosePending(Throwable cause) {
        }

        @Override
        public void channelCloseFinish() {
        }

        @Override
        protected ResourceBundle getResourceBundle() {
            return ResourceBundle.getBundle(JdbcMessageKeys.MESSAGES_BUNDLE);
        }

        Object[] next() throws InterruptedException {
            // poll gives null after five seconds, so a message that is never decoded fails the
            // test instead of hanging it.
            Object[] message = messages.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no message decoded");
            return message;
        }
    }

    private ServerSocketChannel listener;
    private End writer;
    private End reader;

    @BeforeEach
    void connect() throws IOException {
        // Port 0 lets the system pick a free port.
        listener = ServerSocketChannel.open().bind(new InetSocketAddress("localhost", 0));
        // The blocking connect completes once the listener's backlog takes it, so accept on the
        // next line returns at once.
        writer = new End(SocketChannel.open(listener.getLocalAddress()));
        reader = new End(listener.accept());
        Thread t = new Thread(() -> {
            // connectionInitialized runs before processInput, on the same thread that reads.
            reader.connectionInitialized();
            try {
                reader.processInput();
            } catch (IOException ex) {
                reader.registerForClose(ex);
            }
        });
        // The thread may still be blocked in a read when the test ends; as a daemon thread it does
        // not keep the JVM running.
        t.setDaemon(true);
        t.start();
    }

    @AfterEach
    void close() throws IOException {
        // The pair and the listener are closed after each test, so no test sees bytes left over
        // from another.
        writer.getSocket().close();
        reader.getSocket().close();
        listener.close();
    }

    /** The options of a session, set on both ends. */
    private void options(boolean on) {
        for (End end : new End[] {writer, reader}) {
            // The off pass uses protocol 1.3 and the on pass uses 2.3.
            end.setProtocolVersion(on ? "2.3" : "1.3");
            end.setEnableNanosecond(on);
            end.setUseBytesDecimal(on);
            end.setUseDecimalLong(on);
            // terminateUTF is the only option turned on in the off pass and off in the on pass.
            end.setTerminateUTF(!on);
            end.setZigzagString(on);
            end.setEnableRow2(on);
        }
    }

    /**
     * The 123456789 nanoseconds show whether the nanosecond option carried the part below a
     * millisecond.
     */
    private final Timestamp ts = Timestamp.valueOf("2024-02-29 23:59:58.123456789");

    /** The values that writeObject writes, and what the decoder gives for each. */
    private Object[][] objects(boolean on) {
        // Each pair holds a value to write and the value the decoder should give. A byte or short
        // comes back as an Integer, and a CursorId comes back as its id. Without nanoseconds the
        // timestamp keeps only its milliseconds: .123456789 becomes .123. The 9000 'ü' characters
        // take 18000 bytes in UTF-8, which is more than the encoder's buffer.
        return new Object[][] {
            {(byte) -7, -7},
            {(short) 300, 300},
            {123456789, 123456789},
            {-1234567890123L, -1234567890123L},
            {1.5f, 1.5f},
            {-2.25d, -2.25d},
            {true, true},
            {"text é €", "text é €"},
            {"", ""},
            {new CursorId("c1"), "c1"},
            {new BigDecimal("-12345.678"), new BigDecimal("-12345.678")},
            {Date.valueOf("2024-02-29"), Date.valueOf("2024-02-29")},
            {Time.valueOf("13:14:15"), Time.valueOf("13:14:15")},
            {ts, on ? ts : new Timestamp(ts.getTime())},
            {new byte[] {0, 1, -1}, new byte[] {0, 1, -1}},
            {new BlobImpl(new byte[] {5, 6}), new BlobImpl(new byte[] {5, 6})},
            {new ClobImpl("clob ü"), new ClobImpl("clob ü")},
            // more than the 16000 bytes of the encoder's buffer
            {"ü".repeat(9000), "ü".repeat(9000)},
            {new ClobImpl("ü".repeat(9000)), new ClobImpl("ü".repeat(9000))},
            {null, null},
        };
    }

    private static void assertValue(Object expected, Object actual, String what) {
        if (expected instanceof byte[]) {
            assertArrayEquals((byte[]) expected, (byte[]) actual, what);
        } else if (actual instanceof CursorId) {
            assertEquals(expected, ((CursorId) actual).getId(), what);
        } else {
            assertEquals(expected, actual, what);
        }
    }

    @Test
    void writeObjectRoundTrips() throws Exception {
        // The off pass runs before the on pass on the same socket pair, and options() resets both
        // ends before each pass.
        for (boolean on : new boolean[] {false, true}) {
            options(on);
            Object[][] cases = objects(on);
            WireEncoder e = writer.getEncoder();
            e.writeHeader("result", "7", "8");
            e.writeArg("a=1");
            // a decimal is the first field, right after the command line
            e.writeObject(new BigDecimal("0.5"));
            for (Object[] c : cases) {
                // Each value here goes through writeObject, which picks the type code from the
                // value's class.
                e.writeObject(c[0]);
            }
            e.writeChar('z');
            // After the fields comes writeRow. The decoder puts the fields into that row, so the
            // row has 1 + 20 + 3 = 24 values: the decimal, the 20 cases, 'z', "in a row" and -1.
            e.writeRow();
            e.writeString("in a row");
            e.writeInt(-1);
            // sendCommand sends what has been written since writeHeader as one message.
            e.sendCommand();
            Object[] m = reader.next();
            assertEquals("result 7 8", m[0]);
            assertArrayEquals(new String[] {"a=1"}, (String[]) m[1]);
            // the fields before the first row are read as that row's first values
            Object[] row = ((Object[][]) m[3])[0];
            assertEquals(new BigDecimal("0.5"), row[0], "options " + on);
            for (int i = 0; i < cases.length; i++) {
                assertValue(cases[i][1], row[i + 1], "options " + on + " value " + cases[i][0]);
            }
            // row[21] to row[23] must be 'z', "in a row" and -1, with 'z' compared as a Character.
            assertEquals(Arrays.asList('z', "in a row", -1), Arrays.asList(row).subList(cases.length + 1, row.length));
        }
    }

    @Test
    void firstAndRawFieldsRoundTrip() throws Exception {
        for (boolean on : new boolean[] {false, true}) {
            options(on);
            WireEncoder e = writer.getEncoder();
            // Writes that take a holder go into this 32-byte holder and not into the encoder's own
            // buffer. The 40000-byte array below needs far more room than that.
            ByteBufferHolder bbh = new ByteBufferHolder(writer, 32);
            e.writeHeader(bbh, "result", "3", "4");
            e.writeArg(bbh, "a=12");
            e.writeArg(bbh, "a=1");
            // a decimal too long for a long is the first field, right after the command line
            BigDecimal big = new BigDecimal("-9223372036854775808123.5");
            e.writeInternalBigDecimal(bbh, big);
            // The decoded args are a=12 and a=9, so replaceArg changes only the arg equal to "a=1"
            // and not "a=12", which starts with it. It can also run after a field has already been
            // written.
            e.replaceArg(bbh, "a=1", "a=9");
            // a date in UTF-16LE with a time part
            byte[] date = "2024-02-29 00:00:00".getBytes(StandardCharsets.UTF_16LE);
            // The type code comes first, then one length byte. Nineteen characters in UTF-16LE
            // give 38 bytes.
            e.writeRawBytes(bbh, new byte[] {TypeCodes.DATE_UTF16LE_SQL_SERVER, (byte) date.length}, 0, 2);
            e.writeRawBytes(bbh, date, 0, date.length);
            // an array of binary data larger than the decoder's buffer
            byte[] array = new byte[40000];
            // ByteBuffer is big-endian by default, so the six bytes are ARRAY, BINARY and the
            // length 40000 as four bytes, high byte first.
            e.writeRawBytes(bbh, ByteBuffer.allocate(6).put(TypeCodes.ARRAY).put(TypeCodes.BINARY).putInt(array.length).array(), 0, 6);
            e.writeRawBytes(bbh, array, 0, array.length);
            // The footer ends the message in the holder, and writeResponse then sends it under
            // session 3 and request 4.
            e.writeFooter(bbh);
            e.writeResponse(bbh, "3", "4");

            Object[] m = reader.next();
            assertEquals("result 3 4", m[0], "options " + on);
            assertArrayEquals(new String[] {"a=12", "a=9"}, (String[]) m[1]);
            Object[] fields = (Object[]) m[2];
            // Comparing through toString and compareTo accepts any decoded form and scale that has
            // the same numeric value.
            assertEquals(0, big.compareTo(new BigDecimal(fields[0].toString())), "options " + on);
            // The date with a 00:00:00 time part must decode to the plain date.
            assertEquals(Date.valueOf("2024-02-29"), fields[1]);
            assertEquals(array.length, ((byte[]) fields[2]).length);

            // a date as text is the first field
            e.setStringDateTimeTimestampEncoding(true);
            reader.setStringDateDecoding(true);
            // The same date is sent twice, once through the encoder's own buffer and once through
            // a holder, and both must decode to the same value.
            e.writeHeader("result", "5", "6");
            e.writeDate(Date.valueOf("2024-02-29"));
            e.sendCommand();
            assertEquals(Date.valueOf("2024-02-29"), ((Object[]) reader.next()[2])[0], "options " + on);
            ByteBufferHolder dates = new ByteBufferHolder(writer, 32);
            e.writeHeader(dates, "result", "7", "8");
            e.writeDate(dates, Date.valueOf("2024-02-29"));
            e.writeFooter(dates);
            e.writeResponse(dates, "7", "8");
            assertEquals(Date.valueOf("2024-02-29"), ((Object[]) reader.next()[2])[0], "options " + on);
        }
    }

    @Test
    void serverSideRepliesRoundTrip() throws Exception {
        for (boolean on : new boolean[] {false, true}) {
            options(on);
            // stripDuplicates is set on the writer only, and only in the on pass.
            writer.setStripDuplicates(on);
            WireEncoder e = writer.getEncoder();
            ByteBufferHolder bbh = new ByteBufferHolder(writer, 32); // small, so that it grows
            e.writeHeader(bbh, "result", "1", "2");
            e.writeArg(bbh, "columns=0");
            List<Object> expected = new ArrayList<Object>();
            e.writeRow(bbh);
            e.writeInt(bbh, 42, true);
            e.writeLong(bbh, 1L << 40, true);
            e.writeString(bbh, "same", true);
            e.writeDouble(bbh, 0.25, true);
            // The 300-byte binary is left out of expected and checked by its length at rows[0][4].
            e.writeBinary(bbh, new byte[300], true);
            expected.addAll(Arrays.asList(42, 1L << 40, "same", 0.25));
            Object[][] secondRows;
            // ROW2 rows are written only when enableRow2 is on.
            if (on) {
                // a ROW2 row reuses the types of the row above; a string equal to the one above is a duplicate
                e.writeRow2(bbh);
                // With false, no type code is written, and the decoder takes the types from the
                // row above: int, long, string, double and binary.
                e.writeInt(bbh, -3, false);
                e.writeLong(bbh, 5, false);
                // The duplicate decodes as "same", the string in the row above.
                e.writeDuplicateString(bbh);
                e.writeDouble(bbh, 1e10, false);
                e.writeBinary(bbh, new byte[] {9}, false);
                e.writeRow2(bbh);
                e.writeInt(bbh, 0, false);
                e.writeLong(bbh, 0, false);
                e.writeNullString(bbh, false);
                e.writeDouble(bbh, 0, false);
                e.writeBinary(bbh, new byte[0], false);
                // Only the first four values of each ROW2 row are compared; the binary values are
                // not.
                secondRows = new Object[][] {{-3, 5L, "same", 1e10}, {0, 0L, null, 0.0}};
            } else {
                // With the options off there are no ROW2 rows, so the reply has two rows, not
                // four.
                secondRows = new Object[0][];
            }
            e.writeRow(bbh);
            // 0 and 0.000 differ only in scale, and the compareTo check treats them as equal. The
            // fourth value is Long.MIN_VALUE with extra digits, so it does not fit in a long.
            BigDecimal[] decimals = {BigDecimal.ZERO, new BigDecimal("0.000"), new BigDecimal("12.30"),
                new BigDecimal("-9223372036854775808123.5"), new BigDecimal("7")};
            for (BigDecimal d : decimals) {
                e.writeInternalBigDecimal(bbh, d);
            }
            e.writeTimestamp(bbh, ts, -1);
            e.writeTime(bbh, Time.valueOf("01:02:03"));
            e.writeDate(bbh, Date.valueOf("1999-12-31"));
            e.writeBlob(bbh, new byte[] {1}, true);
            e.writeClob(bbh, "c", true);
            e.writeNull(bbh);
            // The checks below expect 13 interval codes in this range, one each at last[11] to
            // last[23].
            for (byte type = TypeCodes.INTERVAL_YEAR; type <= TypeCodes.INTERVAL_MINUTE_TO_SECOND; type++) {
                e.writeInterval(null, bbh, type, "1-2", true);
            }
            e.writeFooter(bbh);
            e.writeResponse(bbh, "1", "2");

            Object[] m = reader.next();
            Object[][] rows = (Object[][]) m[3];
            // This is 2 rows with the options off and 4 with them on.
            assertEquals(2 + secondRows.length, rows.length, "options " + on);
            assertEquals(expected, Arrays.asList(rows[0]).subList(0, 4));
            assertEquals(300, ((byte[]) rows[0][4]).length);
            for (int r = 0; r < secondRows.length; r++) {
                assertEquals(Arrays.asList(secondRows[r]), Arrays.asList(rows[r + 1]).subList(0, 4), "row2 " + r);
            }
            Object[] last = rows[rows.length - 1];
            for (int i = 0; i < decimals.length; i++) {
                assertEquals(0, decimals[i].compareTo(new BigDecimal(last[i].toString())), "decimal " + decimals[i] + " options " + on);
            }
            // Without nanoseconds, ...58.123456789 comes back as ...58.123: the whole seconds plus
            // 123 milliseconds.
            assertEquals(on ? ts : new Timestamp(ts.getTime() / 1000 * 1000 + 123), last[5]);
            assertEquals(Time.valueOf("01:02:03"), last[6]);
            assertEquals(Date.valueOf("1999-12-31"), last[7]);
            assertEquals(new BlobImpl(new byte[] {1}), last[8]);
            assertEquals(new ClobImpl("c"), last[9]);
            assertEquals(null, last[10]);
            for (int i = 0; i < 13; i++) {
                assertEquals(new IntervalImpl(TypeCodes.INTERVAL_YEAR + i, "1-2"), last[11 + i]);
            }
        }
    }
}
