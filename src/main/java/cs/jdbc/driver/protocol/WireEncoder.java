package cs.jdbc.driver.protocol;

import cs.jdbc.driver.JdbcUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.channels.SocketChannel;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class WireEncoder {
    private static boolean           bigDecimalPlainString;

    static {
        try {
            BigDecimal bd = new BigDecimal("1");
            bd.toPlainString();
            bigDecimalPlainString = true;
        } catch (Throwable t) {
            bigDecimalPlainString = false;
        }
    }

    private static byte[] copyOf(byte[] original, int newLength) {
        byte[] array = new byte[newLength];
        System.arraycopy(original, 0, array, 0, Math.min(original.length, newLength));
        return array;
    }

    private SimpleDateFormat         dateTimeFormat;
    private SimpleDateFormat         dateFormat;
    private SimpleDateFormat         timeFormat;

    private final ChannelConnection  connection;
    private int                      connectTimeout;
    private final SocketChannel      socket;
    private Logger                   logger;
    private final SafeByteBuffer     dbuf;
    private SafeByteBuffer           pendingBuf;
    private SafeByteBuffer           sslbuf;
    private final Object             pendingMutex;
    private boolean                  commandTerminated;
    private boolean                  stringDateTimeTimestampEncoding;
    private String                   protocolVersion;
    private boolean                  sendTimezoneOffset;
    private boolean                  sendByteEncodedDate;
    private Calendar                 calendar                 = new GregorianCalendar();
    private boolean                  sameTimezone             = false;
    private boolean                  isDebugEnabled;
    private boolean                  enableNanosecond         = false;
    private boolean                  enableBytesDecimal       = false;
    private boolean                  stripTrailingZeros       = false;
    private boolean                  terminateUTF             = true;
    private boolean                  zigzagString             = false;
    private boolean                  enableRow2;
    private boolean                  enableFlood;
    private boolean                  stripDuplicates;
    private int                      writeSpin                = 16;

    private boolean                  enableNetezzaDecimal;

    private ThreadLocal<byte[]> varint64out = new ThreadLocal<byte[]>() {
        protected byte[] initialValue() {
            return new byte[10];      // varint64 requires max 10 bytes
        }
    };
    private ThreadLocal<byte[]> i32buf = new ThreadLocal<byte[]>() {
        protected byte[] initialValue() {
            return new byte[5];      // zig-zag stores int in max 5 bytes
        }
    };
    private static byte[][] zigzagCache = new byte[256][], positiveZigzagCache = new byte[256][];
    static {
        byte[] i32buf = new byte[5]; // zig-zag stores int in max 5 bytes
        int i, n, idx;
        for (i = -128; i < 128; i++) {
            n = intToZigZag(i);
            idx = intToArray(n, i32buf);
            zigzagCache[i + 128] = copyOf(i32buf, idx);
        }
        for (i = 0; i < 256; i++) {
            n = i;
            idx = intToArray(n, i32buf);
            positiveZigzagCache[i] = copyOf(i32buf, idx);
        }
    }
    private ThreadLocal<byte[]> stringBuf = new ThreadLocal<byte[]>() {
        protected byte[] initialValue() {
            return new byte[30000];
        }
    };
    private boolean zigZagEncoding;
    private static final boolean dataTransferPerfEnabled;
    private static final Method dataTransferPerfLoggingMethod;
    static {
        Boolean perfEnabled = false;
        Method perfLoggingMethod = null;
        try {
            Class clz = Class.forName("com.compositesw.server.dbchannel.ServerChannelConnection");
            perfEnabled = (Boolean)clz.getMethod("isDataTransferPerfEnabled").invoke(null);
            perfLoggingMethod = (Method)clz.getMethod("getDataTransferPerfLoggingMethod").invoke(null);
        } catch (Throwable e) {
        }
        dataTransferPerfEnabled = perfEnabled;
        dataTransferPerfLoggingMethod = perfLoggingMethod;
    }
    private long sendTime = 0;
    private boolean enableDecimalLong = true;
    private boolean passThrough;
    private String pendingSessionId;
    private String pendingRequestId;
    private static final BigInteger NEGATIVE_TEN = BigInteger.valueOf(-10L);

    public WireEncoder(final ChannelConnection connection) {
        this.connection = connection;
        this.socket = connection.getSocket();
        this.connectTimeout = connection.getConnectTimeout();
        this.logger = connection.getLogger();
        if (logger != null) {
            this.isDebugEnabled = logger.isDebugEnabled();
        } else {
            this.isDebugEnabled = false;
        }
        if (connection.getSSLEngine() != null) {
            final SSLSession sslSession = connection.getSSLEngine().getSession();
            int maxPacketSize = Math.max(sslSession.getApplicationBufferSize(), sslSession.getPacketBufferSize());
            this.dbuf = ByteBufferHolder.allocateDirect(this.socket, maxPacketSize, logger);
            this.sslbuf = ByteBufferHolder.allocateDirect(this.socket, maxPacketSize, logger);
        } else {
            this.dbuf = ByteBufferHolder.allocateDirect(this.socket, 16000, logger);
        }
        this.commandTerminated = false;
        this.stringDateTimeTimestampEncoding = false;
        this.pendingMutex = new Object();
    }

    public boolean isDebugEnabled() {
        return this.isDebugEnabled;
    }

    public void setDebugEnabled(boolean b) {
        this.isDebugEnabled = b;
    }

    public boolean isStringDateTimeTimestampEncoding() {
        return this.stringDateTimeTimestampEncoding;
    }

    public void setStringDateTimeTimestampEncoding(boolean b) {
        this.stringDateTimeTimestampEncoding = b;
        if (this.stringDateTimeTimestampEncoding && this.dateTimeFormat == null) {
            this.initDateFormat();
        }
    }

    private synchronized void initDateFormat() {
        this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    }

    public boolean sendByteEncodedDate() {
        return sendByteEncodedDate;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public boolean getEnableBytesDecimal() {
        return enableBytesDecimal;
    }

    public void setBytesDecimalCoding(final boolean value) {
        this.enableBytesDecimal = value;
    }

    public void setTerminateUTF(boolean b) {
        this.terminateUTF = b;
    }

    public void setZigzagString(boolean b) {
        zigzagString = b;
    }

    public void setEnableRow2(boolean b) {
        enableRow2 = b;
    }
    public boolean isEnableRow2() {
        return enableRow2;
    }
    public void setEnableFlood(boolean b) {
        enableFlood = b;
    }
    public boolean isEnableFlood() {
        return enableFlood;
    }
    public void setStripDuplicates(boolean b) {
        stripDuplicates = b;
    }
    public boolean isStripDuplicates() {
        return stripDuplicates;
    }
    public void stripTrailingZeros(boolean b) {
        stripTrailingZeros = b;
    }
    public void setDecimalLongCoding(boolean value) {
        enableDecimalLong = value;
    }
    public void setEnableNetezzaDecimal(boolean b) {
        enableNetezzaDecimal = b;
    }
    public boolean isEnableNetezzaDecimal() {
        return enableNetezzaDecimal;
    }
    
    public void setProtocolVersion(final String version) {
        this.protocolVersion = version;
        this.sendTimezoneOffset = (this.protocolVersion.compareTo("1.1") == 0);
        this.sendByteEncodedDate = (this.protocolVersion.compareTo("1.2") >= 0);
        this.zigZagEncoding = (this.protocolVersion.compareTo("2.1") >= 0);
    }

    public boolean isPassThrough() {
        return passThrough;
    }

    public void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
    }

    public void setSameTimezone(final boolean same) {
        this.sameTimezone = same;
    }

    public boolean isSameTimezone() {
        return sameTimezone;
    }

    public boolean isSendTimezoneOffset() {
        return sendTimezoneOffset;
    }
    
    public boolean getEnableNanosecond() {
        return enableNanosecond;
    }

    public void setEnableNanosecond(boolean request) {
        this.enableNanosecond = request;
    }

    private void reset() {
        this.commandTerminated = false;
    }

    void flush() throws IOException {
        flush(null, null);
    }
    
    void flush(String sessionId, String requestId) throws IOException {
        this.dbuf.flip(this.socket);
        this.sendEverything(this.dbuf, this.sslbuf, sessionId, requestId);
    }

    private void sendEverything(SafeByteBuffer flushBuf, SafeByteBuffer sslFlushBuf, String sessionId, String requestId) throws IOException {
        final SSLEngine sslEngine = this.connection.getSSLEngine();
        if (sslEngine != null) {
            int waitCount = 0;
            try {
                do {
                    if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP || flushBuf.hasRemaining(socket)) {
                        synchronized (this.connection.getSSLWrapLock()) {
                            sslFlushBuf.clear(this.socket);
                            final SSLEngineResult result = sslEngine.wrap(flushBuf.getInternalBuffer(socket), sslFlushBuf.getInternalBuffer(socket));
                            if (result.getStatus() != SSLEngineResult.Status.OK) {
                                connection.registerForClose(new IllegalStateException(connection.msg(1908508, result.getStatus().toString())));
                                break;
                            }
                            if (result.bytesProduced() > 0) {
                                sslFlushBuf.flip(this.socket);
                                writeEverythingToSocket(sslFlushBuf, sessionId, requestId);
                            }
                        }
                    }
                    if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                        synchronized (this.connection.getSSLUnwrapLock()) {
                            if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                                if (this.connectTimeout > 0 && waitCount / 2 >= this.connectTimeout) {
                                    final IOException ex = new IOException(connection.msg(1908509, waitCount * 2 + "", this.connectTimeout + ""));
                                    this.logger.error(ex.getMessage());
                                    this.connection.registerForClose(ex);
                                    throw ex;
                                }
                                ++waitCount;
                                if (waitCount % 60 == 0) {
                                    this.logger.error("SSL writer waited with data to write for " + waitCount * 2 + " seconds so far for reader to complete the unwrap.");
                                }
                                try {
                                    this.connection.getSSLUnwrapLock().wait(500L);
                                }
                                catch (InterruptedException ex) {}
                            }
                        }
                    }
                    if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                        synchronized (this.connection.getSSLWrapLock()) {
                            synchronized (this.connection.getSSLUnwrapLock()) {
                                final Runnable task = sslEngine.getDelegatedTask();
                                if (task != null) {
                                    task.run();
                                }
                            }
                        }
                    }
                } while (this.connection.isConnected() && (flushBuf.hasRemaining(socket) || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK));
                flushBuf.clear(socket);
            }
            catch (SSLException ex) {
                final SSLException iex = new SSLException(connection.msg(1908510, this.connection.getHost()));
                iex.initCause(ex);
                this.logger.error(iex);
                this.connection.registerForClose(iex);
                throw iex;
            }
        } else {
            this.writeEverythingToSocket(flushBuf, sessionId, requestId);
        }
    }

    private void writeEverythingToSocket(SafeByteBuffer flushBuf, String sessionId, String requestId) throws IOException {
        int spin = writeSpin;
        while (flushBuf.hasRemaining(socket) && --spin > 0) {
            final int numbytes = this.connection.write(flushBuf, sessionId, requestId);
            if (dataTransferPerfEnabled) {
                try {
                    dataTransferPerfLoggingMethod.invoke(null, "Wrote numbytes in WireEncoder(" + this.hashCode() + ") = " + numbytes);
                }
                catch (Throwable ex) {
                }
            }
            if (numbytes == 0) {
                break;
            }
        }
        if (flushBuf.hasRemaining(socket)) {
            ensureWritten(flushBuf, sessionId, requestId);
        }
        flushBuf.clear(this.socket);
    }
    
    private void ensureWritten(SafeByteBuffer flushBuf, String sessionId, String requestId) throws IOException {
        synchronized (this.pendingMutex) {
            pendingBuf = flushBuf;
            pendingSessionId = sessionId;
            pendingRequestId = requestId;
            try {
                this.connection.registerForWrite();
            }
            catch (IOException e) {
                this.connection.registerForClose(e);
                throw e;
            }
            try {
                this.pendingMutex.wait(this.connectTimeout * 1000);
            }
            catch (InterruptedException ex) {}
            pendingRequestId = null;
            pendingSessionId = null;
            pendingBuf = null;
        }
        if (flushBuf.hasRemaining(socket)) {
            final IOException ex = new IOException(this.connection.msg(1908511, this.connectTimeout + ""));
            this.logger.error(ex);
            this.connection.registerForClose(ex);
            throw ex;
        }
    }
    
    public void processOutput() throws IOException {
        int numbytes = 0;
        int spin;
        long tm = 0;
        long totalBytes = 0;
        if (dataTransferPerfEnabled) {
            tm = System.currentTimeMillis();
        }
        synchronized (pendingMutex) {
            if (pendingBuf == null) {
                return;
            }
            spin = writeSpin;
            do {
                totalBytes += numbytes = this.connection.write(pendingBuf, pendingSessionId, pendingRequestId);
            } while (numbytes > 0 && this.pendingBuf.hasRemaining(socket) && --spin > 0);
            if (numbytes == -1 || !pendingBuf.hasRemaining(socket)) {
                this.connection.unregisterForWrite();
                this.pendingMutex.notifyAll();
            }
        }
        if (dataTransferPerfEnabled) {
            sendTime += (System.currentTimeMillis() - tm);
            String message = JdbcUtil.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS") + " SEND TIME in WireEncoder(" + this.hashCode() + ") = " + sendTime + JdbcUtil.LS +
                    JdbcUtil.TABS[1] + "Thread " + Thread.currentThread().getName() + " sent " + totalBytes + " bytes.";
            try {
                dataTransferPerfLoggingMethod.invoke(null, message);
            }
            catch (Throwable ex) {
            }
        }
    }

    public void close() {
        synchronized (pendingMutex) {
            this.pendingMutex.notifyAll();
        }
        ByteBufferHolder.freeDirect(this.socket, this.dbuf);
    }

    public void writeResponse(final ByteBufferHolder bbh, final String sessionId, final String requestId) throws IOException {
        final SafeByteBuffer responseBuf = bbh.dbuf;
        final SafeByteBuffer sslResponseBuf = bbh.sslbuf;
        if (this.connection.isConnected() && responseBuf != null) {
            if (!bbh.isCommandTerminated()) {
                this.commandEnd(bbh);
                bbh.setCommandTerminated(true);
            }
            responseBuf.flip(socket);
            if (!responseBuf.hasRemaining(socket)) {
                responseBuf.clear(socket);
                return;
            }
            sendEverything(responseBuf, sslResponseBuf, sessionId, requestId);
            this.reset();
            return;
        }
        throw new EOFException(connection.msg(1908512));
    }

    public void replaceArg(final ByteBufferHolder bbh, final String oldstr, final String newstr) throws IOException {
        if (oldstr.length() != newstr.length()) {
            throw new IllegalArgumentException(this.connection.msg(1908513, oldstr, newstr));
        }
        if (oldstr.length() == 0) {
            return;
        }
        char prev = '\0';
        int index = 0, i;
        final char c1 = oldstr.charAt(0);
        final int position = bbh.dbuf.position(socket);
        final int limit = bbh.dbuf.limit(socket);
        final int length = oldstr.length();
        bbh.dbuf.flip(socket);
        while (bbh.dbuf.hasRemaining(socket)) {
            final char c = (char)bbh.dbuf.get(socket);
            if (prev != '\0' && prev != ' ') {
                if (c != '\0' && c != ' ') {
                    if (0 < index && index < length && c == oldstr.charAt(index)) {
                        ++index;
                    } else {
                        index = 0;
                    }
                } else {
                    if (index == length) {
                        bbh.dbuf.position(socket, bbh.dbuf.position(socket) - length - 1);
                        for (i = 0; i < length; ++i) {
                            bbh.dbuf.put(socket, (byte)newstr.charAt(i));
                        }
                        break;
                    }
                    index = 0;
                }
            } else if (c == c1) {
                index = 1;
            }
            if (c == '\0') {
                break;
            }
            prev = c;
        }
        bbh.dbuf.position(socket, position);
        bbh.dbuf.limit(socket, limit);
    }

    public void writeHeader(final String name, final String sessionId, final String requestId) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> " + name + " " + sessionId + " " + requestId);
        }
        this.dbuf.clearFull();
        this.writeAscii(name);
        this.writeAscii(' ');
        this.writeAscii(sessionId);
        this.writeAscii(' ');
        this.writeAscii(requestId);
    }

    public void writeHeader(final ByteBufferHolder bbh, final String name, final String sessionId, final String requestId) throws IOException {
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> " + name + " " + sessionId + " " + requestId);
        }
        bbh.clearFull();
        this.writeAscii(bbh, name);
        this.writeAscii(bbh, ' ');
        this.writeAscii(bbh, sessionId);
        this.writeAscii(bbh, ' ');
        this.writeAscii(bbh, requestId);
    }

    public void writeHeader(final ByteBufferHolder bbh, final byte[] array, final String requestId) throws IOException {
        bbh.clearFull();
        bbh.dbuf.put(socket, array, 0, array.length);
        this.writeAscii(bbh, requestId);
    }

    public void writeArg(final String arg) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug(">   " + arg);
        }
        this.writeAscii(' ');
        this.writeAscii(arg);
    }

    public void writeArg(final ByteBufferHolder bbh, final String arg) throws IOException {
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug(">   " + arg);
        }
        this.writeAscii(bbh, ' ');
        this.writeAscii(bbh, arg);
    }
    
    public void writeArg(final ByteBufferHolder bbh, final byte[] array) throws IOException {
        bbh.dbuf.put(socket, array, 0, array.length);
    }

    public void writeArg(final int arg) throws IOException {
        this.writeArg(Integer.toString(arg));
    }

    public void writeArg(final ByteBufferHolder bbh, final int arg) throws IOException {
        this.writeArg(bbh, Integer.toString(arg));
    }

    public void writeAscii(final String s) throws IOException {
        if (!this.connection.isConnected()) {
            throw new EOFException(connection.msg(1908512));
        }
        final int len = s.length();
        for (int i = 0; i < len; ++i) {
            final char c = s.charAt(i);
            if (!this.dbuf.hasRemaining(socket)) {
                this.flush();
            }
            this.dbuf.put(socket, (byte)c);
        }
    }

    public void writeAscii(final ByteBufferHolder bbh, final String s) throws IOException {
        final int len = s.length();
        bbh.ensureRemaining(len);
        for (int i = 0; i < len; ++i) {
            final char c = s.charAt(i);
            bbh.dbuf.put(socket, (byte)c);
        }
    }

    public void writeAscii(final ByteBufferHolder bbh, final int position, final String s) throws IOException {
        final int len = s.length();
        for (int i = 0; i < len; ++i) {
            final char c = s.charAt(i);
            bbh.dbuf.put(socket, position + i, (byte)c);
        }
    }
    
    public void writeAscii(final char c) throws IOException {
        if (!this.connection.isConnected()) {
            throw new EOFException(connection.msg(1908512));
        }
        if (!this.dbuf.hasRemaining(socket)) {
            this.flush();
        }
        this.dbuf.put(socket, (byte)c);
    }

    public void writeAscii(final ByteBufferHolder bbh, final char c) throws IOException {
        bbh.ensureRemaining(1);
        bbh.dbuf.put(socket, (byte)c);
    }

    private void commandEnd() throws IOException {
        if (!this.dbuf.hasRemaining(socket)) {
            this.flush();
        }
        if (this.isDebugEnabled) {
            this.logger.debug("> (end of command)");
        }
        this.dbuf.put(socket, (byte)'\0');
    }

    private void commandEnd(final ByteBufferHolder bbh) throws IOException {
        bbh.ensureRemaining(1);
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> (end of command)");
        }
        bbh.dbuf.put(socket, (byte)'\0');
    }

    private void fieldSetup(final int size) throws IOException {
        if (!this.connection.isConnected()) {
            throw new EOFException(connection.msg(1908512));
        }
        if (!this.commandTerminated) {
            this.commandEnd();
            this.commandTerminated = true;
        }
        if (this.dbuf.remaining(socket) < size) {
            this.flush();
        }
    }

    private void bufSetup(final ByteBufferHolder bbh, final int size) throws IOException {
        if (!bbh.isCommandTerminated()) {
            this.commandEnd(bbh);
            bbh.setCommandTerminated(true);
        }
        bbh.ensureRemaining(size);
    }

    public void writeObject(final Object obj) throws IOException {
        if (obj == null) {
            this.writeNull();
        } else if (obj instanceof Byte) {
            this.writeByte((byte)obj);
        } else if (obj instanceof Short) {
            this.writeShort((short)obj);
        } else if (obj instanceof Integer) {
            this.writeInt((int)obj);
        } else if (obj instanceof Long) {
            this.writeLong((long)obj);
        } else if (obj instanceof Float) {
            this.writeFloat((float)obj);
        } else if (obj instanceof Double) {
            this.writeDouble((double)obj);
        } else if (obj instanceof Boolean) {
            this.writeBoolean((boolean)obj);
        } else if (obj instanceof String) {
            this.writeString((String)obj);
        } else if (obj instanceof CursorId) {
            this.writeCursorId((CursorId)obj);
        } else if (obj instanceof BigDecimal) {
            if (enableBytesDecimal) {
                this.writeBigDecimalByBytes((BigDecimal)obj);
            } else {
                this.writeBigDecimal((BigDecimal)obj);
            }
        } else if (obj instanceof Time) {
            this.writeTime((Time)obj);
        } else if (obj instanceof Timestamp) {
            this.writeTimestamp((Timestamp)obj);
        } else if (obj instanceof Date) {
            this.writeDate((Date)obj);
        } else if (obj instanceof byte[]) {
            this.writeBinary((byte[])obj);
        } else if (obj instanceof Blob) {
            this.writeBlob((Blob)obj);
        } else {
            if (!(obj instanceof Clob)) {
                throw new UnexpectedException();
            }
            this.writeClob((Clob)obj);
        }
    }

    public void writeSqlObject(final int type, final Object obj) throws IOException {
        if (obj == null) {
            this.writeNull();
            return;
        }
        switch (type) {
            case Types.BIT: 
            case Types.BOOLEAN: {
                this.writeBoolean((boolean)obj);
                break;
            }
            case Types.TINYINT: {
                this.writeByte(((Integer)obj).byteValue());
                break;
            }
            case Types.BIGINT: {
                this.writeLong((long)obj);
                break;
            }
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY: {
                this.writeBinary((byte[])obj);
                break;
            }
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR: {
                this.writeString((String)obj);
                break;
            }
            case Types.NULL: {
                this.writeNull();
                break;
            }
            case Types.NUMERIC:
            case Types.DECIMAL: {
                if (bigDecimalPlainString) {
                    this.writeString(((BigDecimal)obj).toPlainString());
                    break;
                }
                this.writeString(((BigDecimal)obj).toString());
                break;
            }
            case Types.INTEGER: {
                this.writeInt((int)obj);
                break;
            }
            case Types.SMALLINT: {
                this.writeShort(((Integer)obj).shortValue());
                break;
            }
            case Types.FLOAT:
            case Types.DOUBLE: {
                this.writeDouble((double)obj);
                break;
            }
            case Types.REAL: {
                this.writeFloat((float)obj);
                break;
            }
            case Types.DATE: {
                this.writeDate((java.sql.Date)obj);
                break;
            }
            case Types.TIME: {
                this.writeTime((Time)obj);
                break;
            }
            case Types.TIMESTAMP: {
                this.writeTimestamp((Timestamp)obj);
                break;
            }
            default: {
                throw new UnexpectedException();
            }
        }
    }

    public void writeRow() throws IOException {
        this.fieldSetup(1);
        this.writeRow(this.dbuf);
    }

    public int writeRow(final ByteBufferHolder bbh) throws IOException {
        this.bufSetup(bbh, 1);
        this.writeRow(bbh.dbuf);
        return 1;
    }

    public int writeRow2(final ByteBufferHolder bbh) throws IOException {
        this.bufSetup(bbh, 1);
        this.writeRow2(bbh.dbuf);
        return 1;
    }

    private void writeRow(final SafeByteBuffer dbuf) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> ROW");
        }
        dbuf.put(socket, TypeCodes.ROW);
    }

    private void writeRow2(final SafeByteBuffer dbuf) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> ROW2");
        }
        dbuf.put(socket, TypeCodes.ROW2);
    }

    public void writeNull() throws IOException {
        this.fieldSetup(1);
        this.writeNull(this.dbuf);
    }

    public int writeNull(final ByteBufferHolder bbh) throws IOException {
        this.bufSetup(bbh, 1);
        this.writeNull(bbh.dbuf);
        return 1;
    }

    private void writeNull(final SafeByteBuffer dbuf) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> NULL");
        }
        dbuf.put(socket, TypeCodes.NULL);
    }

    public void writeByte(final byte val) throws IOException {
        this.fieldSetup(2);
        this.writeByte(this.dbuf, val);
    }

    public int writeByte(final ByteBufferHolder bbh, final byte val) throws IOException {
        this.bufSetup(bbh, 2);
        this.writeByte(bbh.dbuf, val);
        return 2;
    }
    
    private void writeByte(final SafeByteBuffer dbuf, final byte val) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> BYTE " + val);
        }
        dbuf.put(socket, TypeCodes.BYTE);
        dbuf.put(socket, val);
    }

    public void writeShort(final short val) throws IOException {
        this.fieldSetup(3);
        this.writeShort(this.dbuf, val);
    }

    public int writeShort(final ByteBufferHolder bbh, final short val) throws IOException {
        this.bufSetup(bbh, 3);
        this.writeShort(bbh.dbuf, val);
        return 3;
    }
    
    private void writeShort(final SafeByteBuffer dbuf, final short val) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> SHORT " + val);
        }
        dbuf.put(socket, TypeCodes.SHORT);
        dbuf.putShort(socket, val);
    }

    public void writeInt(final int val) throws IOException {
        if (this.zigZagEncoding) {
            writeZigZagInt(val);
        } else {
            this.fieldSetup(5);
            this.dbuf.put(socket, TypeCodes.INT);
            this.dbuf.putInt(socket, val);
        }
    }

    public int writeInt(final ByteBufferHolder bbh, final int val, final boolean writeTypeCode) throws IOException {
        if (this.zigZagEncoding) {
            return writeZigZagInt(bbh, val, writeTypeCode);
        } else {
            this.bufSetup(bbh, 4 + (writeTypeCode ? 1 : 0));
            if (writeTypeCode) {
                bbh.dbuf.put(socket, TypeCodes.INT);
            }
            bbh.dbuf.putInt(socket, val);
            return 4 + (writeTypeCode ? 1 : 0);
        }   
    }
    
    public int writeZigZagInt(int val) throws IOException {
        return this.writeZigZagInt(val, TypeCodes.ZIGZAG_INT);
    }
    
    public int writeZigZagInt(ByteBufferHolder bbh, int val, boolean writeTypeCode) throws IOException {
        return this.writeZigZagInt(bbh, TypeCodes.ZIGZAG_INT, val, writeTypeCode);
    }
    
    public int writeZigZagInt(int val, byte typeCode) throws IOException {
        int index = -1;
        byte[] i32buf = null;
        if (val >= -128 && val < 128) {
            i32buf = zigzagCache[val + 128];
            index = i32buf.length;
        } else {
            i32buf = this.i32buf.get();
            index = intToArray(intToZigZag(val), i32buf);
        }
        
        fieldSetup(1 + index);
        dbuf.put(socket, typeCode);
        dbuf.put(socket, i32buf, 0, index);
        return 1 + index;
    }
    
    public int writeZigZagInt(ByteBufferHolder bbh, byte typeCode, int val, boolean writeTypeCode) throws IOException {
        int index = -1;
        byte[] i32buf = null;
        if (val >= -128 && val < 128) {
            i32buf = zigzagCache[val + 128];
            index = i32buf.length;
        } else {
            i32buf = this.i32buf.get();
            index = intToArray(intToZigZag(val), i32buf);
        }
        bufSetup(bbh, (writeTypeCode ? 1 : 0) + index);
        if (writeTypeCode) {
            bbh.dbuf.put(socket, typeCode);
        }
        bbh.dbuf.put(socket, i32buf, 0, index);
        return (writeTypeCode ? 1 : 0) + index;
    }
    
    private static int intToArray(int n, byte[] i32buf) {
        int idx = 0;
        while (true) {
           if ((n & ~0x7F) == 0) {
               i32buf[idx++] = (byte)n;
               return idx;
           } else {
               i32buf[idx++] = (byte)((n & 0x7f) | 0x80);
               n >>>= 7;
           }
        }
    }
    
    private static int intToZigZag(int n) {
        return (n << 1) ^ (n >> 31);
    }

    public void writeFloat(final float val) throws IOException {
        this.fieldSetup(5);
        this.writeFloat(this.dbuf, val, true);
    }

    public int writeFloat(final ByteBufferHolder bbh, final float val, final boolean writeTypeCode) throws IOException {
        this.bufSetup(bbh, 4 + (writeTypeCode ? 1 : 0));
        this.writeFloat(bbh.dbuf, val, writeTypeCode);
        return 4 + (writeTypeCode ? 1 : 0);
    }

    private void writeFloat(final SafeByteBuffer dbuf, final float val, final boolean writeTypeCode) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> FLOAT " + val);
        }
        if (writeTypeCode) {
            dbuf.put(socket, TypeCodes.FLOAT);
        }
        dbuf.putFloat(socket, val);
    }

    public void writeBoolean(final boolean val) throws IOException {
        this.fieldSetup(2);
        this.writeBoolean(this.dbuf, val, true);
    }

    public int writeBoolean(final ByteBufferHolder bbh, final boolean val, final boolean writeTypeCode) throws IOException {
        this.bufSetup(bbh, 1 + (writeTypeCode ? 1 : 0));
        this.writeBoolean(bbh.dbuf, val, writeTypeCode);
        return 1 + (writeTypeCode ? 1 : 0);
    }

    private void writeBoolean(final SafeByteBuffer dbuf, final boolean val, final boolean writeTypeCode) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> BOOLEAN " + val);
        }
        if (writeTypeCode) {
            dbuf.put(socket, TypeCodes.BOOLEAN);
        }
        dbuf.put(socket, val ? ((byte)1) : ((byte)0));
    }

    public void writeChar(final char val) throws IOException {
        this.fieldSetup(3);
        this.writeChar(this.dbuf, val);
    }

    public int writeChar(final ByteBufferHolder bbh, final char val) throws IOException {
        this.bufSetup(bbh, 3);
        this.writeChar(bbh.dbuf, val);
        return 3;
    }
    
    private void writeChar(final SafeByteBuffer dbuf, final char val) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> CHAR " + val);
        }
        dbuf.put(socket, TypeCodes.CHAR);
        dbuf.putChar(socket, val);
    }

    public void writeLong(final long val) throws IOException {
        if (this.zigZagEncoding) {
            this.writeZigZagLong(val);
        } else {
            this.fieldSetup(9);
            this.dbuf.put(socket, TypeCodes.LONG);
            this.dbuf.putLong(socket, val);
        }
    }

    public int writeLong(final ByteBufferHolder bbh, final long val, final boolean writeTypeCode) throws IOException {
        if (this.zigZagEncoding) {
            return writeZigZagLong(bbh, val, writeTypeCode);
        } else {
            this.bufSetup(bbh, 8 + (writeTypeCode ? 1 : 0));
            if (writeTypeCode) {
                bbh.dbuf.put(socket, TypeCodes.LONG);
            }
            bbh.dbuf.putLong(socket, val);
            return 8 + (writeTypeCode ? 1 : 0);
        }
    }
    
    public void writeZigZagLong(long val) throws IOException {
        writeZigZagLong(TypeCodes.ZIGZAG_LONG, val);
    }
    
    public int writeZigZagLong(ByteBufferHolder bbh, long val, boolean writeTypeCode) throws IOException {
        return writeZigZagLong(bbh, TypeCodes.ZIGZAG_LONG, val, writeTypeCode);
    }
    
    public int writeZigZagLong(byte typeCode, long val) throws IOException {
        int index = -1;
        byte[] varint64out = null;
        if (val >= -128 && val < 128) {
            varint64out = zigzagCache[(int)val + 128];
            index = varint64out.length;
        } else {
            varint64out = this.varint64out.get();
            index = longToArray(longToZigZag(val), varint64out);
        }
        fieldSetup(1 + index);
        dbuf.put(socket, typeCode);
        dbuf.put(socket, varint64out, 0, index);
        return 1 + index;
    }
    
    public int writeZigZagLong(ByteBufferHolder bbh, byte typeCode, long val, boolean writeTypeCode) throws IOException {
        int index = -1;
        byte[] varint64out = null;
        if (val >= -128 && val < 128) {
            varint64out = zigzagCache[(int)val + 128];
            index = varint64out.length;
        } else {
            varint64out = this.varint64out.get();
            index = longToArray(longToZigZag(val), varint64out);
        }
        bufSetup(bbh, (writeTypeCode ? 1 : 0) + index);
        if (writeTypeCode) {
            bbh.dbuf.put(socket, typeCode);
        }
        bbh.dbuf.put(socket, varint64out, 0, index);
        return (writeTypeCode ? 1 : 0) + index;
    }
    
    private static int longToArray(long n, byte[] array) {
        int idx = 0;
        while (true) {
           if ((n & ~0x7FL) == 0) {
               array[idx++] = (byte)n;
               return idx;
           } else {
               array[idx++] = (byte)((n & 0x7fL) | 0x80L);
               n >>>= 7;
           }
        }
    }
        
    private long longToZigZag(long l) {
        return (l << 1) ^ (l >> 63);
    }
    
    private void writeTimeVal(final byte typeCode, final long time) throws IOException {
        this.fieldSetup(sendTimezoneOffset ? 13 : 9);
        this.writeTimeVal(dbuf, typeCode, time, -1, false);
    }
    
    private void writeTimestampVal(final byte typeCode, final Timestamp ts) throws IOException {
        this.fieldSetup(sendTimezoneOffset ? 17 : 13);
        this.writeTimestampWithNanosecond(dbuf, typeCode, ts, -1, false);
    }

    private int writeTimeVal(final ByteBufferHolder bbh, final byte typeCode, final long time, final int hour) throws IOException {
        this.bufSetup(bbh, sendTimezoneOffset ? 13 : 9);
        this.writeTimeVal(bbh.dbuf, typeCode, time, hour, true);
        return sendTimezoneOffset ? 13 : 9;
    }

    private int writeTimestampVal(final ByteBufferHolder bbh, final byte typeCode, final Timestamp ts, final int hour) throws IOException {
        this.bufSetup(bbh, sendTimezoneOffset ? 17 : 13);
        this.writeTimestampWithNanosecond(bbh.dbuf, typeCode, ts, hour, true);
        return sendTimezoneOffset ? 17 : 13;
    }
    
    /**
     * Very similar with writeTimeVal. 
     * But it adds a nanoseconds value to transfer 'microsecond' and 'nanosecond' part of Timestamp.
     */
    private void writeTimestampWithNanosecond(final SafeByteBuffer dbuf, final byte typeCode, final Timestamp ts, final int hour, final boolean useDefaultCalendar) throws IOException {
        long time = ts.getTime();
        int nanos = ts.getNanos();

        if (this.isDebugEnabled) {
            String msg = "> " + TypeCodes.toString(typeCode) + " " + time;
            if (sendTimezoneOffset) {
                msg += " " + TimeZone.getDefault().getOffset(time);
            }
            this.logger.debug(msg);            
        }

        if (!enableNanosecond) {
            throw new ProtocolException("If 'enableNanosecond' is false, it should call 'writeTimeVal'.");
        }
        if (typeCode != TypeCodes.TIMESTAMP) {
            throw new ProtocolException("If 'enableNanosecond' is true, 'writeTimestampWithNanosecond' is only used for Timestamp.");
        }

        dbuf.put(socket, typeCode);
        if (sameTimezone) {
            dbuf.putLong(socket, time);
            dbuf.putInt(socket, nanos);
        } else if (sendByteEncodedDate) {
            if (useDefaultCalendar) {
                synchronized (this.calendar) {
                    this.calendar.clear();
                    this.calendar.setTimeInMillis(time);
                    int hourValue = hour;
                    if (hourValue < 0) {
                        hourValue = this.calendar.get(Calendar.HOUR_OF_DAY);
                    }
                    time = (((long)this.calendar.get(Calendar.YEAR)) << 36) + (((long)this.calendar.get(Calendar.MONTH)) << 32) +
                        (((long)this.calendar.get(Calendar.DAY_OF_MONTH)) << 27) + (((long)hourValue) << 22) + (((long)this.calendar.get(Calendar.MINUTE)) << 16) +
                        (((long)this.calendar.get(Calendar.SECOND)) << 10) + this.calendar.get(Calendar.MILLISECOND);
                }
            } else {
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(time);
                time = (((long)cal.get(Calendar.YEAR)) << 36) + (((long)cal.get(Calendar.MONTH)) << 32) +
                    (((long)cal.get(Calendar.DAY_OF_MONTH)) << 27) + (((long)cal.get(Calendar.HOUR_OF_DAY)) << 22) + (((long)cal.get(Calendar.MINUTE)) << 16) +
                    (((long)cal.get(Calendar.SECOND)) << 10) + cal.get(Calendar.MILLISECOND);
            }
            dbuf.putLong(socket, time);
            dbuf.putInt(socket, nanos);
        } else {
            dbuf.putLong(socket, time);
            dbuf.putInt(socket, nanos);
            if (sendTimezoneOffset) {
                dbuf.putInt(socket, TimeZone.getDefault().getOffset(time));
            }
        }
    }

    private void writeTimeVal(final SafeByteBuffer dbuf, final byte typeCode, long time, final int hour, final boolean useDefaultCalendar) throws IOException {
        if (this.isDebugEnabled) {
            String msg = "> " + TypeCodes.toString(typeCode) + " " + time;
            if (sendTimezoneOffset) {
                msg += " " + TimeZone.getDefault().getOffset(time);
            }
            this.logger.debug(msg);            
        }
        
        if (enableNanosecond && (typeCode == TypeCodes.TIMESTAMP)) {
            throw new ProtocolException("The 'enableNanosecond' is true, it means should call 'writeTimestampWithNanosecond'.");
        }

        dbuf.put(socket, typeCode);
        if (sameTimezone) {
            dbuf.putLong(socket, time);
        } else if (sendByteEncodedDate) {
            if (useDefaultCalendar) {
                synchronized (this.calendar) {
                    this.calendar.clear();
                    this.calendar.setTimeInMillis(time);
                    int hourValue = hour;
                    if (hourValue < 0) {
                        hourValue = this.calendar.get(Calendar.HOUR_OF_DAY);
                    }
                    time = (((long)this.calendar.get(Calendar.YEAR)) << 36) + (((long)this.calendar.get(Calendar.MONTH)) << 32) +
                        (((long)this.calendar.get(Calendar.DAY_OF_MONTH)) << 27) + (((long)hourValue) << 22) + (((long)this.calendar.get(Calendar.MINUTE)) << 16) +
                        (((long)this.calendar.get(Calendar.SECOND)) << 10) + this.calendar.get(Calendar.MILLISECOND);
                }
            } else {
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(time);
                time = (((long)cal.get(Calendar.YEAR)) << 36) + (((long)cal.get(Calendar.MONTH)) << 32) +
                (((long)cal.get(Calendar.DAY_OF_MONTH)) << 27) + (((long)cal.get(Calendar.HOUR_OF_DAY)) << 22) + (((long)cal.get(Calendar.MINUTE)) << 16) +
                (((long)cal.get(Calendar.SECOND)) << 10) + cal.get(Calendar.MILLISECOND);
            }
            dbuf.putLong(socket, time);
        } else {
            dbuf.putLong(socket, time);
            if (sendTimezoneOffset) {
                dbuf.putInt(socket, TimeZone.getDefault().getOffset(time));
            }
        }
    }

    public void writeDate(final Date val) throws IOException {
        if (this.stringDateTimeTimestampEncoding) {
            String s;
            synchronized (this.dateFormat) {
                s = this.dateFormat.format(val);
            }
            this.writeDataString(dbuf, null, TypeCodes.DATE, s);
        } else {
            this.writeTimeVal(TypeCodes.DATE, val.getTime());
        }
    }

    public int writeDate(final ByteBufferHolder bbh, final Date val) throws IOException {
        int size;
        if (this.stringDateTimeTimestampEncoding) {
            String s;
            synchronized (this.dateFormat) {
                s = this.dateFormat.format(val);
            }
            size = this.writeDataString(null, bbh, TypeCodes.DATE, s);
        } else {
            size = this.writeTimeVal(bbh, TypeCodes.DATE, val.getTime(), -1);
        }
        return size;
    }

    public void writeDate(final java.sql.Date val) throws IOException {
        if (this.stringDateTimeTimestampEncoding) {
            String s;
            synchronized (this.dateFormat) {
                s = this.dateFormat.format(val);
            }
            this.writeDataString(dbuf, null, TypeCodes.DATE, s);
        } else {
            this.writeTimeVal(TypeCodes.DATE, val.getTime());
        }
    }

    public int writeDate(final ByteBufferHolder bbh, final java.sql.Date val) throws IOException {
        int size;
        if (this.stringDateTimeTimestampEncoding) {
            String s;
            synchronized (this.dateFormat) {
                s = this.dateFormat.format(val);
            }
            size = this.writeDataString(null, bbh, TypeCodes.DATE, s);
        } else {
            size = this.writeTimeVal(bbh, TypeCodes.DATE, val.getTime(), -1);
        }
        return size;
    }

    public void writeTime(final Time val) throws IOException {
        if (this.stringDateTimeTimestampEncoding) {
            String s;
            synchronized (this.timeFormat) {
                s = this.timeFormat.format(val);
            }
            this.writeDataString(dbuf, null, TypeCodes.TIME, s);
        } else {
            this.writeTimeVal(TypeCodes.TIME, val.getTime());
        }
    }

    public int writeTime(final ByteBufferHolder bbh, final Time val) throws IOException {
        int size;
        if (this.stringDateTimeTimestampEncoding) {
            String s;
            synchronized (this.timeFormat) {
                s = this.timeFormat.format(val);
            }
            size = this.writeDataString(null, bbh, TypeCodes.TIME, s);
        } else {
            size = this.writeTimeVal(bbh, TypeCodes.TIME, val.getTime(), -1);
        }
        return size;
    }

    public void writeTimestamp(final Timestamp val) throws IOException {
        if (this.stringDateTimeTimestampEncoding) {
            String s;
            synchronized (this.dateTimeFormat) {
                s = this.dateTimeFormat.format(val);
            }
            this.writeDataString(dbuf, null, TypeCodes.TIMESTAMP, s);
        } else if (enableNanosecond) {
            this.writeTimestampVal(TypeCodes.TIMESTAMP, val);
        } else {
            this.writeTimeVal(TypeCodes.TIMESTAMP, val.getTime());
        }
    }

    public int writeTimestamp(final ByteBufferHolder bbh, final Timestamp val, final int hour) throws IOException {
        int size;
        if (this.stringDateTimeTimestampEncoding) {
            String s;
            synchronized (this.dateTimeFormat) {
                s = this.dateTimeFormat.format(val);
            }
            int nanos = val.getNanos();
            if (enableNanosecond && nanos != 0) {
                StringBuilder builder = new StringBuilder(32);
                builder.append(s.subSequence(0, 20));
                String zeros = "000000000";
                String nanosString = Integer.toString(nanos);
                builder.append(zeros.substring(0, 9 - nanosString.length()));
                builder.append(nanosString);
                while (builder.charAt(builder.length() - 1) == '0') {
                    builder.setLength(builder.length() - 1);
                }
                s = builder.toString();
            }
            if (hour >= 0) {
                try {
                    String withHour = null;
                    String prefix = s.substring(0, 11);
                    String suffix = s.substring(13);
                    StringBuilder builder = new StringBuilder(32);
                    if (hour < 10) {
                        builder.append(prefix).append("0").append(hour).append(suffix);
                        withHour = builder.toString();
                    } else {
                        builder.append(prefix).append(hour).append(suffix);
                        withHour = builder.toString();
                    }
                    if (withHour != null && withHour.length() == s.length()) {
                        s = withHour;
                    }
                }
                catch (Throwable t) {}
            }
            size = this.writeDataString(null, bbh, TypeCodes.TIMESTAMP, s);
        } else if (enableNanosecond) {
            size = this.writeTimestampVal(bbh, TypeCodes.TIMESTAMP, val, hour);
        } else {
            size = this.writeTimeVal(bbh, TypeCodes.TIMESTAMP, val.getTime(), hour);
        }
        return size;
    }
    
    public int writeTimestampString(SafeByteBuffer dbuf, ByteBufferHolder bbh, String val) throws IOException {
        return this.writeDataString(dbuf, bbh, TypeCodes.TIMESTAMP, val);
    }
    
    public int writeTimeString(SafeByteBuffer dbuf, ByteBufferHolder bbh, String val) throws IOException {
        if (val.length() == 8) {
            val += ".000";
        }
        return this.writeDataString(dbuf, bbh, TypeCodes.TIME, val);
    }

    public int writeDateString(SafeByteBuffer dbuf, ByteBufferHolder bbh, String val) throws IOException {
        return this.writeDataString(dbuf, bbh, TypeCodes.DATE, val);
    }
    
    private int writeDataString(final SafeByteBuffer dbuf, final ByteBufferHolder bbh, final byte typeCode, final String val) throws IOException {
        if (dbuf != null) {
            this.fieldSetup(5);
        } else {
            this.bufSetup(bbh, 5);
        }
        if (this.isDebugEnabled) {
            this.logger.debug("> " + TypeCodes.toString(typeCode) + " " + val);
        }
        if (dbuf != null) {
            dbuf.put(socket, typeCode);
        } else {
            bbh.dbuf.put(socket, typeCode);
        }
        return writeUTFString(dbuf, bbh, val);
    }
    
    public int writeInterval(final SafeByteBuffer dbuf, final ByteBufferHolder bbh, final byte intervalType, 
        final String val, final boolean writeTypeCode) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> " + TypeCodes.toString(intervalType) + " " + val);
        }
        if (writeTypeCode) {
            ensureRemaining(dbuf, bbh, 1);
            if (dbuf != null) {
                dbuf.put(socket, intervalType);
            } else {
                bbh.dbuf.put(socket, intervalType);
            }
        }
        return writeUTFString(dbuf, bbh, val) + (writeTypeCode ? 1 : 0);
    }

    public void writeDouble(final double val) throws IOException {
        this.fieldSetup(9);
        this.writeDouble(this.dbuf, val, true);
    }

    public int writeDouble(final ByteBufferHolder bbh, final double val, final boolean writeTypeCode) throws IOException {
        this.bufSetup(bbh, 8 + (writeTypeCode ? 1 : 0));
        this.writeDouble(bbh.dbuf, val, writeTypeCode);
        return 8 + (writeTypeCode ? 1 : 0);
    }

    public void writeDouble(final SafeByteBuffer dbuf, final double val, final boolean writeTypeCode) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> DOUBLE " + val);
        }
        if (writeTypeCode) {
            dbuf.put(socket, TypeCodes.DOUBLE);
        }
        dbuf.putDouble(socket, val);
    }

    public void writeString(final String val) throws IOException {
        if (zigzagString) {
            writeZigZagString(val);
        } else {
            if (val == null) {
                writeNull();
                return;
            }
            this.fieldSetup(5);
            if (this.isDebugEnabled) {
                this.logger.debug("> STRING " + val);
            }
            this.dbuf.put(socket, TypeCodes.STRING);
            this.writeUTFString(this.dbuf, null, val);
        }        
    }

    public int writeNullString(ByteBufferHolder bbh, boolean writeTypeCode) throws IOException {
        if (zigZagEncoding && enableRow2) {
            if (writeTypeCode) {
                bufSetup(bbh, 2);
                bbh.dbuf.put(socket, TypeCodes.ZIGZAG_STRING_NULLABLE);
            } else {
                bufSetup(bbh, 1);
            }
            bbh.dbuf.put(socket, (byte)5);
            return 1 + (writeTypeCode ? 1 : 0);
        } else {
            throw new IllegalStateException();
        }
    }

    public int writeString(final ByteBufferHolder bbh, final String val, final boolean writeTypeCode) throws IOException {
        if (zigzagString) {
            return enableRow2 ? writeZigZagStringNullable(bbh, val, writeTypeCode) : writeZigZagString(bbh, val, writeTypeCode);
        }
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> STRING " + val);
        }
        if (writeTypeCode) {
            bufSetup(bbh, 1);
            bbh.dbuf.put(socket, TypeCodes.STRING);
        }
        return writeUTFString(null, bbh, val) + (writeTypeCode ? 1 : 0);
    }

    public int writeDuplicateString(final ByteBufferHolder bbh) throws IOException {
        this.bufSetup(bbh, 1);
        bbh.dbuf.put(socket, (byte)7);
        return 1;
    }
    
    public int writeZigZagString(String val) throws IOException {
        if (val == null) {
            writeNull();
            return 2;
        }
        final byte[] array = getUTFArray(val);
        byte[] i32buf = null;
        int index = -1;
        if (array.length < 256) {
            i32buf = positiveZigzagCache[array.length];
            index = i32buf.length;
        } else {
            i32buf = this.i32buf.get();
            index = intToArray(array.length, i32buf);
        }
        fieldSetup(index + 1);
        dbuf.put(socket, TypeCodes.ZIGZAG_STRING);
        dbuf.put(socket, i32buf, 0, index);
        writeBytes(array, 0, array.length);
        if (terminateUTF) {
            fieldSetup(1);
            dbuf.put(socket, (byte)0);
            return index + array.length + 2;
        } else {
            return index + array.length + 1;
        }
    }
        
    public int writeZigZagString(final ByteBufferHolder bbh, final String val, final boolean writeTypeCode) throws IOException {
        if (val == null) {
            writeNull(bbh);
            return 2;
        }
        byte[] array = null;
        int arrayLength = -1;
        if (val.length() > 10000) {
            array = getUTFArray(val);
            arrayLength = array.length;
        } else {
            array = stringBuf.get();
            arrayLength = getUTFArray(val, array);
        }
        return writeZigZagString(bbh, array, arrayLength, writeTypeCode);
    }

    public int writeZigZagString(final ByteBufferHolder bbh, final byte[] array, final int arrayLength, final boolean writeTypeCode) throws IOException {
        byte[] i32buf = null;
        int index = -1;
        if (arrayLength < 256) {
            i32buf = positiveZigzagCache[arrayLength];
            index = i32buf.length;
        } else {
            i32buf = this.i32buf.get();
            index = intToArray(arrayLength, i32buf);
        }
        bufSetup(bbh, index + (writeTypeCode ? 1 : 0) + (terminateUTF ? 1 : 0) + arrayLength);
        if (writeTypeCode) {
            bbh.dbuf.put(socket, TypeCodes.ZIGZAG_STRING);
        }
        bbh.dbuf.put(socket, i32buf, 0, index);
        bbh.dbuf.put(socket, array, 0, arrayLength);
        if (terminateUTF) {
            bbh.dbuf.put(socket, (byte)0);
            return index + arrayLength + 1 + (writeTypeCode ? 1 : 0);
        } else {
            return index + arrayLength + (writeTypeCode ? 1 : 0);
        }
    }
    
    public int writeZigZagStringNullable(final ByteBufferHolder bbh, final String val, final boolean writeTypeCode) throws IOException {
        if (writeTypeCode) {
            bufSetup(bbh, 1);
            bbh.dbuf.put(socket, TypeCodes.ZIGZAG_STRING_NULLABLE);
        }
        if (val == null) {
            bufSetup(bbh, 1);
            bbh.dbuf.put(socket, (byte)5);
            return 1 + (writeTypeCode ? 1 : 0);
        }
        byte[] array = null;
        int arrayLength = 0;
        if (val.length() < 10000) {
            array = stringBuf.get();
            arrayLength = getUTFArray(val, array);
        } else {
            array = getUTFArray(val);
            arrayLength = array.length;
        }
        byte[] i32buf = null;
        int index = -1;
        if (arrayLength < 128) {
            i32buf = zigzagCache[arrayLength + 128];
            index = i32buf.length;
        } else {
            i32buf = this.i32buf.get();
            index = intToArray(intToZigZag(arrayLength), i32buf);
        }
        bufSetup(bbh, index + arrayLength);
        bbh.dbuf.put(socket, i32buf, 0, index);
        bbh.dbuf.put(socket, array, 0, arrayLength);
        return index + arrayLength + (writeTypeCode ? 1 : 0);
    }
    
    public void writeBigDecimal(final BigDecimal val) throws IOException {
        this.fieldSetup(5);
        this.writeBigDecimal(this.dbuf, null, val);
    }

    public void writeBigDecimalByBytes(final BigDecimal value) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> BIG_DECIMAL " + value);
        }
        final BigInteger bi = value.unscaledValue();
        final byte[] mantisse = bi.toByteArray();

        if ((value.scale() > 127) || (value.scale() < -128) || (mantisse.length > 127)) {
            this.writeString(value.toPlainString());
            return;
        }
        this.fieldSetup(3 + mantisse.length);
        dbuf.put(socket, TypeCodes.BIG_DECIMAL);  	//send type code
        dbuf.put(socket, (byte)(mantisse.length+1));  //send length of unscaledValue + 1
        dbuf.put(socket, (byte)(value.scale())); //send scale 
        for (int i = mantisse.length-1; i >= 0; i--) {
            dbuf.put(socket, mantisse[i]); // send unscaledValue
        }
    }

    public int writeBigDecimal(final ByteBufferHolder bbh, final BigDecimal val) throws IOException {
        this.bufSetup(bbh, 5);
        return this.writeBigDecimal(null, bbh, val) + 5;
    }

    public int writeInternalBigDecimal(final ByteBufferHolder bbh, final BigDecimal val) throws IOException {
        if (enableBytesDecimal) {
            return this.writeBigDecimalByBytes(bbh, val);
        }
        if (bigDecimalPlainString) {
            String str = val.toPlainString();
            if (stripTrailingZeros) {
                str = stripBigDecimalTrailingZeros(str);
            }
            return this.writeBigDecimal(bbh, str);
        }
        return this.writeBigDecimal(bbh, val.toString());
    }
    
    public int writeBigDecimal(final ByteBufferHolder bbh, final String val) throws IOException {
        this.bufSetup(bbh, 5);
        return this.writeBigDecimal(null, bbh, val) + 5;
    }
    
    public int writeBigDecimalByBytes(final ByteBufferHolder bbh, final BigDecimal value) throws IOException {
        final BigInteger bi = value.unscaledValue();
        if (bi.signum() == 0) {
            int scale = value.scale();
            if ((scale > 127) || (scale < -128)) {
                scale = 0;
            }
            if (enableDecimalLong) {
                if (stripTrailingZeros || scale == 0) {
                    return writeLong(bbh, 0L, true);
                }
                int output = writeZigZagLong(bbh, TypeCodes.BIG_DECIMAL_LONG, 0L, true);
                bbh.dbuf.put(socket, (byte)scale);
                return output + 1;
            }
            this.bufSetup(bbh, 4);
            bbh.dbuf.put(socket, TypeCodes.BIG_DECIMAL);                    // decimal-bytes type code
            bbh.dbuf.put(socket, (byte)2);                                       // size of unscaledValue + 1
            bbh.dbuf.put(socket, (byte)scale);                                   // scale
            bbh.dbuf.put(socket, (byte)0);                                       // unscaledValue
            return 4;
        }
        if (stripTrailingZeros && value.scale() > 0 && value.scale() < 128 && value.scale() > - 129) {
            return stripTrailingZeros(bi, value.scale(), bbh);
        }
        final byte[] mantisse = bi.toByteArray();

        if ((value.scale() > 127) || (value.scale() < -128) || (mantisse.length > 127)) {
            return this.writeString(bbh, value.toPlainString(), true);
        }

        if (this.enableDecimalLong && bi.bitLength() < 64) {
            long lo = bi.longValue();
            int scale = value.scale();
            if (scale == 0) {
                return writeLong(bbh, lo, true);
            }
            int output = writeZigZagLong(bbh, TypeCodes.BIG_DECIMAL_LONG, lo, true);
            bbh.dbuf.put(socket, (byte)scale);
            return output + 1;
        }

        int output = 3;
        this.bufSetup(bbh, 3 + mantisse.length);
        bbh.dbuf.put(socket, TypeCodes.BIG_DECIMAL);  	                                 // decimal-bytes type code
        bbh.dbuf.put(socket, (byte)(mantisse.length+1));                     // length of unscaledValue + 1
        bbh.dbuf.put(socket, (byte)(value.scale()));                         // scale 
        for (int i = mantisse.length-1; i >= 0; i--) {
            bbh.dbuf.put(socket, mantisse[i]);             // unscaledValue
            ++output;
        }
        return output;
    }

    public int writeDecfloat(final ByteBufferHolder bbh, final BigDecimal value) throws IOException {
        if (bigDecimalPlainString || value.scale() < -128 || value.scale() > 127) {
            return this.writeString(bbh, value.toString(), true);
        }

        BigInteger bi = value.unscaledValue();
        bbh.dbuf.put(socket, TypeCodes.DECFLOAT);        // decimal-bytes type code
        byte[] mantisse = bi.toByteArray();
        bbh.dbuf.put(socket, (byte)(mantisse.length + 1));   // length of unscaledValue byte array + 1
        bbh.dbuf.put(socket, (byte)(value.scale()));         // scale 
        for (int i = mantisse.length-1; i >= 0; i--) {
            bbh.dbuf.put(socket, mantisse[i]);  // unscaledValue as byte array
        }
        return mantisse.length + 3;    // returns length of encoded array
    }

    public int stripTrailingZeros(BigInteger bi, final int scale, final ByteBufferHolder bbh) throws IOException {
        int scale2 = scale;
        while (!bi.testBit(0) && checkMoreThanTen(bi)) {
            if (bi.bitLength() < 64) {
                long lo = bi.longValue();
                while (Math.abs(lo) >= 10 && lo % 10 == 0) {
                    lo /= 10;
                    --scale2;
                }
                if (enableDecimalLong) {
                    if (scale2 == 0) {
                        return writeLong(bbh, lo, true);
                    }
                    int output = writeZigZagLong(bbh, TypeCodes.BIG_DECIMAL_LONG, lo, true);
                    bbh.dbuf.put(socket, (byte)scale2);
                    return output + 1;
                }
                bi = BigInteger.valueOf(lo);
                break;
            }
            BigInteger[] result = bi.divideAndRemainder(BigInteger.TEN);
            if (result[1].compareTo(BigInteger.ZERO) != 0) {
                break;
            } else {
                bi = result[0];
                --scale2;
            }
        }

        byte[] byteArray = bi.toByteArray();
        this.bufSetup(bbh, 3 + byteArray.length);
        bbh.dbuf.put(socket, TypeCodes.BIG_DECIMAL);    // decimal-bytes type code
        bbh.dbuf.put(socket, (byte)(byteArray.length + 1));    // size of unscaledValue + 1
        bbh.dbuf.put(socket, (byte)scale2);    // scale
        for (int i = byteArray.length-1; i >= 0; i--) {
            bbh.dbuf.put(socket, byteArray[i]);    // unscaledValue
        }
        return byteArray.length + 3;

    }

   private static boolean checkMoreThanTen(BigInteger bi) {
        if (bi.signum() == 0) {
            return false;
        }
        if (bi.signum() > 0) {
            return bi.compareTo(BigInteger.TEN) > 0;
        } else {
            return bi.compareTo(NEGATIVE_TEN) < 0;
        }
    }

    private int writeBigDecimal(final SafeByteBuffer dbuf, final ByteBufferHolder bbh, final BigDecimal val) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> BIG_DECIMAL " + val);
        }
        if (dbuf != null) {
            dbuf.put(socket, TypeCodes.BIG_DECIMAL);
        } else {
            bbh.dbuf.put(socket, TypeCodes.BIG_DECIMAL);
        }
        if (bigDecimalPlainString) {
            return this.writeUTFString(dbuf, bbh, val.toPlainString());
        }
        return this.writeUTFString(dbuf, bbh, val.toString());
    }

    private int writeBigDecimal(final SafeByteBuffer dbuf, final ByteBufferHolder bbh, final String val) throws IOException {
        if (this.isDebugEnabled) {
            this.logger.debug("> BIG_DECIMAL " + val);
        }
        if (dbuf != null) {
            dbuf.put(socket, TypeCodes.BIG_DECIMAL);
        } else {
            bbh.dbuf.put(socket, TypeCodes.BIG_DECIMAL);
        }
        return this.writeUTFString(dbuf, bbh, val);
    }

    private static String stripBigDecimalTrailingZeros(String str) {
        int dotIdx = str.lastIndexOf('.');

        if (dotIdx < 0)
            return str;

        int lastIdx = str.length()-1;
        char ch = 0;
        for ( ; lastIdx > dotIdx && (ch=str.charAt(lastIdx)) == '0'; lastIdx--)
            ;
        if (ch == '.')
            lastIdx--;

        if (lastIdx <= 0)
            return "0";

        if (lastIdx == dotIdx)
            lastIdx--;

        return str.substring(0, lastIdx+1);
    }

    private int writeUTFString(final SafeByteBuffer dbuf, final ByteBufferHolder bbh, final String val) throws IOException {
        if (bbh == null) {
            return writeUTFString(dbuf, bbh, getUTFArray(val));
        }
        int i;
        int bytelen;
        final int strlen = val.length();
        switch (strlen) {
            case 0:
                ensureRemaining(null, bbh, 5);
                bbh.dbuf.putInt(socket, 0);
                if (terminateUTF) {
                    bbh.dbuf.put(socket, (byte)0);
                    return 5;
                } else {
                    return 4;
                }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                ensureRemaining(null, bbh, 4 + val.length() + (terminateUTF ? 1 : 0));
                final int index = bbh.dbuf.position(socket);
                bbh.dbuf.position(socket, index + 4);
                for (i = 0; i < strlen; ++i) {
                    final int c = val.charAt(i);
                    if (c >= 1 && c <= 127) {
                        bbh.dbuf.put(socket, (byte)c);
                    } else if (c > 2047) {
                        bbh.ensureRemaining(strlen - i + 2 + (terminateUTF ? 1 : 0));
                        bbh.dbuf.put(socket, (byte)(0xE0 | (c >> 12 & 0xF)));
                        bbh.dbuf.put(socket, (byte)(0x80 | (c >> 6 & 0x3F)));
                        bbh.dbuf.put(socket, (byte)(0x80 | (c >> 0 & 0x3F)));
                    } else {
                        bbh.ensureRemaining(strlen - i + 1 + (terminateUTF ? 1 : 0));
                        bbh.dbuf.put(socket, (byte)(0xC0 | (c >> 6 & 0x1F)));
                        bbh.dbuf.put(socket, (byte)(0x80 | (c >> 0 & 0x3F)));
                    }
                }
                bytelen = bbh.dbuf.position(socket) - (index + 4);
                bbh.dbuf.putInt(socket, index, bytelen);
                if (terminateUTF) {
                    bbh.dbuf.put(socket, (byte)0);
                    return bytelen + 5;
                }
                return bytelen + 4;
            default:
                final int padding = terminateUTF ? 5 : 4;
                ensureRemaining(null, bbh, padding + strlen * 3);
                final byte[] bufArray = bbh.dbuf.array(socket);
                final int originalPosition = bbh.dbuf.position(socket);
                int j = originalPosition + 4;
                for (final char c : val.toCharArray()) {
                    if (c >= '\u0001' && c <= '\u007f') {
                        bufArray[j++] = (byte)c;
                    } else if (c > '\u07ff') {
                        bufArray[j++] = (byte)(0xE0 | (c >> 12 & 0xF));
                        bufArray[j++] = (byte)(0x80 | (c >> 6 & 0x3F));
                        bufArray[j++] = (byte)(0x80 | (c >> 0 & 0x3F));
                    } else {
                        bufArray[j++] = (byte)(0xC0 | (c >> 6 & 0x1F));
                        bufArray[j++] = (byte)(0x80 | (c >> 0 & 0x3F));
                    }
                }
                final int length = j - 4 - originalPosition;
                bufArray[originalPosition + 0] = (byte)(length >> 24);
                bufArray[originalPosition + 1] = (byte)(length >> 16);
                bufArray[originalPosition + 2] = (byte)(length >>  8);
                bufArray[originalPosition + 3] = (byte)(length >>  0);
                if (terminateUTF) {
                    bufArray[j] = 0;
                }
                bbh.dbuf.position(socket, originalPosition + length + padding);
                return length + padding;
        }
    }

    private int writeUTFString(SafeByteBuffer dbuf, final ByteBufferHolder bbh, final byte[] array) throws IOException {
        ensureRemaining(dbuf, bbh, 4 + (terminateUTF ? 1 : 0) + (bbh == null ? 0 : array.length));
        if (dbuf == null) {
            dbuf = bbh.dbuf;
        }
        dbuf.putInt(socket, array.length);
        if (bbh == null) {
            writeBytes(array, 0, array.length);
            ensureRemaining(dbuf, null, 1);
        } else {
            dbuf.put(socket, array, 0, array.length);
        }
        if (terminateUTF) {
            dbuf.put(socket, (byte)0);
        }
        return array.length + 4 + (terminateUTF ? 1 : 0);
    }

    private static byte[] getUTFArray(final String val) throws IOException {
        final int strlen = val.length();
        final ByteArrayOutputStream os = new ByteArrayOutputStream(val.length());
        for (int i = 0; i < strlen; ++i) {
            final int c = val.charAt(i);
            if (c >= 1 && c <= 127) {
                os.write((byte)c);
            } else if (c > 2047) {
                os.write((byte)(0xE0 | (c >> 12 & 0xF)));
                os.write((byte)(0x80 | (c >> 6 & 0x3F)));
                os.write((byte)(0x80 | (c >> 0 & 0x3F)));
            } else {
                os.write((byte)(0xC0 | (c >> 6 & 0x1F)));
                os.write((byte)(0x80 | (c >> 0 & 0x3F)));
            }
        }
        return os.toByteArray();
    }
    
    private static int getUTFArray(final String val, byte[] array) {
        final int strlen = val.length();
        int j = 0;
        for (int i = 0; i < strlen; ++i) {
            final int c = val.charAt(i);
            if (c >= 1 && c <= 127) {
                array[j++] = (byte)c;
            } else if (c > 2047) {
                array[j++] = (byte)(0xE0 | (c >> 12 & 0xF));
                array[j++] = (byte)(0x80 | (c >> 6 & 0x3F));
                array[j++] = (byte)(0x80 | (c >> 0 & 0x3F));
            } else {
                array[j++] = (byte)(0xC0 | (c >> 6 & 0x1F));
                array[j++] = (byte)(0x80 | (c >> 0 & 0x3F));
            }
        }
        return j;
    }
    
    private void ensureRemaining(final SafeByteBuffer dbuf, final ByteBufferHolder bbh, final int minRemaining) throws IOException {
        if (dbuf != null) {
            if (dbuf.remaining(socket) < minRemaining) {
                this.flush();
            }
        } else {
            bbh.ensureRemaining(minRemaining);
        }
    }

    public void writeBinary(final byte[] arr) throws IOException {
        this.fieldSetup(5);
        if (this.isDebugEnabled) {
            this.logger.debug("> BYTE[" + arr.length + "] " + arr);
        }
        this.dbuf.put(socket, TypeCodes.BINARY);
        this.dbuf.putInt(socket, arr.length);
        this.writeBytes(arr, 0, arr.length);
    }

    private void writeBytes(final byte[] arr, int offset, final int arrlen) throws IOException {
        int length;
        while (offset < arrlen) {
            if (!this.dbuf.hasRemaining(socket)) {
                this.flush();
            }
            length = Math.min(this.dbuf.remaining(socket), arrlen - offset);
            this.dbuf.put(socket, arr, offset, length);
            offset += length;
        }
    }

    public int writeRawBytes(final ByteBufferHolder bbh, final byte[] arr, int offset, final int arrlen) throws IOException {
        bufSetup(bbh, arrlen);
        bbh.dbuf.put(socket, arr, offset, arrlen);
        return arrlen;
    }

    public int writeBinary(final ByteBufferHolder bbh, final byte[] arr, final boolean writeTypeCode) throws IOException {
        this.bufSetup(bbh, 4 + (writeTypeCode ? 1 : 0));
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> BYTE[" + arr.length + "] " + arr);
        }
        if (writeTypeCode) {
            bbh.dbuf.put(socket, TypeCodes.BINARY);
        }
        bbh.dbuf.putInt(socket, arr.length);
        bbh.ensureRemaining(arr.length);
        bbh.dbuf.put(socket, arr, 0, arr.length);
        return arr.length + 4 + (writeTypeCode ? 1 : 0);
    }

    public void writeBlob(final Blob blob) throws IOException {
        if (blob == null) {
            writeNull();
            return;
        }
        byte[] arr;
        try {
            arr = blob.getBytes(1L, (int)blob.length());
        }
        catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        }
        this.fieldSetup(5);
        if (this.isDebugEnabled) {
            this.logger.debug("> BLOB " + blob);
        }
        this.dbuf.put(socket, TypeCodes.BLOB);
        this.dbuf.putInt(socket, arr.length);
        this.writeBytes(arr, 0, arr.length);
    }

    public int writeBlob(final ByteBufferHolder bbh, final Blob blob) throws IOException {
        byte[] arr;
        try {
            arr = blob.getBytes(1L, (int)blob.length());
        }
        catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        }
        return this.writeBlob(bbh, arr, true);
    }

    public int writeBlob(final ByteBufferHolder bbh, final byte[] arr, final boolean writeTypeCode) throws IOException {
        this.bufSetup(bbh, 4 + (writeTypeCode ? 1 : 0));
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> BLOB " + arr);
        }
        if (writeTypeCode) {
            bbh.dbuf.put(socket, TypeCodes.BLOB);
        }
        bbh.dbuf.putInt(socket, arr.length);
        bbh.ensureRemaining(arr.length);
        bbh.dbuf.put(socket, arr, 0, arr.length);
        return arr.length + 4 + (writeTypeCode ? 1 : 0);
    }

    public void writeClob(final Clob clob) throws IOException {
        if (clob == null) {
            writeNull();
            return;
        }
        String val;
        try {
            val = clob.getSubString(1L, (int)clob.length());
        }
        catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        }
        this.fieldSetup(5);
        if (this.isDebugEnabled) {
            this.logger.debug("> CLOB " + clob);
        }
        this.dbuf.put(socket, TypeCodes.CLOB);
        this.writeUTFString(this.dbuf, null, val);
    }

    public int writeClob(final ByteBufferHolder bbh, final Clob clob) throws IOException {
        String val;
        try {
            val = clob.getSubString(1L, (int)clob.length());
        }
        catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        }
        return this.writeClob(bbh, val, true);
    }

    public int writeClob(final ByteBufferHolder bbh, final String val, final boolean writeTypeCode) throws IOException {
        this.bufSetup(bbh, 4 + (writeTypeCode ? 1 : 0));
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> CLOB " + val);
        }
        if (writeTypeCode) {
            bbh.dbuf.put(socket, TypeCodes.CLOB);
        }
        return this.writeUTFString(null, bbh, val) + 4 + (writeTypeCode ? 1 : 0);
    }

    public void writeCursorId(final CursorId cursorId) throws IOException {
        this.writeCursorId(cursorId.getId());
    }

    public void writeCursorId(final String cursorId) throws IOException {
        this.fieldSetup(5);
        if (this.isDebugEnabled) {
            this.logger.debug("> CURSOR_ID " + cursorId);
        }
        this.dbuf.put(socket, TypeCodes.CURSOR_ID);
        this.writeUTFString(this.dbuf, null, cursorId);
    }

    public void sendCommand() throws IOException {
        sendCommand(null, null);
    }
    
    public void sendCommand(final String sessionId, final String requestId) throws IOException {
        if (!this.commandTerminated) {
            this.commandEnd();
            this.commandTerminated = true;
        }
        if (!this.dbuf.hasRemaining(socket)) {
            this.flush();
        }
        this.dbuf.put(socket, TypeCodes.END);
        this.logger.debug("> END");
        this.logger.debug("====");
        this.flush(sessionId, requestId);
        this.reset();
    }

    public void writeFooter(final ByteBufferHolder bbh) throws IOException {
        if (!bbh.isCommandTerminated()) {
            this.commandEnd(bbh);
            bbh.setCommandTerminated(true);
        }
        bbh.ensureRemaining(2);
        bbh.dbuf.put(socket, TypeCodes.END);
        bbh.getLogger().debug("> END");
        bbh.getLogger().debug("====");
    }
}
