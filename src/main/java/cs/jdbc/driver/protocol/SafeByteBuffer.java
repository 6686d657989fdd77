/*
 * Wraps a ByteBuffer so that each read, write or position move names the SocketChannel doing it.
 * The private check compares that channel with the owner by identity and only then passes the call
 * to the ByteBuffer, whose own rules on position, limit and underflow still apply. The owner is
 * fixed at construction, but setInternalBuffer can swap the buffer, and code that took the old
 * ByteBuffer from getInternalBuffer keeps the old one.
 */
package cs.jdbc.driver.protocol;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

/**
 * A ByteBuffer that belongs to one socket: every access names the socket, and a socket other than
 * the owner's is refused, so that a connection never reads or writes another connection's buffer.
 * The buffer is heap backed, since the codec works on its array.
 */
public class SafeByteBuffer {

    /**
     * Compared with != rather than equals, so only this exact channel object passes.
     */
    private final SocketChannel owner;
    private ByteBuffer buf;

    public SafeByteBuffer(SocketChannel owner, ByteBuffer buf) {
        this.owner = owner;
        this.buf = buf;
    }

    /**
     * Throws an unchecked IllegalStateException, so a wrong socket ends the caller's operation
     * instead of returning a value.
     */
    private ByteBuffer buf(SocketChannel socket) {
        if (socket != owner) {
            throw new IllegalStateException("The buffer belongs to another socket.");
        }
        return buf;
    }

    public ByteBuffer getInternalBuffer(SocketChannel socket) {
        return buf(socket);
    }

    /**
     * Replaces the buffer, as a growing holder does.
     */
    void setInternalBuffer(ByteBuffer buf) {
        // Takes no socket and makes no check; the owner stays the same.
        this.buf = buf;
    }

    public void flip(SocketChannel socket) {
        buf(socket).flip();
    }

    public void clear(SocketChannel socket) {
        buf(socket).clear();
    }

    /**
     * Clears the buffer and wipes what it held, so that a message is not left behind in memory once
     * the next one starts.
     */
    public void clearFull() {
        // Passing the owner makes the check always succeed here.
        ByteBuffer b = buf(owner);
        // Wipes the whole backing region, arrayOffset for capacity bytes, and not just the part up
        // to the limit. A buffer that is a slice of a larger array therefore clears only its own
        // part, and array() throws for a direct or read-only buffer.
        Arrays.fill(b.array(), b.arrayOffset(), b.arrayOffset() + b.capacity(), (byte) 0);
        // Sets position to 0 and limit to capacity, and drops the mark.
        b.clear();
    }

    public void compact(SocketChannel socket) {
        // Moves the unread bytes between position and limit to the start and sets position just
        // after them, ready for more bytes.
        buf(socket).compact();
    }

    public void mark(SocketChannel socket) {
        buf(socket).mark();
    }

    public void reset(SocketChannel socket) {
        // Throws InvalidMarkException when no mark is set, including after clear, compact or flip
        // has dropped it.
        buf(socket).reset();
    }

    public int position(SocketChannel socket) {
        return buf(socket).position();
    }

    public void position(SocketChannel socket, int newPosition) {
        buf(socket).position(newPosition);
    }

    public int limit(SocketChannel socket) {
        return buf(socket).limit();
    }

    public void limit(SocketChannel socket, int newLimit) {
        buf(socket).limit(newLimit);
    }

    public int remaining(SocketChannel socket) {
        return buf(socket).remaining();
    }

    public boolean hasRemaining(SocketChannel socket) {
        return buf(socket).hasRemaining();
    }

    public int capacity(SocketChannel socket) {
        return buf(socket).capacity();
    }

    public byte[] array(SocketChannel socket) {
        // Hands out the backing array itself, so writes through it bypass the socket check.
        return buf(socket).array();
    }

    public byte get(SocketChannel socket) {
        return buf(socket).get();
    }

    public void get(SocketChannel socket, byte[] dst) {
        buf(socket).get(dst);
    }

    public void get(SocketChannel socket, byte[] dst, int offset, int length) {
        buf(socket).get(dst, offset, length);
    }

    public void put(SocketChannel socket, byte b) {
        buf(socket).put(b);
    }

    public void put(SocketChannel socket, int index, byte b) {
        // The absolute put leaves the position where it is.
        buf(socket).put(index, b);
    }

    public void put(SocketChannel socket, byte[] src, int offset, int length) {
        buf(socket).put(src, offset, length);
    }

    public short getShort(SocketChannel socket) {
        // The multi-byte reads and writes use the buffer's byte order, which is big-endian unless
        // it was changed.
        return buf(socket).getShort();
    }

    public void putShort(SocketChannel socket, short value) {
        buf(socket).putShort(value);
    }

    public int getInt(SocketChannel socket) {
        return buf(socket).getInt();
    }

    public void putInt(SocketChannel socket, int value) {
        buf(socket).putInt(value);
    }

    public void putInt(SocketChannel socket, int index, int value) {
        buf(socket).putInt(index, value);
    }

    public long getLong(SocketChannel socket) {
        return buf(socket).getLong();
    }

    public void putLong(SocketChannel socket, long value) {
        buf(socket).putLong(value);
    }

    public float getFloat(SocketChannel socket) {
        return buf(socket).getFloat();
    }

    public void putFloat(SocketChannel socket, float value) {
        buf(socket).putFloat(value);
    }

    public double getDouble(SocketChannel socket) {
        return buf(socket).getDouble();
    }

    public void putDouble(SocketChannel socket, double value) {
        buf(socket).putDouble(value);
    }

    public char getChar(SocketChannel socket) {
        return buf(socket).getChar();
    }

    public void putChar(SocketChannel socket, char value) {
        buf(socket).putChar(value);
    }

    @Override
    public String toString() {
        return String.valueOf(buf);
    }
}
