package cs.jdbc.driver.protocol;

/**
 * The trace sink of the wire codec and the channel connections. The driver's kind is
 * {@code cs.jdbc.driver.ClientLogger}; each level test tells whether a line of that level is written.
 */
public interface Logger {

    /**
     * Test the level before building a message, as ByteBufferHolder.allocateDirect does, so that
     * lines not written cost no string building.
     */
    boolean isDebugEnabled();

    boolean isInfoEnabled();

    /** Whether the lines that tell of connections opening and closing are written. */
    boolean isConnEnabled();

    void debug(String msg);

    void debug(Throwable t);

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(Throwable t);

    void info(String msg, Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    /** An error met on a connection: a failed read or write, a peer that went away. */
    void clientError(Throwable t);

    void clientError(String msg, Throwable t);
}
