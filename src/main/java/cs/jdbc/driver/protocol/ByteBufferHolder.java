package cs.jdbc.driver.protocol;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLSession;

/**
 * A reply buffer that grows to hold a whole message, used by the server side of the codec through
 * the ByteBufferHolder overloads of WireEncoder. It also allocates and frees the fixed buffers of
 * the encoder and decoder.
 */
public class ByteBufferHolder {

    // room kept beyond what is asked, for the few bytes that the encoder puts without asking first,
    // such as the scale of a decimal after its long
    private static final int MARGIN = 256;

    final SafeByteBuffer dbuf;
    final SafeByteBuffer sslbuf; // null unless the connection is secure
    private final SocketChannel socket;
    private final Logger logger;
    private boolean commandTerminated;

    public ByteBufferHolder(ChannelConnection connection, int size) {
        this.socket = connection.getSocket();
        this.logger = connection.getLogger();
        this.dbuf = allocateDirect(socket, size, logger);
        if (connection.getSSLEngine() != null) {
            SSLSession session = connection.getSSLEngine().getSession();
            // Sized to the larger of the application and packet sizes, so that either kind of data
            // fits.
            this.sslbuf = allocateDirect(socket, Math.max(session.getApplicationBufferSize(), session.getPacketBufferSize()), logger);
        } else {
            this.sslbuf = null;
        }
    }

    /**
     * Allocates a buffer of the socket. It is heap backed, not direct, because the codec reads and
     * writes its array.
     */
    public static SafeByteBuffer allocateDirect(SocketChannel socket, int size, Logger logger) {
        if (logger != null && logger.isDebugEnabled()) {
            logger.debug("allocate buffer of " + size + " bytes");
        }
        return new SafeByteBuffer(socket, ByteBuffer.allocate(size));
    }

    /**
     * Frees a buffer of the socket, wiping what it held.
     */
    public static void freeDirect(SocketChannel socket, SafeByteBuffer buf) {
        buf.getInternalBuffer(socket);
        buf.clearFull();
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Empties the buffer for a new message.
     */
    public void clearFull() {
        dbuf.clearFull();
        // The flag is reset with the buffer, so a new message starts unterminated.
        commandTerminated = false;
    }

    /**
     * Grows the buffer, keeping what it holds, so that at least n more bytes fit, and the margin.
     */
    public void ensureRemaining(int n) {
        ByteBuffer old = dbuf.getInternalBuffer(socket);
        // Requires n plus the margin free. For example, capacity 1024, position 900 and n 10 leave
        // 124 bytes, fewer than 266, so the buffer grows to max(2048, 1166) = 2048.
        if (old.remaining() >= n + MARGIN) {
            return;
        }
        // Doubling keeps the number of copies logarithmic in the message size.
        ByteBuffer grown = ByteBuffer.allocate(Math.max(old.capacity() * 2, old.position() + n + MARGIN));
        // flip then put copies bytes 0 to position into the new buffer and leaves its position
        // after them, so writing goes on where it stopped.
        old.flip();
        grown.put(old);
        dbuf.setInternalBuffer(grown);
    }

    public boolean isCommandTerminated() {
        return commandTerminated;
    }

    public void setCommandTerminated(boolean commandTerminated) {
        this.commandTerminated = commandTerminated;
    }
}
