/*
 * Turns bytes read from a connection's socket channel into complete protocol messages and hands
 * each one to that connection through commandParsed. A message is a text command line ended by a
 * zero byte, then typed fields that may be grouped into rows, then an END type code. processInput
 * reads raw bytes into dbuf and, when an SSLEngine is present, unwraps them into sslUnwrapBuf
 * before passing them to processData. processData is a resumable state machine: command, ftype,
 * flen, largeFieldBuffer, fields and rows persist between calls, so a message split across reads
 * picks up where it stopped, and reads that run short are rolled back with mark/reset. The setters
 * switch encodings such as protocol version, string dates, byte-encoded decimals, string
 * terminators and ROW2 rows, and they apply only to fields decoded after the call. Static helpers
 * turn 32-bit parts of a 128-bit integer into a decimal string.
 */
package cs.jdbc.driver.protocol;

import cs.jdbc.driver.JdbcUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLSession;

/**
 * A protocol de-serializer to process data received from the server into data messages or results to be processed by the
 * {@link ChannelConnection}.  Each {@link ChannelConnection} has its own {@link WireDecoder} (1 to 1)
 *
 */
public class WireDecoder {
    
    /**
     * Validation runs once cmdbuf is longer than this, so a command name is never buffered past 31
     * characters before it is checked against commandSet.
     */
    private static final int MAX_COMMAND_LENGTH = 30;
    /**
     * Upper bound on the whole command line. Going past it raises a command error, closes the
     * connection and discards the partial message.
     */
    private static final int MAX_COMMAND_LINE_LENGTH = 1024;
    /**
     * First words accepted on a command line. Any other word makes readCommand report an error and
     * close the connection. Filled once in the static block below.
     */
    private static HashSet<String> commandSet;
    /**
     * Returned by readUTF for zero-length strings, so no new String is built for them.
     */
    private static String EMPTY_STRING = "";

	/**
	 * Created by initDateFormat only when string date decoding is switched on. Each parse holds
	 * the format's monitor because SimpleDateFormat keeps mutable parse state.
	 */
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat dateFormat;
	private SimpleDateFormat timeFormat;

    private ChannelConnection connection;
    private SocketChannel socket;
    private Logger logger;

    // Buffers and related fields
    private SafeByteBuffer dbuf;
    /**
     * Receives plaintext from SSLEngine.unwrap. It is twice the larger session buffer size, so
     * leftover bytes of a partly decoded field can stay at the front while the next record is
     * appended behind them.
     */
    private SafeByteBuffer sslUnwrapBuf;
    /**
     * Holds handshake bytes produced by wrap before they are written back to the connection.
     */
    private SafeByteBuffer sslWrapBuf;
    /**
     * Ninety percent of the larger SSL session buffer size. Under SSL, a field whose packed size
     * is larger than this is gathered in its own heap buffer instead of waiting in sslUnwrapBuf.
     */
    private int maxDataSize;

    /**
     * Non-null once the zero byte ending the command line has been read. From then on processData
     * decodes fields until END.
     */
    private String command;
    /**
     * Collects command characters across reads, because the line can arrive in pieces.
     */
    private StringBuilder cmdbuf;
    /**
     * Set at the first space, at the first zero byte, or once the name grows past
     * MAX_COMMAND_LENGTH, so commandSet is checked only once per message.
     */
    private boolean cmdValidated;

    /**
     * Completed rows, each an Object[] copied from fields. Null until the first ROW or ROW2 marker
     * of a message.
     */
    private ArrayList rows;
    /**
     * Fields of the row being read, or of the whole message when it has no rows.
     */
    private ArrayList fields;
    /**
     * True after a ROW or ROW2 marker. processData and readFieldType then move fields into rows at
     * each new row marker and at END.
     */
    private boolean readingRow;


    /**
     * Next index into row2ftypes while a ROW2 row is being decoded.
     */
    private int row2index = -1;
    /**
     * Type codes of the fields of the most recent plain row, recorded only when enableRow2 is on.
     * A ROW2 row reuses them instead of reading type bytes.
     */
    private List<Byte> row2ftypes = new ArrayList<>();
    /**
     * True while the current row started with a ROW2 marker.
     */
    private boolean isRow2 = false;
    
    /**
     * Type code of the field being decoded, where 0 means none is pending. After an ARRAY marker,
     * readField replaces it with the element type.
     */
    private byte ftype;
    /**
     * Length of the pending field: element count for arrays, byte count for strings and byte
     * fields. -1 means the length has not been read yet, and -3 or -4 mark a null or repeated
     * ZIGZAG_STRING_NULLABLE.
     */
    private int flen;
    /**
     * Heap buffer sized to one large field. It fills over several reads and is decoded once full.
     */
    private SafeByteBuffer largeFieldBuffer;
    /**
     * Raw byte count read from the socket since the last reset. It is passed to commandParsed with
     * the message.
     */
    private long bytesRead;
    /**
     * When true, DATE, TIME and TIMESTAMP arrive as length-prefixed text parsed with the formats
     * above, not as long values.
     */
    private boolean stringDateDecoding;
    /**
     * Set by setProtocolVersion, which also derives the two flags below from it.
     */
    private String protocolVersion; // received protocol from the server
    /**
     * When true, date and time longs are packed calendar fields rather than epoch milliseconds.
     */
    private boolean receiveByteEncodedDate;
    /**
     * When true, every date or time long is followed by an int holding the server's zone offset,
     * used to shift the value into the client zone.
     */
    private boolean receiveTimezoneOffset;
    /**
     * When true, date and time longs are taken as epoch milliseconds with no zone handling, ahead
     * of both flags above.
     */
    private boolean sameTimezone = false;
    private final boolean isDebugEnabled;
    private boolean enableNanosecond = false; // used to support receiving java.sql.Timestamp in nanoseconds
    /**
     * Switches BIG_DECIMAL from UTF text to a scale byte plus little-endian unscaled bytes, and
     * gives NZ_PG_DECIMAL a one-byte length.
     */
    private boolean enableBytesDecimal = false;
    /**
     * When true, timestamps are built as TimestampImpl instead of java.sql.Timestamp.
     */
    private boolean enableCISTimestamp = false;
    /**
     * When true, STRING-like fields carry one extra terminator byte after their data.
     * getPackedSize counts it and readUTF skips it.
     */
    private boolean terminateUTF = true;
    /**
     * Turns on recording and reuse of row field types for ROW2 rows.
     */
    private boolean enableRow2;
    /**
     * Only stored and returned here; no decoding path in this class reads it.
     */
    private boolean enableFlood;
    /**
     * One preallocated exception thrown by readArrayToLong and by BIG_DECIMAL_LONG decoding when
     * bytes run out. Callers catch it and reset to their mark to wait for more data.
     */
    private static final java.nio.BufferUnderflowException exception = new java.nio.BufferUnderflowException();

    static {
        // Builds the accepted command names once per class load. commandSet is only read
        // afterwards.
        HashSet<String> s = new HashSet<String>();
        // client to server
        s.add("handshake"); //$NON-NLS-1$
        s.add("init"); //$NON-NLS-1$
        s.add("close"); //$NON-NLS-1$
        s.add("exec"); //$NON-NLS-1$
        s.add("exec2"); //$NON-NLS-1$
        s.add("call"); //$NON-NLS-1$
        s.add("getmetadata"); //$NON-NLS-1$
        s.add("getrows"); //$NON-NLS-1$
        s.add("prepare"); //$NON-NLS-1$
        s.add("getparametermetadata"); //$NON-NLS-1$
        s.add("execplan"); //$NON-NLS-1$
        s.add("execplan2"); //$NON-NLS-1$
        s.add("closeplan"); //$NON-NLS-1$
        s.add("setcred"); //$NON-NLS-1$
        s.add("clrcreds"); //$NON-NLS-1$
        s.add("getlob"); //$NON-NLS-1$
        s.add("commit"); //$NON-NLS-1$
        s.add("rollback"); //$NON-NLS-1$
        s.add("cancel"); //$NON-NLS-1$
        s.add("cancelnoclose"); //$NON-NLS-1$
        s.add("ping"); //$NON-NLS-1$
        s.add("ping2"); //$NON-NLS-1$
        s.add("noop"); //$NON-NLS-1$
        // server to client
        s.add("result"); //$NON-NLS-1$
        s.add("error"); //$NON-NLS-1$
        s.add("userTokens"); //$NON-NLS-1$
        // cluster to cluster
        s.add("cluster.heartbeat"); //$NON-NLS-1$
        // cluster protocol
        s.add("cluster.init"); //$NON-NLS-1$
        s.add("cluster.error"); //$NON-NLS-1$
        s.add("cluster.reply"); //$NON-NLS-1$
        s.add("cluster.requestSync"); //$NON-NLS-1$
        s.add("cluster.requestJoin"); //$NON-NLS-1$
        s.add("cluster.requestLock"); //$NON-NLS-1$
        s.add("cluster.notifyChange"); //$NON-NLS-1$
        s.add("cluster.requestRemove"); //$NON-NLS-1$
        s.add("cluster.proposeTimekeeper"); //$NON-NLS-1$
        s.add("cluster.changeTimekeeper"); //$NON-NLS-1$
        s.add("cluster.notifyRemove"); //$NON-NLS-1$
        s.add("cluster.requestChange"); //$NON-NLS-1$
        s.add("cluster.replyWithInfo"); //$NON-NLS-1$
        s.add("cluster.forwardJoin"); //$NON-NLS-1$
        s.add("cluster.notifyStatsChange"); //$NON-NLS-1$
        s.add("cluster.notifyStatus"); //$NON-NLS-1$
        s.add("cluster.requestEvtHandler"); //$NON-NLS-1$
        s.add("cluster.requestClearCache"); //$NON-NLS-1$
        s.add("cluster.requestMerge"); //$NON-NLS-1$
        s.add("cluster.previewMerge"); //$NON-NLS-1$
        s.add("cluster.authenticate"); //$NON-NLS-1$
        s.add("cluster.requestStatus"); //$NON-NLS-1$
        s.add("cluster.requestCommit"); //$NON-NLS-1$
        s.add("cluster.rollback"); //$NON-NLS-1$
        s.add("cluster.commit"); //$NON-NLS-1$
        s.add("cluster.requestLockUpdate"); //$NON-NLS-1$
        s.add("cluster.notifyLockUpdate"); //$NON-NLS-1$
        // network clusters
        s.add("nc.GET_CLUSTER_ARBITER"); //$NON-NLS-1$
        s.add("nc.HANDSHAKE"); //$NON-NLS-1$
        s.add("nc.INTRODUCE_CONNECTED"); //$NON-NLS-1$
        s.add("nc.ACTIVATE"); //$NON-NLS-1$
        s.add("nc.INTRODUCE_ACTIVE"); //$NON-NLS-1$
        s.add("nc.INTRODUCE_ACTOR"); //$NON-NLS-1$
        s.add("nc.NOTIFY_ABOUT_CHANGE"); //$NON-NLS-1$
        s.add("nc.SYNCHRONIZE_FOR_ACTOR"); //$NON-NLS-1$
        s.add("nc.SYNCHRONIZE_FOR_ARBITER"); //$NON-NLS-1$
        s.add("nc.REMOTE_CALL"); //$NON-NLS-1$
        s.add("nc.REPLY"); //$NON-NLS-1$
        s.add("nc.REPLY_AND_WAIT"); //$NON-NLS-1$
        s.add("nc.ERROR"); //$NON-NLS-1$
        commandSet = s;
    }

