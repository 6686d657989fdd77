/*
 * Wraps one NIO socket channel, optionally with an SSL engine, and drives its connect, read, write
 * and close life cycle for a selector loop. The encoder and decoder built in the constructor
 * handle input and output processing, and most setters here only forward coding flags to one or
 * both of them. Subclasses supply the callbacks (channelConnect, channelClosePending,
 * channelCloseFinish, command handling) and the resource bundle that the msg helpers read.
 * Registration happens once, since a second register call throws IllegalStateException. After
 * that, processInput and processOutput handle selector events, and closing is split between
 * registerForClose, which marks the close and notifies the subclass, and finishClose, which
 * cancels the selector key. connectLock guards the selection key and the closed flag, while the
 * static counters total traffic across every instance.
 */
package cs.jdbc.driver.protocol;

import cs.jdbc.driver.DriverOptions;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLEngine;

/**
 * Low-level socket connection and channel handler. Handles both synchronous socket I/O and asynchronous NIO channel
 * callbacks.
 */
public abstract class ChannelConnection
{
    /**
     * Process-wide traffic totals shared by every connection. read and write add the count each
     * channel call returned and increment the call counters; the atomics keep updates from several
     * threads from being lost.
     */
    public static AtomicLong bytesRead = new AtomicLong();
    public static AtomicLong bytesWritten = new AtomicLong();
    public static AtomicLong numReads = new AtomicLong();
    public static AtomicLong numWrites = new AtomicLong();

    /**
     * Special commands used for cluster connections.
     */
    public static final String SYN_CLUSTER_LIST_CMD = "result -2 -2";
    public static final String CLEAR_CLUSTER_LIST = "Null";

    /**
     * Source of connection ids. It is read and incremented only under the class lock in the
     * constructor, so the first connection gets id "1" and each later one gets the next number.
     */
    private static long connectionCounter = 1;

    private Logger logger;
    protected SocketChannel channel;
    private String connectionId;
    private final WireEncoder encoder; // writes to socket
    protected WireDecoder decoder;  // reads input stream from socket
    private SelectionKey selectionKey;   // set when the channel is registered with a selector
    private int connectTimeout;

    private boolean connectionInitialized; // socket connection initial handshaking completed
    private boolean connectionClosed; // set once close has been initiated
    /**
     * Set only by finishConnect when completing the connect throws; it stays null otherwise.
     */
    private String connectErrorMessage;
    private final Object connectLock; // used during socket connection, close, and initial handshake

    /**
     * Handed out by getWriteLock for callers that coordinate writes; read and write in this class
     * do not synchronize on it.
     */
    private Object writeLock;
    private String protocolVersion;

    private SSLEngine sslEngine; // null if SSL is disabled
    private Object sslWrapLock; // null if sslEngine is null; otherwise, locks for SSLEngine.wrap()/unwrap()
    private Object sslUnwrapLock;
    /**
     * Both are set by registerForClose. The cause keeps the first non-null value passed in, even
     * if the close had already been initiated by an earlier call.
     */
    private boolean isInternalClose;
    private Throwable internalCloseCause;
    /**
     * Filled by captureCloseStackTrace with an Exception whose stack trace shows the first caller.
     */
    private Throwable closeStackTrace;
    
    
	/**
	 * Fetch limits start at the driver defaults and are only stored here, read and changed through
	 * the accessors at the end of the class.
	 */
	protected int fetchRows = DriverOptions.DEFAULT_FETCH_ROWS;
	protected int fetchBytes = DriverOptions.DEFAULT_FETCH_BYTES;
	
	/**
	 * When true, printLog drops the "prematurely closed the connection." message instead of
	 * logging it at info level.
	 */
	private boolean ignoreException;
	/**
	 * Cache for getHost; null means the name has not been looked up yet.
	 */
	private String hostName = null;
    /**
     * Both start as "<unknown>" and are replaced on the first successful lookup. While they remain
     * "<unknown>", every getter call tries the lookup again.
     */
    private String localHostPort = "<unknown>";
    private String remoteHostPort = "<unknown>";
    
    /**
     * printLog checks the prefix of this text to decide whether an early close from the peer is
     * worth logging.
     */
    private String lastReceivedMessage;
    