    /**
     * Create WireDecoder tied to the {@link ChannelConnection}
     *
     * @param connection - {@link ChannelConnection}
     */
    public WireDecoder(ChannelConnection connection) {
        // The decoder takes the socket, logger and SSL engine from its connection and uses them
        // for every later buffer operation.
        this.connection = connection;
        this.socket = connection.getSocket();
        this.logger = connection.getLogger();
        // isDebugEnabled is read once here, so debug logging in the hot paths costs only a field
        // check. Changing the logger level later has no effect on those checks.
        if (logger != null)
            isDebugEnabled = logger.isDebugEnabled();
        else
            isDebugEnabled = false;
        // With SSL, all buffers are sized from the session so that one unwrap result or one
        // handshake record fits in them.
        if (connection.getSSLEngine() != null) {
            SSLSession sslSession = connection.getSSLEngine().getSession();
            // Example: an application buffer size of 16384 and a packet buffer size of 16709 give
            // maxPacketSize 16709 and maxDataSize (int) 15038.1, which is 15038.
            int maxPacketSize = Math.max(sslSession.getApplicationBufferSize(), sslSession.getPacketBufferSize());
            maxDataSize = (int) (maxPacketSize * 0.9); 
            dbuf = ByteBufferHolder.allocateDirect(socket, maxPacketSize, logger);
            sslWrapBuf = ByteBufferHolder.allocateDirect(socket, maxPacketSize, logger);
            // The unwrap target gets double room, so it can still take a new record after compact
            // leaves a partial field at its front.
            sslUnwrapBuf = ByteBufferHolder.allocateDirect(socket, 2 * maxPacketSize, logger);
        } else {
            // Without SSL, one 16000-byte buffer is used. Fields larger than its capacity go
            // through largeFieldBuffer.
            dbuf = ByteBufferHolder.allocateDirect(socket, 16000, logger);
        }
        cmdbuf = new StringBuilder();
        command = null;
        largeFieldBuffer = null;
        rows = null;
        fields = null;
        // Starts in the waiting-for-command state with empty message state.
        reset();
    }

    /**
     * Changes how BIG_DECIMAL and NZ_PG_DECIMAL lengths are read and how BIG_DECIMAL values are
     * decoded, in readField, getPackedSize and readArrayField.
     */
    public void setBytesDecimalCoding(boolean value) {
        this.enableBytesDecimal = value;
    }

    /**
     * The formats are created only on the first enable. Switching off later keeps them but stops
     * their use.
     */
    public void setStringDateDecoding(boolean b) {
        this.stringDateDecoding = b;
        if (this.stringDateDecoding && dateTimeFormat == null) {
            initDateFormat();
        }
    }

    /**
     * When true, strings received are followed by a terminating byte
     * @param b - boolean
     */
    public void setTerminateUTF(boolean b) {
        this.terminateUTF = b;
    }

    /**
     * When on, the type codes of each plain row are recorded so that a ROW2 row can reuse them.
     * processData clears the record at END.
     */
    public void setEnableRow2(boolean b) {
        this.enableRow2 = b;
    }

    /**
     * Only stored for isEnableFlood; no decoding path in this class reads it.
     */
    public void setEnableFlood(boolean b) {
        this.enableFlood = b;
    }
    
    public boolean isEnableFlood() {
        return this.enableFlood;
    }

    /**
     * Builds all three formats together, so once dateTimeFormat is non-null the other two exist as
     * well.
     */
    private synchronized void initDateFormat() {
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); //$NON-NLS-1$
        dateFormat = new SimpleDateFormat("yyyy-MM-dd"); //$NON-NLS-1$
        timeFormat = new SimpleDateFormat("HH:mm:ss.SSS"); //$NON-NLS-1$
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * The version must be non-null, since compareTo is called on it. Both comparisons are lexical
     * on strings.
     */
    public void setProtocolVersion(String version) {
        protocolVersion = version;
        // Only the exact string "1.1" turns on zone offsets. For example "1.0" and "1.3" leave
        // them off.
        receiveTimezoneOffset = (protocolVersion.compareTo("1.1") == 0);
        // Lexical comparison: "1.2" and "1.3" turn this on, while "1.1" and "1.10" do not, because
        // '1' sorts before '2' at the third character.
        receiveByteEncodedDate = (protocolVersion.compareTo("1.2") >= 0);
    }

    public void setSameTimezone(boolean same) {
        sameTimezone = same;
    }
    
    public void setEnableNanosecond(boolean request) {
        this.enableNanosecond = request;
    }
    
    public void setEnableCISTimestamp(boolean v) {
        enableCISTimestamp = v;
    }
    
    /**
     * Clears only per-message state. row2ftypes and isRow2 survive; processData clears them at END
     * when ROW2 is enabled.
     */
    private void reset() {
        command = null;
        cmdbuf.setLength(0);
        cmdValidated = false;

        rows = null;
        fields = null;
        readingRow = false;
        ftype = 0;
        flen = -1;
        largeFieldBuffer = null;
        bytesRead = 0L;
    }

    /**
     * Close
     */
    public void close() {
        // Frees the buffers taken from ByteBufferHolder. The decoder should not be used
        // afterwards.
        ByteBufferHolder.freeDirect(socket, dbuf);
        if (sslWrapBuf != null) {
            ByteBufferHolder.freeDirect(socket, sslWrapBuf);
        }
        if (sslUnwrapBuf != null) {
            ByteBufferHolder.freeDirect(socket, sslUnwrapBuf);
        }
    }