    /**
     * Mirrors the flag pushed to the encoder and decoder so that hasSameTimezone can report it.
     */
    private boolean sameTimezone = false;
	private boolean prepareOptimization = false;

	private boolean sendWarnings;

    
    
    /**
     * Like most setters here, this only forwards a coding flag. setUseBytesDecimal,
     * setTerminateUTF, setEnableRow2 and setEnableFlood reach both encoder and decoder, this one
     * and setStringDateDecoding reach only the decoder, and the zigzag, duplicate-stripping,
     * decimal and trailing-zero setters reach only the encoder.
     */
    public void setEnableCISTimestamp(boolean value)
    {
    	decoder.setEnableCISTimestamp(value);
	}
    
    public void setUseBytesDecimal(boolean value)
    {
    	encoder.setBytesDecimalCoding(value);
    	decoder.setBytesDecimalCoding(value);
	}
    
    public void setTerminateUTF(boolean b)
    {
    	encoder.setTerminateUTF(b);
    	decoder.setTerminateUTF(b);
	}

	public void setZigzagString(boolean b) 
	{
		encoder.setZigzagString(b);
	}
	
	public void setEnableRow2(boolean b)
	{
		encoder.setEnableRow2(b);
		decoder.setEnableRow2(b);
	}
	
	public void setEnableFlood(boolean b)
	{
		encoder.setEnableFlood(b);
		decoder.setEnableFlood(b);
	}

	public void setStripDuplicates(boolean b)
	{
		encoder.setStripDuplicates(b);
	}
	
	public void setEnableNetezzaDecimal(boolean b)
	{
		encoder.setEnableNetezzaDecimal(b);
	}
	
	public void setUseDecimalLong(boolean value)
	{
		encoder.setDecimalLongCoding(value);
	}
	
	public void stripTrailingZeros(boolean b)
	{
		encoder.stripTrailingZeros(b);
	}
	
	public boolean isSendWarnings() {
		return sendWarnings;
	}
	
	public void setSendWarnings(boolean b) {
		this.sendWarnings = b;
	}

	// sslEngine should be non-null for secure connections, null for plain connections.
    public ChannelConnection(SSLEngine sslEngine, SocketChannel channel, Logger logger, int connectTimeout)
    {
        super();
        this.logger = logger;
        this.channel = channel;
        this.sslEngine = sslEngine;
        this.connectTimeout = connectTimeout;

        // The counter is static, so the class lock keeps two connections created at the same
        // moment from getting the same id.
        synchronized (ChannelConnection.class)
        {
            connectionId = Long.toString(connectionCounter++);
        }

        this.encoder = new WireEncoder(this);
        this.decoder = new WireDecoder(this);
        this.connectLock = new Object();
        writeLock = new Object();

        if (sslEngine != null)
        {
            sslWrapLock = new Object();
            sslUnwrapLock = new Object();
        }
    }
    
    public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public SocketChannel getSocket()
    {
        return channel;
    }

    /**
     * Get the SSLEngine for this connection.
     *
     * @return SSLEngine instance if this is an SSL connection, or null if plain connection.
     */
    public SSLEngine getSSLEngine()
    {
        return sslEngine;
    }

    public Object getSSLWrapLock()
    {
        return sslWrapLock;
    }

    public Object getSSLUnwrapLock()
    {
        return sslUnwrapLock;
    }

    public String getProtocolVersion()
    {
        return protocolVersion;
    }

    /**
     * The version is stored for getProtocolVersion and also pushed to the encoder and decoder, so
     * both are set to the same version.
     */
    public void setProtocolVersion(String version)
    {
        protocolVersion = version;
        encoder.setProtocolVersion(version);
        decoder.setProtocolVersion(version);
    }
    
    public void setSameTimezone(boolean same)
    {
    	sameTimezone = same;
    	encoder.setSameTimezone(same);
        decoder.setSameTimezone(same);
    }
    
    public boolean hasSameTimezone()
    {
    	return sameTimezone;
    }
    
    public void setEnableNanosecond(boolean request)
    {
    	encoder.setEnableNanosecond(request);
        decoder.setEnableNanosecond(request);
	}
    
    public void setPrepareOptimization(boolean optimized)
    {
    	prepareOptimization = optimized;
    }
    public boolean getPrepareOptimization()
    {
    	return prepareOptimization;
    }

    public Object getConnectLock()
    {
        return connectLock;
    }

    public Object getWriteLock()
    {
        return writeLock;
    }

    public void setStringDateDecoding(boolean b)
	{
    	decoder.setStringDateDecoding(b);
	}

	public Logger getLogger()
    {
        return logger;
    }

    public String getConnectionId()
    {
        return connectionId;
    }

    /**
     * True only while no close has been initiated and the channel reports a connection. After
     * registerForClose this returns false even if the socket is still open.
     */
    public boolean isConnected()
    {
        return (connectionClosed == false) && channel.isConnected();
    }

    public String getConnectErrorMessage()
    {
        return connectErrorMessage;
    }
    
    public void setIgnoreException(boolean ignore)
    {
    	this.ignoreException = ignore;
    }
    
    public void setLastReceivedMessage(String message)
    {
    	this.lastReceivedMessage = message;
    }
    
    /**
     * Never returns null: a missing message is reported as the four-character string "null".
     */
    public String getLastReceivedMessage()
    {
    	return lastReceivedMessage == null ? "null" : lastReceivedMessage;
    }
    

    // cached canonical host name of the local machine
    private static String localhostCanonicalHostName = null;
    
	public String getHost()
    {
		if(hostName!=null) return hostName;
        InetAddress addr = channel.socket().getInetAddress();
        // Socket.getInetAddress is null when the socket is not connected; "<unknown>" is then
        // cached, so later calls do not look again.
        if(addr==null) {
        	hostName = "<unknown>";
        	return hostName;
        }
        hostName = addr.getCanonicalHostName();
        if (hostName.equals("127.0.0.1") || hostName.equals("localhost") ) {
        	// look up the local canonical host name only once
        	if(localhostCanonicalHostName==null) {
	        	// If the local host cannot be resolved, the shared name falls back to "localhost",
	        	// so loopback peers then report as "localhost".
	        	try {
					localhostCanonicalHostName = InetAddress.getLocalHost().getCanonicalHostName();
				} catch (UnknownHostException ex) {
					localhostCanonicalHostName = "localhost";
				}
        	}
            hostName = localhostCanonicalHostName;
        }
        return hostName;
    }

    public String getHostAddr()
    {
        InetAddress addr = channel.socket().getInetAddress();
        if (addr == null)
        {
            return "<unknown>";
        }
        String hostAddr = addr.getHostAddress();
        if (hostAddr == null)
        {
            hostAddr = "<unknown>";
        }
        else if (hostAddr.equals("127.0.0.1") == true)
        {
            hostAddr = "localhost";
        }
        return hostAddr;
    }

    public int getPort()
    {
        // Socket.getPort returns 0 when the socket is not connected.
        return channel.socket().getPort();
    }

    /**
     * Gets the host name and port of the local host of this socket.
     *
     * @return the local socket address, or "<unknown>"
     */
    public String getLocalHostPort()
    {
        // A known value is returned from the cache. Only "<unknown>" triggers another lookup, so a
        // call made before the socket is bound can still succeed later.
        if (false == "<unknown>".equals(localHostPort))
        {
            // it is not unknown, return result
            return localHostPort;
        }

        try
        {
            if (channel.socket() == null)
            {
                return localHostPort;
            }
            SocketAddress localAddress = channel.socket().getLocalSocketAddress();
            localHostPort = (null == localAddress) ? "<unknown>" : localAddress.toString();
        }
        catch (Throwable e)
        {
            // ignore, leaving default "<unknown>"
        }

        return localHostPort;
    }

    /**
     * Gets the host name and port of the remote host of this socket.
     *
     * @return the remote socket address, or "<unknown>"
     */
    public String getRemoteHostPort()
    {
        // Follows the same caching rule as getLocalHostPort, but uses the peer's address.
        if (false == "<unknown>".equals(remoteHostPort))
        {
            // it is not unknown, return result
            return remoteHostPort;
        }

        try
        {
            if (channel.socket() == null)
            {
                return remoteHostPort;
            }
            SocketAddress remoteAddress = channel.socket().getRemoteSocketAddress();
            remoteHostPort = (null == remoteAddress) ? "<unknown>" : remoteAddress.toString();
        }
        catch (Throwable e)
        {
            // ignore, leaving default "<unknown>"
        }

        return remoteHostPort;
    }