    /**
     * Process data to messages
     * 
     * @throws IOException
     */
    public void processInput() throws IOException {
        // When the connection is already closed, this returns without reading and only logs at
        // debug level.
        if (!connection.isConnected()) {
            if (isDebugEnabled)
                logger.debug("Connection is closed", new EOFException(connection.msg(1908512)));
            return;
        }
        // A null engine means a plain socket, and decoding then reads dbuf directly.
        final SSLEngine sslEngine = connection.getSSLEngine();
        int numbytes = 0;
        try {
            // Reads until the connection returns no bytes or reports end of stream. Every chunk is
            // decoded before the next read, so messages are handed on in arrival order.
            while (connection.isConnected() && (numbytes = connection.read(dbuf)) > 0) {
                bytesRead += numbytes;
                // Switches dbuf from filling to draining. The compact or clear at the end of this
                // loop switches it back.
                dbuf.flip(socket);
                if (sslEngine != null) { // SSL socket
                    // Keeps going while ciphertext remains or the handshake still needs a wrap, an
                    // unwrap or a delegated task, so renegotiation can progress without new reads.
                    while (dbuf.hasRemaining(socket)
                            || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP
                            || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP
                            || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                        // Unwraps when ciphertext is waiting, or when the engine asks for an
                        // unwrap even if dbuf is drained.
                        if (dbuf.hasRemaining(socket) || (sslEngine
                                .getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP)) {
                            final SSLEngineResult result;
                            synchronized (connection.getSSLUnwrapLock()) {

                                result = sslEngine.unwrap(dbuf.getInternalBuffer(socket),
                                        sslUnwrapBuf.getInternalBuffer(socket));

                                // release the threads waiting for unwrap
                                connection.getSSLUnwrapLock().notifyAll();
                            }

                            // An incomplete TLS record stays in dbuf. The compact below moves it
                            // to the front so the next read can complete it.
                            if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                                break;
                            } else if (result.getStatus() == SSLEngineResult.Status.OK
                                    || result.getStatus() == SSLEngineResult.Status.CLOSED) {
                                // Plaintext goes to processData. Unconsumed bytes of a partly read
                                // field are compacted to the front of sslUnwrapBuf so the next
                                // unwrap appends behind them.
                                if (result.bytesProduced() > 0) {
                                    sslUnwrapBuf.flip(socket);
                                    processData(sslUnwrapBuf);
                                    if (sslUnwrapBuf.hasRemaining(socket))
                                        sslUnwrapBuf.compact(socket);
                                    else
                                        sslUnwrapBuf.clear(socket);
                                }
                            } else {
                                // Any other status, such as BUFFER_OVERFLOW, closes the connection
                                // with the engine status in the message.
                                connection.registerForClose(new IOException(connection.msg(1908514,
                                        result.getStatus().toString(), toString())));
                                break;
                            }
                        }
                        // The handshake needs to send data: an empty application buffer is wrapped
                        // and the result is written straight to the connection.
                        if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                            synchronized (connection.getSSLWrapLock()) {
                                // Checked again under the wrap lock, because another thread
                                // holding the lock may already have produced the record.
                                if (sslEngine
                                .getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                                    // Cleared before each wrap, so only the new handshake record
                                    // is written.
                                    sslWrapBuf.clear(socket);
                                    SSLEngineResult result = sslEngine
                                            .wrap(new ByteBuffer[] {}, sslWrapBuf.getInternalBuffer(socket));
                                    if (result.getStatus() == SSLEngineResult.Status.OK
                                            || result.getStatus() == SSLEngineResult.Status.CLOSED) {
                                        if (result.bytesProduced() > 0) {
                                            sslWrapBuf.flip(socket);
                                            connection.write(sslWrapBuf, null, null);
                                        }
                                    } else {
                                        connection.registerForClose(new IOException(connection.msg(1908514,
                                                result.getStatus().toString(), toString())));
                                        break;
                                    }
                                }

                            }
                        }

                        // Delegated handshake tasks run on this thread while both locks are held,
                        // wrap lock first then unwrap lock, so neither direction uses the engine
                        // meanwhile.
                        if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                            synchronized (connection.getSSLWrapLock()) {
                                synchronized (connection.getSSLUnwrapLock()) {
                                    Runnable task = sslEngine.getDelegatedTask();
                                    if (task != null) {
                                        task.run();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Plain sockets decode straight from dbuf.
                    processData(dbuf);
                }
                // Bytes of an unfinished field stay in place. compact moves them to the front so
                // the next read appends after them.
                if (dbuf.hasRemaining(socket)) {
                    dbuf.compact(socket);
                } else {
                    dbuf.clear(socket);
                }
            }
            // A count of -1 means the peer closed the stream. The connection is registered for
            // close together with the last message it received.
            if (numbytes == -1) {
                // eof
                connection.registerForClose(new IOException(connection.msg(1908515, connection.getRemoteHostPort(),
                        connection.getLastReceivedMessage())));
            }
        } catch (Throwable ex) {
            // Any failure during reading or decoding, including bad type codes or arithmetic
            // overflow in size checks, is wrapped with its cause and registered for close instead
            // of being thrown.
            IOException ioex = new IOException(
                    connection.msg(1908517, connection.getHostAddr() + ":" + connection.getPort()));
            ioex.initCause(ex);
            connection.registerForClose(ioex);
        }
    }

    /**
     * Each pass of the loop decodes at most one field or one END. It returns as soon as the buffer
     * cannot finish the current step, and the instance fields keep the partial progress for the
     * next call.
     */
    private void processData(SafeByteBuffer bb) throws UTFDataFormatException, UnsupportedEncodingException {
        for (;;) {
            // Only the command line is read until its terminating zero byte arrives.
            if (command == null) {
                readCommand(bb);
            }
            // Still no full command line in this buffer, so more data is needed.
            if (command == null) {
                return;
            }
            // A field type is needed only when no field is in progress. A field whose length is
            // known but whose data is incomplete keeps its ftype.
            if (ftype == 0) {
                // In a ROW2 row the types come from the recorded list. Once the list is used up,
                // type bytes are read from the stream again.
                if (readingRow && isRow2 && row2index < row2ftypes.size()) {
                    // a ROW2 row reuses the field types of the previous row
                    ftype = row2ftypes.get(row2index++);
                } else {
                    readFieldType(bb);
                }
            }
            // readFieldType found no bytes, or only row markers.
            if (ftype == 0) { // no more data
                return;
            }
            // END completes the message. The open row is stored, the ROW2 state is dropped, and
            // processCommand hands everything on and resets. The loop then goes on with any next
            // message already in the buffer.
            if (ftype == TypeCodes.END) { // end of message
                logger.debug("< END"); //$NON-NLS-1$
                // The last row has no following row marker, so it is flushed here.
                if (readingRow) {
                    rows.add(fields.toArray());
                    fields = null;
                }
                if (enableRow2) {
                    row2ftypes.clear();
                    isRow2 = false;
                }
                processCommand();
                continue;
            }
            // Messages without rows still gather their fields here. processCommand passes them
            // only when fields is not null at END.
            if (fields == null) {
                fields = new ArrayList();
            }
            // Kept because readField replaces ftype with the element type after an ARRAY marker,
            // and readArrayData clears it. The recorded type must be the code as it appeared on
            // the wire.
            byte tempFtype = ftype;
            // A length already read means the field's data is arriving in pieces, so it is not
            // read again.
            if (flen == -1) {
                readField(bb);
            }
            // Primitive fields complete inside readField and leave ftype at 0 with flen at -1, so
            // they skip this return and the array step below.
            if (flen == -1 && ftype != 0) {
                // could not read the field length
                return;
            }
            if (flen != -1) {
                // may have enough data for the array data
                bb.mark(socket);
                // Marked so that a decode that runs out of bytes halfway can be rolled back and
                // retried in full later.
                try {
                    readArrayData(bb);
                } catch (BufferUnderflowException e) {
                    // not enough data to process the array field
                    bb.reset(socket);
                    return;
                }
            }
            // readArrayData leaves flen set while it waits for the whole field, or while
            // largeFieldBuffer is still filling.
            if (flen != -1) {
                // not enough data to process the array field.. wait for more data
                return;
            }
            // Only completed fields of plain rows are recorded. ROW2 rows read from the record
            // without changing it.
            if (readingRow && enableRow2 && !isRow2) {
                row2ftypes.add(tempFtype);
            }
        }
    }

    /**
     * Each byte is taken as one character, so the command line must be single-byte text. The zero
     * terminator is consumed but not stored.
     */
    private void readCommand(SafeByteBuffer bb) {
        while (bb.hasRemaining(socket)) {

            // Chars are taken one at a time because a line may end halfway through a buffer and
            // continue in the next one.
            char c = (char) bb.get(socket);
            if (!cmdValidated) { // validate once, at the first separator or after MAX_COMMAND_LENGTH chars
                // Example: for "result 12 34" followed by a zero byte, validation runs at the
                // first space with cmdbuf "result", which is in the set. A 40-character name is
                // checked once cmdbuf holds 31 characters, and that prefix fails.
                if (c == ' ' || c == 0 || cmdbuf.length() > MAX_COMMAND_LENGTH) {
                    cmdValidated = true;
                    // validate the command
                    if (!commandSet.contains(cmdbuf.toString())) { // intruder?

                        String errMsg = connection
                                .msg(1908504, "\"" + cmdbuf.toString() //$NON-NLS-1$ 
                                        + "\" from remote IP: " + connection.getRemoteHostPort() + " local IP: " //$NON-NLS-1$ //$NON-NLS-2$
                                        + connection.getLocalHostPort());

                        // The error is reported, the connection is registered for close, and
                        // partial state is dropped. The rest of the buffer is left unread.
                        connection.commandError(errMsg);
                        connection.registerForClose(new IOException(errMsg));
                        reset();
                        return;
                    }
                }
            }

            // Spaces and text are appended. Only the zero byte ends the line.
            if (c != 0) {
                cmdbuf.append(c);
                // Caps memory for a line that is valid but never ends.
                if (cmdbuf.length() > MAX_COMMAND_LINE_LENGTH) {
                    String errMsg = connection.msg(1908505, toString());
                    connection.commandError(errMsg);
                    connection.registerForClose(new IllegalStateException(errMsg));
                    reset();
                    return;
                }
                continue;
            }
            // The full line, such as "result 12 34", is parsed later by processCommand.
            command = cmdbuf.toString();
            if (isDebugEnabled) {
                logger.debug("< " + command); //$NON-NLS-1$
            }
            break;
        }
    }

    /**
     * Consumes any row markers and stops at the first real field type, or at the end of the buffer
     * with ftype 0.
     */
    private void readFieldType(SafeByteBuffer bb) {
        while (bb.hasRemaining(socket)) {
            // A field type is one byte. A value of 0 here would look like no type at all to
            // processData.
            ftype = bb.get(socket);
            // Starting a new row stores the previous one. toArray copies, so clearing fields
            // afterwards leaves the stored row intact.
            if (ftype == TypeCodes.ROW || ftype == TypeCodes.ROW2) { // row start, ROW2 reuses the previous row's field types
                if (readingRow) {
                    rows.add(fields.toArray());
                    fields.clear();
                }
                // A ROW2 row takes its first type from the record at once and skips reading a type
                // byte.
                isRow2 = (ftype == TypeCodes.ROW2);
                row2index = 0;
                readingRow = true;
                logger.debug("< ROW");//$NON-NLS-1$
                if (rows == null) {
                    rows = new ArrayList();
                }
                if (fields == null) {
                    fields = new ArrayList();
                }
                // A ROW2 marker is only meaningful after a plain row in the same message, because
                // it reads from the record that row left.
                if (isRow2) {
                    ftype = row2ftypes.get(row2index++);
                    return;
                } else {
                    // A plain row starts a new record. ftype goes back to 0 so the loop reads the
                    // real type of the first field.
                    row2ftypes.clear();
                    ftype = 0;
                    continue;
                }
            }
            return;
        }
    }

    /**
     * Reads a primitive value in full, or reads the length of a length-prefixed field and, when
     * needed, prepares largeFieldBuffer. If the buffer holds too few bytes it returns with the
     * state unchanged.
     */
    private void readField(SafeByteBuffer bb) {
        int size;
        Object field;
        // Primitives have no length prefix. Their minimum byte count comes from getPackedSize with
        // one element.
        if (isPrimitiveType(ftype)) {
            // For zigzag types this is only 1 byte, because the varint may be longer. The
            // underflow catch below handles the longer case.
            size = getPackedSize(ftype, 1);
            if (bb.remaining(socket) < size) {
                return;
            }
            field = null;
            // Marked so a value cut off by the end of the buffer can be re-read in full later.
            bb.mark(socket);
            try {
                field = readPrimitiveField(bb, ftype);
            } catch (BufferUnderflowException e) {
                // not enough data to process the primitive field
                bb.reset(socket);
                return;
            }
            // The value is done. Clearing ftype ends this field, and flen stays -1.
            fields.add(field);
            if (isDebugEnabled) {
                logger.debug("< field " + TypeCodes.toString(ftype) + ' ' + field); //$NON-NLS-1$
            }
            ftype = 0;
        } else if (ftype == TypeCodes.ARRAY) {
            // the actual type code follows, then its length
            if (bb.remaining(socket) < 5) {
                return;
            }
            // The 5 bytes checked above cover the element type plus the longest length prefix, a
            // 4-byte int. The element type replaces ARRAY in ftype.
            ftype = bb.get(socket);
            // These element types carry a one-byte length. All others carry a four-byte int
            // length.
            if ((ftype == TypeCodes.BIG_DECIMAL_ORACLE) || (ftype == TypeCodes.TIMESTAMP_ORACLE) || (ftype == TypeCodes.TIME_UTF16LE_SQL_SERVER) || (ftype == TypeCodes.DATE_UTF16LE_SQL_SERVER)
                    || (ftype == TypeCodes.TIMESTAMP_UTF16LE_SQL_SERVER) || (ftype == TypeCodes.BIG_DECIMAL)
                    || (ftype == TypeCodes.NZ_DECIMAL) || (ftype == TypeCodes.NZ_PG_DECIMAL && enableBytesDecimal)) {
                flen = bb.get(socket);
            } else {
                flen = bb.getInt(socket);
            }
            // Large fields get their own buffer now. Their data is copied in by readArrayData.
            allocateLargeField(bb);
        } else if ((ftype == TypeCodes.BIG_DECIMAL_ORACLE) || (ftype == TypeCodes.TIMESTAMP_ORACLE) || (ftype == TypeCodes.TIME_UTF16LE_SQL_SERVER) || (ftype == TypeCodes.DATE_UTF16LE_SQL_SERVER)
                || (ftype == TypeCodes.TIMESTAMP_UTF16LE_SQL_SERVER) || (ftype == TypeCodes.BIG_DECIMAL && enableBytesDecimal)
                || (ftype == TypeCodes.NZ_DECIMAL) || (ftype == TypeCodes.NZ_PG_DECIMAL && enableBytesDecimal)) {
            // the length is encoded using 1 byte
            if (!bb.hasRemaining(socket)) {
                return;
            }
            // The length is one signed byte, taken as is.
            flen = bb.get(socket);
            allocateLargeField(bb);
        } else {
            switch (ftype) {
                // The length is an unsigned varint with no zigzag step. Example: bytes 0xAC 0x02
                // give length 300.
                case TypeCodes.ZIGZAG_STRING:
                    bb.mark(socket);
                    try {
                        flen = (int) readArrayToLong(bb);
                    } catch (BufferUnderflowException e) {
                        // not enough data to process the primitive length
                        bb.reset(socket);
                        return;
                    }
                    break;
                case TypeCodes.ZIGZAG_STRING_NULLABLE:
                    bb.mark(socket);
                    try {
                        // Zigzag makes negative markers possible. Varint byte 0x05 decodes to -3,
                        // which means null, and 0x07 decodes to -4, which means the same value as
                        // the previous row.
                        flen = (int) zigzagToLong(readArrayToLong(bb));
                    } catch (BufferUnderflowException e) {
                        // not enough data to process the primitive length
                        bb.reset(socket);
                        return;
                    }
                    break;
                default:
                    // The default length prefix is a four-byte int, so fewer than 4 bytes means
                    // waiting for more.
                    if (bb.remaining(socket) < 4) {
                        return;
                    }
                    // Negative lengths other than the nullable-string markers are rejected by
                    // getPackedSize, which throws IllegalArgumentException.
                    flen = bb.getInt(socket);
                    break;
            }
            allocateLargeField(bb);
        }
    }

    /**
     * Example: on a plain socket, a terminated STRING of 20000 bytes packs to 20001, which exceeds
     * the 16000-byte capacity, so it is gathered in its own 20001-byte heap buffer.
     */
    private void allocateLargeField(SafeByteBuffer bb) {
        int bytelen = getPackedSize(ftype, flen);
        // Under SSL the threshold is maxDataSize, because sslUnwrapBuf must keep room for new
        // records while a field waits in it.
        if ((bytelen > bb.capacity(socket)) || (connection.getSSLEngine() != null && bytelen > maxDataSize)) {
            // create a byte buffer for large fields
            largeFieldBuffer = new SafeByteBuffer(socket, ByteBuffer.allocate(bytelen));
        }
    }

    /**
     * Builds one length-prefixed field. Small fields are decoded only when all their bytes are in
     * bb; large ones are copied into largeFieldBuffer bit by bit. The field is finished only when
     * ftype is cleared at the end.
     */
    private void readArrayData(SafeByteBuffer bb) throws UTFDataFormatException, UnsupportedEncodingException {
        int numbytes;
        Object field;
        if (largeFieldBuffer == null) {
            // Example: an INT array with flen 10 needs 40 bytes in bb before any of it is decoded.
            int bytelen = getPackedSize(ftype, flen);
            // Returning here keeps ftype and flen, so processData stops and retries after the next
            // read.
            if (bb.remaining(socket) < bytelen) {
                return;
            }

            field = readArrayField(bb, ftype, flen);
            fields.add(field);
            if (isDebugEnabled) {
                logger.debug("< field " + TypeCodes.toString(ftype) + (isPrimitiveType(ftype) ? "[]" : "") + ' ' //$NON-NLS-1$ //$NON-NLS-2$
                        + field);
            }
        } else {
            // Copies as much as both buffers allow. A field larger than one read fills over
            // several calls.
            numbytes = Math.min(largeFieldBuffer.remaining(socket), bb.remaining(socket));
            // Writes straight into the backing array at the current position, so the position is
            // moved by hand on the next line.
            bb.get(socket, largeFieldBuffer.array(socket), largeFieldBuffer.position(socket), numbytes);
            largeFieldBuffer.position(socket, largeFieldBuffer.position(socket) + numbytes);
            // The field is incomplete, so this returns without clearing ftype and flen.
            if (largeFieldBuffer.hasRemaining(socket)) {
                return;
            }
            // The full field is decoded from its own buffer, starting at offset 0.
            largeFieldBuffer.flip(socket);
            field = readArrayField(largeFieldBuffer, ftype, flen);
            fields.add(field);
            if (isDebugEnabled) {
                logger.debug("< largefield " + TypeCodes.toString(ftype) + (isPrimitiveType(ftype) ? "[]" : "") + ' ' //$NON-NLS-1$ //$NON-NLS-2$
                        + field);
            }
        }
        // Per-field state is cleared only after a field is stored, which tells processData the
        // field is complete.
        ftype = 0;
        flen = -1;
        largeFieldBuffer = null;
    }

    /**
     * The choice between TimestampImpl and java.sql.Timestamp follows enableCISTimestamp, so all
     * timestamp paths return the same class.
     */
    private Timestamp timestampFromTime(long time) {
        if (this.enableCISTimestamp) {
            return new TimestampImpl(time);
        }
        
        return new Timestamp(time);
    }

    /**
     * month is zero-based, as GregorianCalendar expects, and the fields are read in the JVM's
     * default zone.
     */
    private Timestamp timestampFromYear(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        if (this.enableCISTimestamp) {
            return TimestampImpl.valueOf(year, month, day, hour, minute, second, millisecond);
        }
        
        // The calendar constructor has no milliseconds argument, so they are set separately.
        Calendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return new Timestamp(cal.getTimeInMillis());
    }

    /*
     * Reads a timestamp sent with nanosecond precision: a long time value followed by an int with the nanos.
     */
    @SuppressWarnings("deprecation")
    private Timestamp readTimeValWithNanos(SafeByteBuffer dbuf) {
        // The nanos int follows the long directly, and the server zone offset, when present, comes
        // after it.
        long time = dbuf.getLong(socket);
        int nanos = dbuf.getInt(socket);
        Timestamp ts = null;
        // With the same zone the long is epoch milliseconds, and only the nanos are added.
        if (sameTimezone) {
            ts = timestampFromTime(time);
            ts.setNanos(nanos);
            return ts;
        }
        // Unpacks bit fields: year in bits 36–49, month 32–35, day 27–31, hour 22–26, minute
        // 16–21, second 10–15, milliseconds 0–9. Example: year 2000, month 1, day 2 at 00:00 gives
        // 2 February 2000, since month is zero-based.
        if (receiveByteEncodedDate) {
            int year = (int) ((time >> 36) & 0x3fff);
            int month = (int) ((time >> 32) & 0xf);
            int day = (int) ((time >> 27) & 0x1f);
            int hour = (int) ((time >> 22) & 0x1f);
            int minute = (int) ((time >> 16) & 0x3f);
            int second = (int) ((time >> 10) & 0x3f);
            int millisecond = (int) (time & 0x3ff);
            ts = timestampFromYear(year, month, day, hour, minute, second, millisecond);
            ts.setNanos(nanos);
            return ts;
        }
        if (receiveTimezoneOffset) {
            // Example: a server offset of 3600000 and a client offset of 0 move the time forward
            // one hour.
            int serverOffset = dbuf.getInt(socket);
            int clientOffset = TimeZone.getDefault().getOffset(time);
            time += serverOffset - clientOffset;
        }
        // setNanos replaces the milliseconds part too, so nanos carries the whole fraction of a
        // second.
        ts = timestampFromTime(time);
        ts.setNanos(nanos);
        return ts;
    }

    private Timestamp readTimestamp(SafeByteBuffer dbuf) {
        // Same three-way choice as readTimeValWithNanos, but with no nanos int on the wire.
        long time = dbuf.getLong(socket);
        if (sameTimezone) {
            return timestampFromTime(time);
        }
        if (receiveByteEncodedDate) {
            int year = (int) ((time >> 36) & 0x3fff);
            int month = (int) ((time >> 32) & 0xf);
            int day = (int) ((time >> 27) & 0x1f);
            int hour = (int) ((time >> 22) & 0x1f);
            int minute = (int) ((time >> 16) & 0x3f);
            int second = (int) ((time >> 10) & 0x3f);
            int millisecond = (int) (time & 0x3ff);
            return timestampFromYear(year, month, day, hour, minute, second, millisecond);
        }
        if (receiveTimezoneOffset) {
            int serverOffset = dbuf.getInt(socket);
            int clientOffset = TimeZone.getDefault().getOffset(time);
            time += serverOffset - clientOffset;
        }
        return timestampFromTime(time);
    }

    private long readTimeVal(SafeByteBuffer dbuf) {
        // Returns epoch milliseconds for DATE, TIME and array elements. Zone handling matches
        // readTimestamp.
        long time = dbuf.getLong(socket);
        if (sameTimezone) {
            // ignore time zone check.
            return time;
        }
        // The packed fields are read in the default zone, so the result is the local instant of
        // that calendar time.
        if (receiveByteEncodedDate) {
            int year = (int) ((time >> 36) & 0x3fff);
            int month = (int) ((time >> 32) & 0xf);
            int day = (int) ((time >> 27) & 0x1f);
            int hour = (int) ((time >> 22) & 0x1f);
            int minute = (int) ((time >> 16) & 0x3f);
            int second = (int) ((time >> 10) & 0x3f);
            int millisecond = (int) (time & 0x3ff);
            Calendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
            cal.set(Calendar.MILLISECOND, millisecond);
            time = cal.getTimeInMillis();
        } else if (receiveTimezoneOffset) {
            int serverOffset = dbuf.getInt(socket);
            int clientOffset = TimeZone.getDefault().getOffset(time);
            time += serverOffset - clientOffset;
        }
        return time;
    }

    /**
     * The varint is cut to 32 bits before zigzag decoding.
     */
    private int readZigZagInt(SafeByteBuffer dbuf) {
        return zigzagToInt((int) readArrayToLong(dbuf));
    }

    private long readZigZagLong(SafeByteBuffer dbuf) {
        return zigzagToLong(readArrayToLong(dbuf));
    }

    // reads a variable-length integer, 7 bits per byte, high bit set on all but the last byte
    private long readArrayToLong(SafeByteBuffer dbuf) {
        // Reads the backing array directly. The buffer position moves only after the last byte is
        // found, so an underflow leaves it unchanged.
        byte[] backing = dbuf.getInternalBuffer(socket).array();
        int position = dbuf.position(socket);
        int limit = dbuf.limit(socket);
        int shift = 0;
        long result = 0;
        while (true) {
            // Throws the shared exception when the varint runs past the limit. Callers reset to
            // their mark.
            if (position >= limit) throw exception;
            final byte b = backing[position++];
            // Seven data bits per byte, least significant group first. Example: 0xAC then 0x02
            // gives 0x2C plus 2 shifted left 7, which is 300.
            result |= (long)(b & 0x7F) << shift;
            // A clear high bit marks the last byte.
            if ((b & 0x80) != 0x80) break;
            shift += 7;
        }
        dbuf.position(socket, position);
        return result;
    }

    /**
     * Maps 0, 1, 2, 3, 4 to 0, -1, 1, -2, 2.
     */
    private int zigzagToInt(int n) {
        return (n >>> 1) ^ -(n & 1);
    }

    private long zigzagToLong(long n) {
        return (n >>> 1) ^ -(n & 1);
    }

    /**
     * Decodes one fixed-format value. It may throw BufferUnderflowException, which readField
     * catches to roll back. Unknown codes throw IllegalArgumentException.
     */
    private Object readPrimitiveField(SafeByteBuffer dbuf, int ftype) {
        Object field;
        switch (ftype) {
            case TypeCodes.BYTE:
                // BYTE and SHORT values are widened to Integer.
                field = Integer.valueOf(dbuf.get(socket));
                break;
            case TypeCodes.SHORT:
                field = Integer.valueOf(dbuf.getShort(socket));
                break;
            case TypeCodes.INT:
                field = Integer.valueOf(dbuf.getInt(socket));
                break;
            case TypeCodes.LONG:
                field = Long.valueOf(dbuf.getLong(socket));
                break;
            case TypeCodes.FLOAT:
                field = Float.valueOf(dbuf.getFloat(socket));
                break;
            case TypeCodes.DOUBLE:
                field = Double.valueOf(dbuf.getDouble(socket));
                break;
            case TypeCodes.BOOLEAN:
                field = dbuf.get(socket) != 0;
                break;
            case TypeCodes.CHAR:
                field = dbuf.getChar(socket);
                break;
            // A negative scale byte means the value is multiplied by a power of ten.
            case TypeCodes.BIG_DECIMAL_LONG: {
                // zigzag encoded unscaled value followed by the scale byte
                long lo = readZigZagLong(dbuf);
                // The scale byte must follow the varint. If it is missing, the shared underflow
                // rolls the whole value back.
                if (!dbuf.hasRemaining(socket)) {
                    throw exception;
                } else {
                    int scale = dbuf.get(socket);
                    // Example: lo 5 and scale byte -3 give 5 × 1000, which is 5000, returned with
                    // scale 0.
                    if (scale < 0 && lo != 0L) {
                        scale = Math.abs(scale);
                        // Ten to the 18th is the largest power of ten that fits a long. The
                        // overflow check compares a division with the original value.
                        if (scale < 19) {
                            long m = (long) Math.pow(10.0, scale);
                            long result = lo * m;
                            if (result / m == lo) {
                                return BigDecimal.valueOf(result);
                            }
                        }
                        // Products that overflow a long are recomputed exactly with BigInteger.
                        BigInteger bi = BigInteger.valueOf(lo);
                        BigInteger multiply;
                        if (scale == 1) {
                            multiply = BigInteger.TEN;
                        } else if (scale < 19) {
                            multiply = BigInteger.valueOf((long) Math.pow(10.0, scale));
                        } else {
                            multiply = BigInteger.TEN.pow(scale);
                        }
                        return new BigDecimal(bi.multiply(multiply));
                    }
                    // Example: lo 12345 and scale 2 give 123.45. Zero keeps its negative scale
                    // here, so the result is 0E+3.
                    field = BigDecimal.valueOf(lo, scale);
                }
                break;
            }
            case TypeCodes.BIG_DECIMAL_SQL_SERVER_MONEY4: {
                // Money values are unscaled integers with scale 4. Example: 12345 becomes 1.2345.
                field = new BigDecimal(BigInteger.valueOf(dbuf.getInt(socket)), 4);
                break;
            }
            case TypeCodes.BIG_DECIMAL_SQL_SERVER_MONEY8: {
                field = new BigDecimal(BigInteger.valueOf(dbuf.getLong(socket)), 4);
                break;
            }
            case TypeCodes.DATE:
                // The long goes through readTimeVal, so zone and packed-date handling also apply
                // to scalar dates and times.
                field = new java.sql.Date(readTimeVal(dbuf));
                break;
            case TypeCodes.TIME:
                field = new java.sql.Time(readTimeVal(dbuf));
                break;
            case TypeCodes.TIMESTAMP:
                // With nanosecond mode, a four-byte nanos int follows each timestamp long.
                if (enableNanosecond) {
                    field = readTimeValWithNanos(dbuf);
                } else {
                    field = readTimestamp(dbuf);
                }
                break;
            // day offset from 1900-01-01 followed by the time of day in 1/300 second units
            case TypeCodes.TIMESTAMP_SQL_SERVER: {
                // One is added because DAY_OF_YEAR starts at 1. Example: day 0 is 1 January 1900,
                // and day 365 becomes 366, which the lenient calendar rolls to 1 January 1901
                // because 1900 has 365 days.
                int date = dbuf.getInt(socket) + 1;
                // Ticks become milliseconds, rounded. Example: 300 ticks give (3000 + 1) / 3,
                // which is 1000 ms.
                int time = (dbuf.getInt(socket) * 10 + 1) / 3;
                Calendar c = Calendar.getInstance();
                // Lenient mode lets large day and millisecond values roll over into later days.
                c.setLenient(true);
                c.clear();
                c.set(Calendar.YEAR, 1900);
                c.set(Calendar.DAY_OF_YEAR, date);
                c.set(Calendar.MILLISECOND, time);
                field = new Timestamp(c.getTimeInMillis());
                break;
            }
            case TypeCodes.TIME_SQL_SERVER: {
                // The date int is still read, so the buffer stays aligned with the 8-byte packed
                // size.
                dbuf.getInt(socket); // date not used
                int time = (dbuf.getInt(socket) * 10 + 1) / 3;
                Calendar c = Calendar.getInstance();
                c.setLenient(true);
                c.clear();
                c.set(Calendar.YEAR, 1900);
                // The result is a time of day on 1 January 1900 in the default zone.
                c.set(Calendar.MILLISECOND, time);
                field = new Time(c.getTimeInMillis());
                break;
            }
            case TypeCodes.DATE_SQL_SERVER: {
                // The time int that follows is read and dropped to keep 8 bytes per value.
                int date = dbuf.getInt(socket) + 1;
                dbuf.getInt(socket); // time not used
                Calendar c = Calendar.getInstance();
                c.setLenient(true);
                c.clear();
                c.set(Calendar.YEAR, 1900);
                c.set(Calendar.DAY_OF_YEAR, date);
                field = new Date(c.getTimeInMillis());
                break;
            }
            // NULL occupies no bytes and stores a null field.
            case TypeCodes.NULL:
                field = null;
                break;
            // Both codes decode through the same 32-bit zigzag path, so ZIGZAG_SHORT also yields
            // an Integer.
            case TypeCodes.ZIGZAG_INT:
            case TypeCodes.ZIGZAG_SHORT:
                field = readZigZagInt(dbuf);
                break;
            case TypeCodes.ZIGZAG_LONG:
                field = readZigZagLong(dbuf);
                break;
            default:
                // Unknown codes end decoding. processInput turns this into a close of the
                // connection.
                throw new IllegalArgumentException(connection.msg(1908506,
                        "WireDecoder.readPrimitiveField", Integer.toString(ftype), toString())); //$NON-NLS-1$ 
        }
        return field;
    }

    /**
     * flen is the element count for primitive and date arrays and the byte count for text and byte
     * fields. bytebuf holds at least getPackedSize bytes when this is called.
     */
    @SuppressWarnings("deprecation")
    private Object readArrayField(SafeByteBuffer bytebuf, int ftype, int flen)
            throws UTFDataFormatException, UnsupportedEncodingException {
        Object field;
            
        switch (ftype) {
            // BYTE arrays and BINARY both give byte[]. The two codes differ only in what callers
            // expect.
            case TypeCodes.BYTE:
                byte[] byteArr = new byte[flen];
                bytebuf.get(socket, byteArr);
                field = byteArr;
                break;
            case TypeCodes.SHORT:
                short[] shortArr = new short[flen];
                for (int i = 0; i < flen; i++) {
                    shortArr[i] = bytebuf.getShort(socket);
                }
                field = shortArr;
                break;
            case TypeCodes.INT:
                int[] intArr = new int[flen];
                for (int i = 0; i < flen; i++) {
                    intArr[i] = bytebuf.getInt(socket);
                }
                field = intArr;
                break;
            case TypeCodes.LONG:
                long[] longArr = new long[flen];
                for (int i = 0; i < flen; i++) {
                    longArr[i] = bytebuf.getLong(socket);
                }
                field = longArr;
                break;
            case TypeCodes.FLOAT:
                float[] floatArr = new float[flen];
                for (int i = 0; i < flen; i++) {
                    floatArr[i] = bytebuf.getFloat(socket);
                }
                field = floatArr;
                break;
            case TypeCodes.DOUBLE:
                double[] doubleArr = new double[flen];
                for (int i = 0; i < flen; i++) {
                    doubleArr[i] = bytebuf.getDouble(socket);
                }
                field = doubleArr;
                break;
            case TypeCodes.BOOLEAN:
                boolean[] booleanArr = new boolean[flen];
                for (int i = 0; i < flen; i++) {
                    booleanArr[i] = (bytebuf.get(socket) != 0);
                }
                field = booleanArr;
                break;
            case TypeCodes.CHAR:
                char[] charArr = new char[flen];
                for (int i = 0; i < flen; i++) {
                    charArr[i] = bytebuf.getChar(socket);
                }
                field = charArr;
                break;
            // Both string codes carry modified-UTF-8-style bytes, and the terminator byte depends
            // on terminateUTF.
            case TypeCodes.STRING: // fall through
            case TypeCodes.ZIGZAG_STRING:
                field = readUTF(socket, flen, bytebuf, terminateUTF);
                break;
            // Two encodings: a binary scale and unscaled value when byte decimals are on, and
            // otherwise decimal text parsed by the BigDecimal constructor.
            case TypeCodes.BIG_DECIMAL:
                if (enableBytesDecimal) {
                    field = readBigDecimal(socket, bytebuf, flen);
                } else {
                    field = new BigDecimal(readUTF(socket, flen, bytebuf, terminateUTF));
                }
                break;
            case TypeCodes.BIG_DECIMAL_ORACLE:
                // One scale byte comes first, and the remaining flen - 1 bytes hold the number.
                // The decoded value is rescaled with HALF_UP rounding to that scale.
                int scale = bytebuf.get(socket);
                byte[] bytes = new byte[flen - 1];
                bytebuf.get(socket, bytes);
                BigDecimal bd = JdbcUtil.decodeOracleBigDecimal(bytes);
                if (bd.scale() < scale) {
                    bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
                } else if (bd.scale() > scale) {
                    bd = bd.setScale(scale, BigDecimal.ROUND_HALF_UP);
                }
                field = bd;
                break;
            case TypeCodes.DATE:
                // Text dates return null when the format cannot parse them.
                if (stringDateDecoding) {
                    String s = readUTF(socket, flen, bytebuf, terminateUTF);
                    java.util.Date date;
                    synchronized (dateFormat) {
                        date = dateFormat.parse(s, new ParsePosition(0));
                    }
                    field = (date != null) ? new Date(date.getTime()) : null;
                } else {
                    // Without string dates, the field is an array of flen values even when it
                    // holds a single date.
                    Date[] dateArr = new Date[flen];
                    for (int i = 0; i < flen; i++) {
                        dateArr[i] = new Date(readTimeVal(bytebuf));
                    }
                    field = dateArr;
                }
                break;
            case TypeCodes.TIME:
                if (stringDateDecoding) {
                    String s = readUTF(socket, flen, bytebuf, terminateUTF);
                    java.util.Date date;
                    synchronized (timeFormat) {
                        date = timeFormat.parse(s, new ParsePosition(0));
                    }
                    field = (date != null) ? new Time(date.getTime()) : null;
                } else {
                    Time[] timeArr = new Time[flen];
                    for (int i = 0; i < flen; i++) {
                        timeArr[i] = new Time(readTimeVal(bytebuf));
                    }
                    field = timeArr;
                }
                break;
            case TypeCodes.TIMESTAMP:
                if (stringDateDecoding) {
                    String s = readUTF(socket, flen, bytebuf, terminateUTF);
                    // nanos stays -1 unless a fraction longer than milliseconds is found.
                    int nanos = -1;
                    if (s != null) {
                        int nanoIndex = s.indexOf('.');
                        if (nanoIndex > 0) {
                            // Only fractions longer than three digits are cut out. Example:
                            // "2020-01-02 03:04:05.123456" becomes "...05.000", and nanos becomes
                            // 123456 × 1000, which is 123456000.
                            if (s.length() > (nanoIndex + 4)) {
                                String nanoStr = s.substring(nanoIndex + 1);
                                s = s.substring(0, nanoIndex + 1) + "000"; //$NON-NLS-1$
                                nanos = Integer.parseInt(nanoStr);
                                int n = 9 - nanoStr.length();
                                if (n > 0) {
                                    for (int i = 0; i < n; i++) {
                                        nanos *= 10;
                                    }
                                }
                            }
                        }
                    }
                    java.util.Date date;
                    synchronized (dateTimeFormat) {
                        date = dateTimeFormat.parse(s, new ParsePosition(0));
                    }
                    // setNanos then replaces the whole fraction, including the zeroed
                    // milliseconds.
                    field = (date != null) ? timestampFromTime(date.getTime()) : null;
                    if (field != null && nanos != -1) {
                        ((Timestamp) field).setNanos(nanos);
                    }
                } else {
                    Timestamp[] timestampArr = new Timestamp[flen];
                    // In nanosecond mode, each element reads its own nanos int.
                    if (enableNanosecond) {
                        for (int i = 0; i < flen; i++) {
                            timestampArr[i] = readTimeValWithNanos(bytebuf);
                        }
                    } else {
                        for (int i = 0; i < flen; i++) {
                            timestampArr[i] = readTimestamp(bytebuf);
                        }
                    }
                    field = timestampArr;
                }
                break;
            case TypeCodes.TIMESTAMP_ORACLE:
                // Reads fixed offsets from the backing array, then moves the position past all
                // flen bytes at the end.
                byte[] timestampBytes = bytebuf.array(socket);
                int position = bytebuf.position(socket);

                // Bytes 7–10, most significant first, hold nanoseconds when the field has at least
                // 11 bytes. Shorter fields have none.
                int nano = (flen < 11) ? 0 : (0 + ((timestampBytes[position + 10] & 0xff) << 0) + ((timestampBytes[position + 9]
                        & 0xff) << 8) + ((timestampBytes[position + 8] & 0xff) << 16) + ((timestampBytes[position + 7]) << 24));

                // year comes in two bytes: century + 100 and year of century + 100
                int year = ((timestampBytes[position] & 0xff) - 100) * 100 + ((timestampBytes[position + 1] & 0xff) - 100);
                // Month, hour, minute and second bytes are stored plus one. Example: year bytes
                // 120 and 124 give (20 × 100) + 24, which is 2024, and a month byte of 1 gives
                // January.
                if (enableCISTimestamp) {
                    TimestampImpl impl = TimestampImpl.valueOf(year, (timestampBytes[position + 2] & 0xff) - 1,
                            timestampBytes[position + 3] & 0xff, (timestampBytes[position + 4] & 0xff) - 1,
                            (timestampBytes[position + 5] & 0xff) - 1, (timestampBytes[position + 6] & 0xff) - 1, nano / 1000000);
                    impl.setNanos(nano);
                    field = impl;
                } else if (flen == 13) {
                    // with time zone hour and minute offsets in the last two bytes
                    Calendar calendar = Calendar.getInstance();

                    // Calendar.getInstance starts from the current time in the default zone. Every
                    // field from year to milliseconds is overwritten, so only the zone is kept.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, timestampBytes[position + 2] - 1);
                    calendar.set(Calendar.DAY_OF_MONTH, timestampBytes[position + 3]);
                    // timestampBytes[4] is the hour of day + 1
                    calendar.set(Calendar.HOUR_OF_DAY, timestampBytes[position + 4] - 1);

                    calendar.set(Calendar.MINUTE, timestampBytes[position + 5] - 1);
                    calendar.set(Calendar.SECOND, timestampBytes[position + 6] - 1);
                    calendar.set(Calendar.MILLISECOND, 0);

                    // Byte 11 is the hour offset plus 20, and byte 12 is the minute offset plus
                    // 60. Example: 22 and 60 add two hours.
                    calendar.add(Calendar.HOUR, timestampBytes[position + 11] - 20);
                    calendar.add(Calendar.MINUTE, timestampBytes[position + 12] - 60);

                    Timestamp timestamp = new Timestamp(calendar.getTime().getTime());
                    timestamp.setNanos(nano);
                    field = timestamp;
                } else {
                    // The deprecated constructor takes years since 1900 and builds the value in
                    // the default zone.
                    field = new Timestamp(year - 1900, (timestampBytes[position + 2] & 0xff) - 1, timestampBytes[position + 3] & 0xff,
                            (timestampBytes[position + 4] & 0xff) - 1, (timestampBytes[position + 5] & 0xff) - 1,
                            (timestampBytes[position + 6] & 0xff) - 1, nano);
                }
                // Positions are never advanced by the reads above, so this consumes exactly flen
                // bytes.
                bytebuf.position(socket, position + flen);

                break;
            case TypeCodes.TIMESTAMP_UTF16LE_SQL_SERVER:
                // little-endian UTF-16 text
                char[] chars = new char[flen / 2];
                // Two bytes per char, low byte first. Each loop pass moves j by two.
                bytes = new byte[flen];
                bytebuf.get(socket, bytes);
                int i = 0;
                for (int j = 0; j < flen; j++) {
                    chars[i++] = (char) (bytes[j++] | ((bytes[j] & 0xFF) << 8));
                }
                // valueOf needs the yyyy-mm-dd hh:mm:ss[.f] form, and it throws
                // IllegalArgumentException otherwise.
                field = Timestamp.valueOf(new String(chars));
                break;
            case TypeCodes.TIME_UTF16LE_SQL_SERVER:
                chars = new char[flen / 2];
                bytes = new byte[flen];
                bytebuf.get(socket, bytes);

                String text= null;
                int index = -1;
                i = 0;

                // index ends just after the last space, so the text keeps only the part after it.
                for (int j = 0; j < flen; j++) {
                    chars[i++] = (char) (bytes[j++] | ((bytes[j] & 0xFF) << 8));
                 
                    if (' ' == chars[i - 1]) {
                        index=i;
                    } 
                }
                
                // Example: "1900-01-01 12:30:00" becomes "12:30:00", and with no space the whole
                // text is used.
                text = (index==-1) ? new String(chars):new String(chars,index,chars.length-index);
                // The time is read as a local time on 1 January 1970 before becoming a Time.
                field = new Time(Timestamp.valueOf("1970-01-01 " + text.trim()).getTime());
                break;
            case TypeCodes.DATE_UTF16LE_SQL_SERVER:
                chars = new char[flen / 2];
                bytes = new byte[flen];
                bytebuf.get(socket, bytes);

                text = null;
                i = 0;

                // The loop stops at the first space and keeps the date part before it. Example:
                // "2024-03-05 00:00:00" becomes "2024-03-05".
                for (int j = 0; j < flen; j++) {
                    chars[i++] = (char) (bytes[j++] | ((bytes[j] & 0xFF) << 8));

                    if (' ' == chars[i - 1]) {
                        text = new String(chars, 0, i - 1);
                        break;
                    } 
                }
                if(text == null){
                    text = new String(chars);
                }
                // Date.valueOf needs the yyyy-[m]m-[d]d form.
                field = Date.valueOf(text);
                break;

            case TypeCodes.BINARY:
                byte[] binaryArr = new byte[flen];
                bytebuf.get(socket, binaryArr);
                field = binaryArr;
                break;
            case TypeCodes.CURSOR_ID:
                field = new CursorId(readUTF(socket, flen, bytebuf, terminateUTF));
                break;
            case TypeCodes.NZ_DECIMAL: {
                // precision, scale and part count precede the numeric data
                int prec = bytebuf.get(socket);
                // Three header bytes come first: precision, scale and the count of 32-bit parts.
                // The remaining flen - 3 bytes are passed to decodeNumeric.
                int numericScale = bytebuf.get(socket);
                int partCount = bytebuf.get(socket);

                byte[] bytes2BigNum = new byte[flen - 3];
                bytebuf.get(socket, bytes2BigNum);
                // decodeNumeric returns a decimal String, or null on overflow, so this field is a
                // String rather than a BigDecimal.
                field = decodeNumeric(bytes2BigNum, prec, numericScale, partCount, 0);
                break;
            }
            case TypeCodes.NZ_PG_DECIMAL: {
                byte[] decimalBytes = new byte[flen];
                bytebuf.get(socket, decimalBytes);
                // The bytes are decimal text decoded with the platform default charset.
                field = new BigDecimal(new String(decimalBytes));
                break;
            }
            case TypeCodes.BLOB: {
                byte[] blobArr = new byte[flen];
                bytebuf.get(socket, blobArr);
                // BLOB data is copied into a new array and wrapped, so the decode buffer can be
                // reused.
                field = new BlobImpl(blobArr);
            }
                break;
            case TypeCodes.CLOB:
                // CLOB text is decoded like a string and then wrapped.
                field = new ClobImpl(readUTF(socket, flen, bytebuf, terminateUTF));
                break;
            case TypeCodes.INTERVAL_YEAR:
            case TypeCodes.INTERVAL_MONTH:
            case TypeCodes.INTERVAL_DAY:
            case TypeCodes.INTERVAL_HOUR:
            case TypeCodes.INTERVAL_MINUTE:
            case TypeCodes.INTERVAL_SECOND:
            case TypeCodes.INTERVAL_YEAR_TO_MONTH:
            case TypeCodes.INTERVAL_DAY_TO_HOUR:
            case TypeCodes.INTERVAL_DAY_TO_MINUTE:
            case TypeCodes.INTERVAL_DAY_TO_SECOND:
            case TypeCodes.INTERVAL_HOUR_TO_MINUTE:
            case TypeCodes.INTERVAL_HOUR_TO_SECOND:
            case TypeCodes.INTERVAL_MINUTE_TO_SECOND:
                // All interval codes share one shape: their text plus the type code, kept for
                // IntervalImpl.
                field = new IntervalImpl(ftype, readUTF(socket, flen, bytebuf, terminateUTF));
                break;

            case TypeCodes.ZIGZAG_STRING_NULLABLE: {

                // The markers read by readField produce no data bytes, since getPackedSize returns
                // 0 for them.
                if (flen == -3) { // this value is null
                    field = null;

                } else if (flen == -4) { // same value as in the previous row
                    // Reuses the value at this column in the last completed row. fields.size() is
                    // the index of the column being read, so a row must already exist in this
                    // message.
                    Object[] arr = (Object[]) this.rows.get(rows.size() - 1);
                    field = (String) arr[fields.size()];
                } else {
                    // This type never carries a terminator byte, whatever terminateUTF says.
                    field = readUTF(socket, flen, bytebuf, false);
                }

            }
                break;
            // Codes not listed here throw, and the throw closes the connection through
            // processInput.
            default:
                throw new IllegalArgumentException(connection.msg(1908506,
                        "WireDecoder.readArrayField", Integer.toString(ftype), toString())); //$NON-NLS-1$ 
        }
        return field;
    }

    /**
     * Splits the command line into a response name, session id, request id and extra arguments,
     * and passes them with the decoded data. The finally block resets the state for the next
     * message even when parsing fails.
     */
    private void processCommand() {
        logger.debug("====");//$NON-NLS-1$
        // Commands other than result and getrows are logged at info level with the connection id.
        if (logger.isInfoEnabled() && !command.startsWith("result") && !command.startsWith("getrows")) { //$NON-NLS-1$ //$NON-NLS-2$
            logger.info(connection.getConnectionId() + " COMMAND " + command); //$NON-NLS-1$
        }
        StringTokenizer st = new StringTokenizer(command, " "); //$NON-NLS-1$
        try {
            // A line with fewer than three words makes nextToken throw NoSuchElementException,
            // which is handled below.
            String responseName = st.nextToken();
            String sessionId = st.nextToken();
            String requestId = st.nextToken();
            // Example: "result 12 34 a b" gives name "result", session "12", request "34" and args
            // ["a", "b"].
            String[] args = stringArray(st);

            // In row mode, END sets fields to null, so only row-less messages pass fields. Rows
            // become an Object[][] with one Object[] per row.
            connection.commandParsed(responseName, sessionId, requestId, args,
                    fields != null ? fields.toArray() : null,
                    rows != null ? (Object[][]) rows.toArray(new Object[rows.size()][]) : null, bytesRead);

        } catch (NoSuchElementException ex) {
            // A malformed line is reported and closes the connection.
            String errMsg = connection.msg(1908518, command, toString());
            logger.debug(errMsg);
            connection.commandError(errMsg);
            connection.registerForClose(new IOException(errMsg));
        } finally {
            // bytesRead has already been passed, so resetting it here starts counting for the next
            // message.
            reset();
        }
    }

    /**
     * True means a fixed-size value with no length prefix, read by readPrimitiveField. False means
     * a length comes first. Unknown codes throw.
     */
    private boolean isPrimitiveType(byte ftype) {
        boolean isPrimitive;
        switch (ftype) {
            case TypeCodes.BYTE:
            case TypeCodes.SHORT:
            case TypeCodes.INT:
            case TypeCodes.LONG:
            case TypeCodes.FLOAT:
            case TypeCodes.DOUBLE:
            case TypeCodes.BOOLEAN:
            case TypeCodes.CHAR:
            case TypeCodes.BIG_DECIMAL_LONG:
            case TypeCodes.BIG_DECIMAL_SQL_SERVER_MONEY4:
            case TypeCodes.BIG_DECIMAL_SQL_SERVER_MONEY8:
            case TypeCodes.TIMESTAMP_SQL_SERVER:
            case TypeCodes.TIME_SQL_SERVER:
            case TypeCodes.DATE_SQL_SERVER:
            case TypeCodes.NULL:
            case TypeCodes.ZIGZAG_INT:
            case TypeCodes.ZIGZAG_SHORT:
            case TypeCodes.ZIGZAG_LONG:
                isPrimitive = true;
                break;
            case TypeCodes.STRING:
            case TypeCodes.BIG_DECIMAL:
            case TypeCodes.BIG_DECIMAL_ORACLE:
            case TypeCodes.TIMESTAMP_ORACLE:
            case TypeCodes.TIMESTAMP_UTF16LE_SQL_SERVER:
            case TypeCodes.TIME_UTF16LE_SQL_SERVER:
            case TypeCodes.DATE_UTF16LE_SQL_SERVER:
            case TypeCodes.ARRAY:
            case TypeCodes.BINARY:
            case TypeCodes.CURSOR_ID:
            case TypeCodes.NZ_DECIMAL:
            case TypeCodes.NZ_PG_DECIMAL:
            case TypeCodes.BLOB:
            case TypeCodes.CLOB:
            case TypeCodes.ZIGZAG_STRING:
            case TypeCodes.INTERVAL_YEAR:
            case TypeCodes.INTERVAL_MONTH:
            case TypeCodes.INTERVAL_DAY:
            case TypeCodes.INTERVAL_HOUR:
            case TypeCodes.INTERVAL_MINUTE:
            case TypeCodes.INTERVAL_SECOND:
            case TypeCodes.INTERVAL_YEAR_TO_MONTH:
            case TypeCodes.INTERVAL_DAY_TO_HOUR:
            case TypeCodes.INTERVAL_DAY_TO_MINUTE:
            case TypeCodes.INTERVAL_DAY_TO_SECOND:
            case TypeCodes.INTERVAL_HOUR_TO_MINUTE:
            case TypeCodes.INTERVAL_HOUR_TO_SECOND:
            case TypeCodes.INTERVAL_MINUTE_TO_SECOND:
            case TypeCodes.ZIGZAG_STRING_NULLABLE:
                isPrimitive = false;
                break;
            // date, time and timestamp are sent as strings when string date decoding is on
            case TypeCodes.DATE:
            case TypeCodes.TIME:
            case TypeCodes.TIMESTAMP:
                // Text dates carry a length. Binary dates and times are fixed-size longs.
                isPrimitive = stringDateDecoding ? false : true;
                break;
            default:
                throw new IllegalArgumentException(connection.msg(1908506,
                        "WireDecoder.isPrimitiveType", Integer.toString(ftype), toString())); //$NON-NLS-1$ 
        }
        return isPrimitive;
    }

    /**
     * Returns the bytes needed for flen elements, or for flen text bytes plus an optional
     * terminator. The multiplyExact and addExact calls throw ArithmeticException on overflow,
     * which ends in a close through processInput.
     */
    private int getPackedSize(byte ftype, int flen) {
        // Negative lengths are rejected except the -3 and -4 markers of ZIGZAG_STRING_NULLABLE.
        if (flen < 0 && !(ftype == TypeCodes.ZIGZAG_STRING_NULLABLE && (flen == -3 || flen == -4))) {
            throw new IllegalArgumentException("WireDecoder.getPackedSize " + flen); //$NON-NLS-1$
        }
        int size;
        switch (ftype) {
            case TypeCodes.BYTE:
            case TypeCodes.BOOLEAN:
                size = flen;
                break;
            case TypeCodes.SHORT:
            case TypeCodes.CHAR:
                // Example: a SHORT array with flen 10 needs 20 bytes.
                size = Math.multiplyExact(2, flen);
                break;
            case TypeCodes.INT:
            case TypeCodes.FLOAT:
            case TypeCodes.BIG_DECIMAL_SQL_SERVER_MONEY4:
                size = Math.multiplyExact(4, flen);
                break;
            case TypeCodes.LONG:
            case TypeCodes.DOUBLE:
            case TypeCodes.BIG_DECIMAL_SQL_SERVER_MONEY8:
            case TypeCodes.TIMESTAMP_SQL_SERVER:
            case TypeCodes.TIME_SQL_SERVER:
            case TypeCodes.DATE_SQL_SERVER:
                size = Math.multiplyExact(8, flen);
                break;

            // Byte-encoded decimals use the length as is. Text decimals fall through to the string
            // rule and may add a terminator.
            case TypeCodes.BIG_DECIMAL:
                if (enableBytesDecimal) {
                    size = flen;
                    break;
                }
                // fall through
            case TypeCodes.STRING:
            case TypeCodes.CURSOR_ID:
            case TypeCodes.CLOB:
            case TypeCodes.ZIGZAG_STRING:
            case TypeCodes.INTERVAL_YEAR:
            case TypeCodes.INTERVAL_MONTH:
            case TypeCodes.INTERVAL_DAY:
            case TypeCodes.INTERVAL_HOUR:
            case TypeCodes.INTERVAL_MINUTE:
            case TypeCodes.INTERVAL_SECOND:
            case TypeCodes.INTERVAL_YEAR_TO_MONTH:
            case TypeCodes.INTERVAL_DAY_TO_HOUR:
            case TypeCodes.INTERVAL_DAY_TO_MINUTE:
            case TypeCodes.INTERVAL_DAY_TO_SECOND:
            case TypeCodes.INTERVAL_HOUR_TO_MINUTE:
            case TypeCodes.INTERVAL_HOUR_TO_SECOND:
            case TypeCodes.INTERVAL_MINUTE_TO_SECOND:
                // Example: a STRING of length 5 needs 6 bytes when terminateUTF is on and 5 when
                // it is off.
                size = Math.addExact(flen, terminateUTF ? 1 : 0);
                break;
            // The varint unscaled value is counted at flen bytes, plus one scale byte.
            case TypeCodes.BIG_DECIMAL_LONG:
                size = Math.addExact(flen, 1);
                break;
            // One extra byte is counted for the scale byte read before the number.
            case TypeCodes.BIG_DECIMAL_ORACLE:
                size = Math.addExact(flen, 1);
                break;
            case TypeCodes.DATE:
            case TypeCodes.TIME:
            case TypeCodes.TIMESTAMP:

                // Text dates count one extra terminator byte, whatever terminateUTF says.
                if (stringDateDecoding)
                    size = Math.addExact(flen, 1);
                else {
                    if (receiveTimezoneOffset) {
                        // Each value is an 8-byte long plus a 4-byte zone offset.
                        size = Math.multiplyExact(12, flen);
                    } else {
                        size = Math.multiplyExact(8, flen);
                    }
                    // The 4 nanos bytes are added once for the whole field, not once per element.
                    if (enableNanosecond && ftype == TypeCodes.TIMESTAMP) {
                        size = Math.addExact(size, 4);
                    }
                }
                break;
            // These lengths are already byte counts.
            case TypeCodes.TIMESTAMP_ORACLE:
            case TypeCodes.TIMESTAMP_UTF16LE_SQL_SERVER:
            case TypeCodes.TIME_UTF16LE_SQL_SERVER:
            case TypeCodes.DATE_UTF16LE_SQL_SERVER:
            case TypeCodes.BINARY:
            case TypeCodes.NZ_DECIMAL:
            case TypeCodes.NZ_PG_DECIMAL:
            case TypeCodes.BLOB:
                size = flen;
                break;
            case TypeCodes.NULL:
                size = 0;
                break;
            // Gives the minimum of one byte per element when flen is 1. Longer varints are caught
            // by the underflow handling.
            case TypeCodes.ZIGZAG_INT:
            case TypeCodes.ZIGZAG_SHORT:
            case TypeCodes.ZIGZAG_LONG:
                size = flen;
                break;
            // Null and repeat markers take no bytes.
            case TypeCodes.ZIGZAG_STRING_NULLABLE:
                if (flen == -3 || flen == -4) {
                    size = 0;
                } else {
                    size = flen;
                }
                break;
            default:
                throw new IllegalArgumentException(connection.msg(1908506,
                        "WireDecoder.getPackedSize", Integer.toString(ftype), toString())); //$NON-NLS-1$ 
        }
        return size;
    }

    // read a scale byte and a little-endian unscaled value into a BigDecimal
    private BigDecimal readBigDecimal(SocketChannel socket, SafeByteBuffer bytebuf, int flen) {
        // The first byte is the scale, and the rest is the unscaled value, least significant byte
        // first.
        int scale = bytebuf.get(socket);
        int len = flen - 1;
        if (len > 0) {
            byte[] bytes = new byte[len];
            // Bytes are reversed into big-endian order for BigInteger's two's-complement
            // constructor. Example: flen 3 with scale 2 and bytes 0x39 0x30 gives 0x3039, which is
            // 12345, so the value is 123.45.
            while (len-- > 0) {
                bytes[len] = bytebuf.get(socket);
            }
            return new BigDecimal(new BigInteger(bytes), scale);
        } else {
            // A field with only the scale byte decodes to null.
            return null;
        }
    }

    /**
     * Decodes utflen bytes of modified-UTF-8-style text directly from the backing array. Zero
     * bytes, four-byte sequences and bad continuation bytes throw UTFDataFormatException.
     */
    private String readUTF(SocketChannel socket, int utflen, SafeByteBuffer bytebuf, boolean terminator)
            throws UTFDataFormatException {
        // An empty string still consumes its terminator byte when there is one.
        if (utflen == 0) {
            if (terminator) {
                bytebuf.get(socket);
            }
            return EMPTY_STRING;
        }
        char[] str = new char[utflen]; // at most one char per byte
        int c;
        // Reads the backing array directly, so bytebuf must be backed by a reachable array.
        byte[] byteArray = bytebuf.getInternalBuffer(socket).array();
        int position = bytebuf.position(socket);
        // The position is moved past the data and the terminator first. Decoding then works from a
        // local index.
        bytebuf.position(socket, position + utflen + (terminator ? 1 : 0));
        int count = 0;
        int charCount = 0;

        // count tracks bytes consumed and charCount tracks chars produced, so multi-byte sequences
        // give fewer chars than bytes.
        while (count < utflen) {
            c = byteArray[position++] & 0xff;
            // Zero bytes are not allowed in the data. Only the terminator byte, which is skipped
            // by position, may be zero.
            if (c == 0) {
                throw new UTFDataFormatException(connection.msg(1908507, str.toString(), toString()));
            }
            // The high nibble of the lead byte selects a 1-, 2- or 3-byte sequence.
            switch (c >> 4) {
                case 0: // fall-thru
                case 1: // fall-thru
                case 2: // fall-thru
                case 3: // fall-thru
                case 4: // fall-thru
                case 5: // fall-thru
                case 6: // fall-thru
                case 7:
                    count++;
                    str[charCount++] = (char) c;
                    break;
                // Example: C3 A9 gives (0x03 << 6) | 0x29, which is 0xE9.
                case 12: // fall-thru
                case 13:
                    count += 2;
                    // A sequence that would run past utflen is rejected, not read past.
                    if (count > utflen)
                        throw new UTFDataFormatException(connection.msg(1908507, str.toString(), toString()));
                    int char2 = byteArray[position++];
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException(connection.msg(1908507, str.toString(), toString()));
                    // The lead byte gives 5 bits and the continuation byte gives 6.
                    str[charCount++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
                    break;
                // A three-byte sequence gives a full 16-bit char from 4 + 6 + 6 bits.
                case 14:
                    count += 3;
                    if (count > utflen)
                        throw new UTFDataFormatException(connection.msg(1908507, str.toString(), toString()));
                    char2 = byteArray[position++];
                    int char3 = byteArray[position++];
                    if (((char2 & 0xC0) == 0x80) && ((char3 & 0xC0) == 0x80)) {
                        str[charCount++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) | ((char3 & 0x3F) << 0));
                        continue;
                    }
                    throw new UTFDataFormatException(connection.msg(1908507, str.toString(), toString()));
                // Lead bytes 0x80–0xBF and 0xF0–0xFF are rejected.
                default:
                    throw new UTFDataFormatException(connection.msg(1908507, str.toString(), toString()));
            }
        }
        // The array is trimmed only when multi-byte sequences made fewer chars than bytes.
        return (utflen == charCount) ? new String(str) : new String(str, 0, charCount);
    }

    /**
     * Collects the tokens left after the three fixed words. The array may be empty.
     */
    private static String[] stringArray(StringTokenizer st) {
        String[] args = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            args[i++] = st.nextToken();
        }
        return args;
    }

    /**
     * Dumps buffer positions, command state and partial rows for error messages. It appears in
     * every decoding error reported to the connection.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder(super.toString());
        buf.append("\n  dbuf.position=" + (dbuf != null ? Integer.toString(dbuf.position(socket)) : "null")); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append("\n  sslUnwrapBuf.position=" //$NON-NLS-1$
                + (sslUnwrapBuf != null ? Integer.toString(sslUnwrapBuf.position(socket)) : "null")); //$NON-NLS-1$
        buf.append("\n  command=" + command); //$NON-NLS-1$
        buf.append("\n  cmdbuf=" + cmdbuf); //$NON-NLS-1$
        buf.append("\n  cmdValidated=" + cmdValidated); //$NON-NLS-1$
        if (rows != null) {
            buf.append("\n  rows:"); //$NON-NLS-1$
            appendRows(buf, rows);
        } else {
            buf.append("\n  rows=null"); //$NON-NLS-1$
        }
        if (fields != null) {
            buf.append("\n  fields:"); //$NON-NLS-1$
            appendFields(buf, fields);
        } else {
            buf.append("\n  fields=null"); //$NON-NLS-1$
        }
        buf.append("\n  readingRow=" + readingRow); //$NON-NLS-1$
        buf.append("\n  ftype=" + ftype); //$NON-NLS-1$
        buf.append("\n  flen=" + flen); //$NON-NLS-1$
        buf.append("\n  largeFieldBuffer=" + largeFieldBuffer); //$NON-NLS-1$
        buf.append("\n  bytesRead=" + bytesRead); //$NON-NLS-1$
        buf.append("\n  stringDateDecoding=" + stringDateDecoding); //$NON-NLS-1$
        buf.append("\n  protocolVersion=" + protocolVersion); //$NON-NLS-1$
        buf.append("\n  receiveByteEncodedDate=" + receiveByteEncodedDate); //$NON-NLS-1$
        buf.append("\n  receiveTimezoneOffset=" + receiveTimezoneOffset); //$NON-NLS-1$
        // Also shows what the connection last received, which helps tie a failure to its message.
        buf.append("\n  lastReceivedMessage=" + connection.getLastReceivedMessage()); //$NON-NLS-1$
        buf.append("\n  remote=" + connection.getRemoteHostPort()); //$NON-NLS-1$
        buf.append("\n  local=" + connection.getLocalHostPort()); //$NON-NLS-1$
        return buf.toString();
    }

    /**
     * Rows are Object[] copies made at row boundaries, and null entries are shown as null.
     */
    private static void appendRows(StringBuilder buf, ArrayList r) {
        for (int i = 0; i < r.size(); i++) {
            Object obj = r.get(i);
            if (obj != null) {
                buf.append("\n  row[" + i + "]:"); //$NON-NLS-1$ //$NON-NLS-2$
                appendObjects(buf, (Object[]) obj);
            } else {
                buf.append("\n  row[" + i + "]=null"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    private static void appendFields(StringBuilder buf, ArrayList f) {
        for (int i = 0; i < f.size(); i++) {
            Object obj = f.get(i);
            buf.append("\n    f[" + i + "]=" //$NON-NLS-1$ //$NON-NLS-2$
                    + (obj == null ? "null" : (obj.getClass().getName() + " => " + obj))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    private static void appendObjects(StringBuilder buf, Object[] objs) {
        for (int i = 0; i < objs.length; i++) {
            Object obj = objs[i];
            buf.append("\n    o[" + i + "]=" //$NON-NLS-1$ //$NON-NLS-2$
                    + (obj == null ? "null" : (obj.getClass().getName() + " => " + obj))); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }

    /**
     * Reads four bytes, least significant first, as an unsigned value in a long. Example: 01 00 00
     * 00 gives 1, and FF FF FF FF gives 4294967295.
     */
    public static long uint32ByteArrAsInt64(byte[] arr, int offset) {
        long i = 0;
        // Starts from the highest byte and shifts earlier bytes up, so arr[offset] ends in the
        // lowest 8 bits.
        for (int k = 3; k >= 0; k--) {
            i <<= 8;
            i |= 0xff & arr[k + offset];
        }
        return i;
    }

    /**
     * Maps precision to the number of 32-bit parts: up to 9 digits gives 1, up to 18 gives 2, and
     * anything larger gives 4.
     */
    public static int getNumParts(int prec) {
        // 1 uint of 32 bits = 9 digits max
        byte num_parts;
        if (prec <= 9) {
            num_parts = 1;
        } else if (prec <= 18) {
            // 2 uints of 32 bits = 18.4.. digits max
            num_parts = 2;
        } else {
            num_parts = 4;
        }
        return num_parts;
    }

    /**
     * The array holds four 32-bit words, most significant first. The sign is the top bit of word
     * 0.
     */
    static boolean isNegative(long[] data) {
        return ((int) data[0] & 0x80000000) != 0;
    }

    /**
     * Two's-complement negation over the four words: invert each word's low 32 bits, then add one.
     */
    static boolean negate_128(long[] data) {
        for (int i = 0; i < 4; i++) {
            // Masking keeps each word as an unsigned 32-bit value in its long.
            data[i] = ~((int) data[i]) & 0xFFFFFFFFL;
        }

        return inc_128(data);
    }

    /**
     * Adds one, carrying from word 3 (least significant) up to word 0. Returns true only when a
     * non-negative value turns negative, which is an overflow. Example: negating the most negative
     * value inverts to 0x7FFFFFFF FFFFFFFF..., and adding one makes it negative again, so true is
     * returned.
     */
    static boolean inc_128(long[] data) {
        int i = 4;
        boolean negative = isNegative(data);
        boolean carry = true;
        while ((i != 0) && carry) {
            i--;
            long work = data[i] + 1;
            // Any bit above 32 means the word wrapped and the next higher word gets a carry.
            carry = (work & ~0xFFFFFFFFL) != 0;
            data[i] = (work & 0xFFFFFFFFL);
        }

        return !negative ? isNegative(data) : false;
    }

    /**
     * Long division by 10 from the most significant word down. Each word's remainder moves into
     * the high 32 bits of the next step. Returns the last remainder, which is the lowest decimal
     * digit. quotient may be the same array as numerator.
     */
    static int div10_128(long[] numerator, long[] quotient) {
        int remainder = 0;

        for (int i = 0; i < 4; i++) {
            long work = numerator[i] + ((long) remainder << 32);
            // A zero word with no carried remainder gives a zero quotient and no remainder.
            if (work != 0) {
                quotient[i] = (work / 10);
                remainder = (int) (work % 10);
            } else {
                quotient[i] = 0;
                remainder = 0;
            }
        }

        return remainder;
    }

    /**
     * Builds a 128-bit two's-complement integer from count 32-bit little-endian parts, peels off
     * 38 decimal digits, and formats them with the given scale. Returns null when the value cannot
     * be negated.
     */
    public static String decodeNumeric(byte[] data, int prec, int scale, int count, int offset) {
        // Only as many parts as the precision needs are read from data.
        int num_parts = getNumParts(prec);
        long[] tempBuf = new long[4];
        int i;
        int srcIndex;
        for (i = 0; i < num_parts; i++) {
            tempBuf[i] = uint32ByteArrAsInt64(data, offset + i * 4);
        }
        // A set top bit in the first part marks a negative number. Filling the higher words with
        // -1 then sign-extends it.
        int leadDigit = (tempBuf[0] & ~(0x7fffffffL)) != 0 ? -1 : 0;

        long digit[] = new long[4];
        // The parts go in the lowest count words, and the 4 - count higher words get the sign
        // fill.
        for (i = 0; i < 4 - count; i++) {
            digit[i] = leadDigit;
        }

        for (srcIndex = 0; i < 4;) {
            digit[i++] = tempBuf[srcIndex++];
        }
        System.arraycopy(digit, 0, tempBuf, 0, 4);

        // Negative values are made positive so division by 10 gives digits, and a minus sign is
        // added at the end.
        boolean negative = isNegative(tempBuf);
        if (negative) {
            if (negate_128(tempBuf)) {
                return null; // error
            }
        }

        // decode to a numeric string of at most 38 digits
        int[] unbiasedDigits = new int[38];
        StringBuffer sb = new StringBuffer(38);
        // Each division produces the next lower digit, filling from index 37 backwards.
        for (i = 0; i < 38; i++) {
            unbiasedDigits[38 - i - 1] = div10_128(tempBuf, tempBuf);
        }
        boolean bLeadingZeroes = true;
        for (i = 0; i < 38; i++) {
            // Leading zeros are dropped, but at least scale + 1 digits are kept so there is an
            // integer digit. Example: value 5 with scale 2 keeps "005", which formats as "0.05".
            if (!((i < 38 - scale - 1) && bLeadingZeroes && unbiasedDigits[i] == 0)) {
                bLeadingZeroes = false;
                sb.append((char) (unbiasedDigits[i] + '0'));
            }
        }
        int len = sb.length();
        StringBuffer result = new StringBuffer(len + 2);
        if (negative) {
            result.append('-');
        }
        // use scale
        if (scale != 0) {
            // The last scale digits become the fraction. Example: "12345" with scale 2 gives
            // "123.45".
            int iplaces = len - scale;
            result.append(sb.substring(0, iplaces));
            result.append('.');
            result.append(sb.substring(iplaces, iplaces + scale));
        } else {
            // With scale 0 the digits are used as an integer with no decimal point.
            result.append(sb);
        }
        return result.toString();
    }

}