    public WireEncoder getEncoder()
    {
        return encoder;
    }

    // register a non-blocking client socket for the connect event
    public void registerForConnect(Selector sel) throws ClosedChannelException
    {
        // Registering twice is refused. A non-null key means this connection is already attached
        // to a selector, either by this method or by registerForRead.
        synchronized (connectLock)
        {
            if (selectionKey != null)
            {
                throw new IllegalStateException();
            }
            // Interest covers both connect and read. The connection itself is the key's
            // attachment, so the selector loop can route events back to it.
            selectionKey = channel.register(sel, SelectionKey.OP_CONNECT | SelectionKey.OP_READ, this);
            boolean connected;

            try
            {
                // For a non-blocking connect that is still pending, this returns false and
                // OP_CONNECT stays set, so a later event can complete the connect through
                // finishConnect.
                connected = channel.finishConnect();
            }
            catch (IOException ex)
            {
                connected = false;
                // A failed connect is still reported to the subclass as completed. The close is
                // initiated first, then channelConnect is called and the initialized flag is set,
                // so processInput and processOutput do not try to finish the connect again.
                IOException iex = new IOException(msg(1906503, ex.getMessage()));
                iex.initCause(ex);
                registerForClose(iex);
                channelConnect();
                connectionInitialized = true;
            }

            if (connected)
            {
                selectionKey.interestOps(SelectionKey.OP_READ); // no longer interested in connect
                channelConnect(); // notify subclass that connect completed
                connectionInitialized = true;
            }
            // for blocking client socket, channel.finishConnect() completes immediately and returns true
        }
    }

    public boolean isConnectionInitialized()
    {
        return connectionInitialized;
    }

    /**
     * Lets a caller mark the handshake complete directly, which stops processInput and
     * processOutput from calling finishConnect.
     */
    public void connectionInitialized()
    {
        connectionInitialized = true;
    }

    // called to complete pending non-blocking connection (channel must already be registered)
    public boolean finishConnect()
    {
        // Runs the same way whether the connect succeeded, failed or is still pending.
        // channelConnect is called and the connection is marked initialized in every case, and the
        // return value tells the caller whether the socket is actually connected.
        synchronized (connectLock)
        {
            boolean connected = false;

            try
            {
                connected = channel.finishConnect();
                // Reached only when finishConnect did not throw; on failure the interest set is
                // left as it was.
                selectionKey.interestOps(SelectionKey.OP_READ); // no longer interested in connect
            }
            catch (IOException ex)
            {
                IOException iex = new IOException(msg(1906503, ex.getMessage()));
                iex.initCause(ex);
                // Kept so that callers can report the failure through getConnectErrorMessage.
                connectErrorMessage = iex.getMessage();
                registerForClose(iex);
            }

            channelConnect(); // notify subclass that connect completed
            connectionInitialized = true;

            return connected;
        }
    }
    
	
    public void registerForRead(Selector sel) throws ClosedChannelException
    {
        // Meant for a channel that is already connected. It registers for reads only and notifies
        // the subclass at once, but leaves connectionInitialized unset. Unless
        // connectionInitialized() is called, the first processInput or processOutput therefore
        // also runs finishConnect.
        synchronized (connectLock)
        {
            if (selectionKey != null)
            {
                throw new IllegalStateException();
            }
            selectionKey = channel.register(sel, SelectionKey.OP_READ, this);
            channelConnect(); // notify subclass that connect completed
        }
    }

    // register channel to receive write ready
    public abstract void registerForWrite() throws IOException;
    public void finishRegisterForWrite(Selector sel){
    	// Adds OP_WRITE while keeping OP_READ, so reads are still reported while output is
    	// pending. A prior register call is required, because selectionKey is null before one.
    	selectionKey.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
    }
    // unregister channel from receiving write ready
    public abstract void unregisterForWrite();
    
    public void finishUnregisterForWrite(Selector sel){
    	// Drops write interest and returns to read-only interest.
    	selectionKey.interestOps(SelectionKey.OP_READ);
    }

    // called after read event has been received
    public void processInput() throws IOException
    {
        if (connectionInitialized == false)
        {
            // connect event may not have been received yet, even if read event is received
            finishConnect();
        }
        // Decoding starts only after finishConnect has run, so the subclass has already been
        // notified through channelConnect when the first input is processed.
        decoder.processInput();
    }

    public int read(SafeByteBuffer dbuf) throws IOException
    {
        // Reads whatever the channel has into the buffer's internal NIO buffer. The channel's
        // count is added to the shared totals and returned unchanged.
        int n = channel.read(dbuf.getInternalBuffer(channel));
        bytesRead.addAndGet(n);
        numReads.incrementAndGet();
        return n;
    }

    // called after write ready event has been received
    public void processOutput() throws IOException
    {
        if (connectionInitialized == false)
        {
            // async connect event hasn't been received yet, but a write-ready event has been received:
            // finish the connect first
            finishConnect();
        }
        encoder.processOutput();
    }

    public int write(SafeByteBuffer dbuf, String sessionUid, String requestId) throws IOException
    {
        // A single write call, which on a non-blocking channel may accept fewer bytes than remain
        // in the buffer. The returned count is what the channel took.
        int n = channel.write(dbuf.getInternalBuffer(channel));
        bytesWritten.addAndGet(n);
        numWrites.incrementAndGet();
        return n;
    }

    public void captureCloseStackTrace() {
    	// Only the first call records a trace, so the trace shows the stack of the first caller.
    	if (closeStackTrace == null)
    		closeStackTrace = new Exception();
    }
    
    public Throwable getCloseStackTrace() {
    	return closeStackTrace;
    }
    
    public Throwable getInternalCloseCause() {
    	return internalCloseCause;
    }
    
    /**
     * Appends the full stack trace of t, in the form printStackTrace prints it, to buf.
     */
    public void printStackTrace(Throwable t, StringBuilder buf) {
    	StringWriter writer = new StringWriter();
    	t.printStackTrace(new PrintWriter(writer));
    	buf.append(writer.toString());
    }
    
	/**
	 * Decides how a close cause is logged. Null causes and IOExceptions with an empty message are
	 * dropped. An IOException whose message contains "prematurely closed the connection." is
	 * logged at info level, unless ignoreException is set, nothing has been received yet, or the
	 * last received message starts with one of the prefixes checked below; in those cases it is
	 * dropped. Every other cause goes to clientError.
	 */
	private void printLog(Throwable cause) 
    {
		if (cause == null)
			return;
		if (cause instanceof IOException)
        {
			String message = cause.getMessage();
			if (message == null || message.equals(""))
		        return;
			
            if (message.contains("prematurely closed the connection."))
            {
                if (ignoreException)
                {
                    return;
                }
                
                if(lastReceivedMessage==null)
                {
                	return;
                }
                
                // For example, a peer that closes right after a message starting with "ping"
                // produces no log entry, while a peer that closes after a message starting with
                // "query" is logged at info level.
                if(lastReceivedMessage.startsWith("cluster.heartbeat"))
                {
                	return;
                }
                if(lastReceivedMessage.startsWith("ping"))
                {
                	return;
                }
                if(lastReceivedMessage.startsWith("init"))
                {
                	return;
                }
                
                if(lastReceivedMessage.startsWith("close"))
                {
                	return;
                }
                
                if(lastReceivedMessage.startsWith("stopserver"))
                {
                	return;
                }
                
                logger.info(message);
                return;
            }
            
            
        }
		logger.clientError(cause);
	}
	
    // initiates the close; returns true if close was successfully initiated.
    public boolean registerForClose(Throwable cause)
    {
    	// The cause is recorded before the lock is taken, and only if none is recorded yet, so the
    	// first non-null cause wins even when this call then finds the close already initiated.
    	isInternalClose = true;
    	if (internalCloseCause == null)
    		internalCloseCause = cause;
    	synchronized (connectLock)
        {
            if (connectionClosed) // close already initiated
            {
                return false;
            }

            this.connectionClosed = true;
        }

        // notify parent that channel is being closed by this connection
        channelClosePending(cause);
        // Only the call that set connectionClosed gets this far, so the cause is logged at most
        // once per connection.
        printLog(cause);
        if (sslEngine != null)
        {
        	// For SSL, the engine's outbound side is closed and the encoder flushed. A flush
        	// failure is only logged, and true is still returned because the close was initiated.
        	sslEngine.closeOutbound();
	        try
	        {
	        	encoder.flush();
	        }
	        catch (IOException ex)
	        {
	        	logger.clientError("SSLEngine.closeOutbound failed", ex);
	        }
        }
        return true;
    }

    public boolean isClosePending()
    {
        return connectionClosed;
    }

    // cancels the selector registration and notifies the subclass
    public void finishClose()	
    {
        // The key is cancelled under connectLock, the same lock that guards its creation, and the
        // subclass is told afterwards, outside the lock. The socket itself is not closed here;
        // closeSocket does that.
        synchronized (connectLock)
        {
            if (selectionKey != null)
            {
                selectionKey.cancel();
            }
        }

        channelCloseFinish();
    }

    protected void closeSocket()
    {
        // Tears down in a fixed order: encoder, decoder, both socket halves, then the channel.
        // Each step has its own catch, so a failure is logged and the remaining steps still run.
        // Shutdown failures are only debug-logged, since shutting down an unconnected or closed
        // socket throws.
        try
        {
            encoder.close();
        }
        catch (Throwable ex)
        {
            logger.error("Error closing encoder", ex);
        }

        try
        {
            decoder.close();
        }
        catch (Throwable ex)
        {
        	logger.error("Error closing decoder", ex);
        }

        try
        {
            channel.socket().shutdownInput();
        }
        catch (Throwable ex)
        {
        	logger.debug("Error shutting down socket input", ex);
        }

        try
        {
        	channel.socket().shutdownOutput();
        }
        catch (Throwable ex)
        {
        	logger.debug("Error shutting down socket output", ex);
        }

        try
        {
            channel.close();
        }
        catch (Throwable ex)
        {
        	logger.error("Error closing channel", ex);
		}
	}
    
    // called after command has been decoded, and before parent has acted on response
    public abstract void commandParsed(String command, String sessionId, String requestId, String[] args, Object[] fields,
                    Object[][] rows, long bytesRead);
    public abstract void commandError(String errorMsg);

    // called after non-blocking client connect has been completed
    public abstract void channelConnect();

    // called during channel close, so parent can unload channel and release resources
    public abstract void channelClosePending(Throwable cause);

    // called after channel is closed
    public abstract void channelCloseFinish();

    /**
     * Supplies the message texts that the msg helpers format.
     */
    protected abstract ResourceBundle getResourceBundle();

    protected String msg(String key)
    {
        // ResourceBundle.getString throws MissingResourceException when the key is absent, so a
        // missing message fails the caller rather than returning null.
        return getResourceBundle().getString(key);
    }

    protected String msg(String key, String param1)
    {
        // Parameters fill the MessageFormat placeholders {0}, {1} and {2}. For example, a pattern
        // "failed: {0}" with param1 "timeout" gives "failed: timeout".
        return MessageFormat.format(getResourceBundle().getString(key), param1);
    }

    protected String msg(String key, String param1, String param2)
    {
        return MessageFormat.format(getResourceBundle().getString(key), param1, param2);
    }

    protected String msg(String key, String param1, String param2, String param3)
    {
        return MessageFormat.format(getResourceBundle().getString(key), param1, param2, param3);
    }

    protected String msg(int key)
    {
        // Numeric keys are looked up by their decimal text, so msg(42) reads the bundle entry
        // named "42".
        return msg(Integer.toString(key));
    }

    protected String msg(int key, String param1)
    {
        return msg(Integer.toString(key), param1);
    }

    protected String msg(int key, String param1, String param2)
    {
        return msg(Integer.toString(key), param1, param2);
    }

    protected String msg(int key, String param1, String param2, String param3)
    {
        return msg(Integer.toString(key), param1, param2, param3);
    }

	public int getFetchRows() {
		return fetchRows;
	}

	/**
	 * Fetch sizes are stored with no range check; zero or negative values are kept as given.
	 */
	public void setFetchRows(int fetchRows) {
		this.fetchRows = fetchRows;
	}

	public int getFetchBytes() {
		return fetchBytes;
	}

	public void setFetchBytes(int fetchBytes) {
		this.fetchBytes = fetchBytes;
	}
}
