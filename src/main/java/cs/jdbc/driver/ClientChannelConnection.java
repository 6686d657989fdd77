package cs.jdbc.driver;

import org.apache.commons.codec.binary.Base64;

import com.compositesw.common.security.authentication.kerberos.Kerberos;

import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.DataReader;
import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.PerfTrace;
import cs.jdbc.driver.protocol.WireEncoder;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.Oid;

/**
 * This channel connection is used by the JDBC client.  It includes a Reader that
 * collects and processes replies from the server, allows asynchronous cancel of
 * a request's connection, and issues ping to the server if no response has been
 * received via replies. 
 */
class ClientChannelConnection extends ChannelConnection implements JdbcMessageKeys {
    private static long sessionCounter = 1;
    private static final String KEYSTORE_DEFTYPE = "JKS";
    private static final String KEYSTORE_FILE = "javax.net.ssl.keyStore";
    private static final String KEYSTORE_TYPE = "javax.net.ssl.keyStoreType";
    private static final String KEYSTORE_PASS = "javax.net.ssl.keyStorePassword";
    private static final String TRUSTSTORE_FILE = "javax.net.ssl.trustStore";
    private static final String TRUSTSTORE_TYPE = "javax.net.ssl.trustStoreType";
    private static final String TRUSTSTORE_PASS = "javax.net.ssl.trustStorePassword";
    /**
     * These values are read by handlePendingRequest on the selector thread. Only the value stored
     * last before the selector runs is acted on.
     */
    private static final int PENDING_CONNECT = 1;  // waiting for connect
    private static final int PENDING_CLOSE = 2;  // waiting for close
    private static final int PENDING_WRITE_REGISTER = 3;  // waiting for client request
    private static final int PENDING_WRITE_UNREGISTER = 4;  // waiting for client request

    /**
     * These codes are matched against the "requestStatus" value in ping replies. Codes 1 to 5 mean
     * the request is still active on the server.
     */
    private static final int REQUEST_STATUS_STARTED = 1;
    private static final int REQUEST_STATUS_RUNNING = 2;
    private static final int REQUEST_STATUS_WAITING = 3;
    private static final int REQUEST_STATUS_COMPLETED = 4;
    private static final int REQUEST_STATUS_CLOSING = 5;
    private static final int REQUEST_STATUS_SUCCESS = 6;
    private static final int REQUEST_STATUS_FAILED = 7;
    private static final int REQUEST_STATUS_TERMINATED = 8;
    private static final int REQUEST_STATUS_COMMITTED = 9;
    private static final int REQUEST_STATUS_ROLLED_BACK = 10;

    private static final int DEFAULT_STATUS_DELAY_SECONDS = 10; 

    private static final String CLIENT_PROTOCOL_VERSION = "2.3";
    private static final String PROPERTY_SSO = "sso";
    private static final String PROPERTY_SSOTOKEN = "ssoToken";
    
    private static ResourceBundle rb = ResourceBundle.getBundle(MESSAGES_BUNDLE);
    /**
     * These protocols are removed from the engine's default list in setEnabledProtocols.
     */
    private static final String[] disabledProtocols = new String[] {"SSLv2Hello", "SSLv2", "SSLv3"};
    private static String[] enabledProtocols = null;
    static {
        // enable shutdown hook that shuts down all selector threads and associated worker threads
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                ReplySelectThread t  =  ReplySelectThread.getInstanceNoCreate();
                if (t != null)  t.shutdown();
                ThreadPool.getInstance().shutdown();
            }
        });
    }
    /**
     * This count is changed only under the class lock.
     */
    private static int numOpenConnections = 0;

    private final ReplySelectThread selectThread;
    private CompositeConnection connectionImpl;  // back pointer to the JDBC level connection
    private Logger logger;  // same as the instance field in the base class
    private Throwable asyncFatalError;
    private String sessionId;
    private final Map<String,Result> requestMap;
    private boolean connectComplete;
    private final Object closeCompleteLock;
    private boolean closeComplete;
    private WireEncoder encoder;
    private int requestTimeout;
    private int dataSourceId;
    private String dataSourceName;
    private int pendingState;
    private String[] clusterServers;
    private String serverProductVersion;
    private String unsupportedMode;
    private boolean isClosing;
    private int execCount;
    private boolean canCancel;
    private int pingInterval;
    private int pingTimeoutWindow;
    private long lastPingTimeMillis;
    /**
     * Maps each ping request id to the id of the request that was waiting when the ping was sent.
     */
    private ConcurrentHashMap<String, String> pingMap;
    private String reservedSQLKeywords;
    private String supportPrepareOptimization;
    private DriverOptions options;
    private DataReader reader = new DataReader(this);

    /*
     * Used when encryption specified with remote certificate validation set to false (i.e., no SSL certificate checking).
     */
    private static TrustManager[] TRUST_ALL_CERTS = new TrustManager[] {
        new X509TrustManager() {
            // This trust manager accepts every certificate chain. It is used only when
            // validateRemoteCert is "false".
            public X509Certificate[] getAcceptedIssuers() { return null; }
            public void checkClientTrusted(X509Certificate[] certs, String authType) { }
            public void checkServerTrusted(X509Certificate[] certs, String authType) { }
            }
    };

    /**
     * Encodes the data of a request sent to the server.
     */
    static interface DataEncoder {
        void encode(WireEncoder encoder) throws IOException;
        String getRequestIdOfExec();
    }

    /**
     * Opens a client socket and connect to the server.  Then perform handshake
     * and authentication.
     * @param options
     * @throws IOException if could not connect or secure socket factory did not initialize
     * @throws SQLException if authentication failed
     * @throws GeneralSecurityException if SSL was specified but context initialization failed
     */
    ClientChannelConnection(DriverOptions options) throws IOException, SQLException, GeneralSecurityException {
        // The engine, channel and logger are made by static helpers because no instance exists
        // before super runs. openChannel starts a non-blocking connect, which registerConnection
        // later waits for.
        super(createSSLEngine(options), openChannel(options), createLogger(options), options.getConnectTimeout());
        
        // enable the reader thread
        ThreadPool.runHighPriorityJob(reader);
        
        // customize work thread idle timeout
        int workThreadIdleTimeout = options.getWorkThreadIdleTimeout();
        if (workThreadIdleTimeout > 0)
            ThreadPool.setWorkThreadIdleTimeout(workThreadIdleTimeout);
        
        logger = getLogger();
        if (logger.isDebugEnabled()) {
            logger.debug("connect " + options.getHost() + " " + options.getPort());
            if ("true".equalsIgnoreCase(options.getEncrypt())) {
                logger.debug("\n");
                logger.debug("ClientChannelConnection() SSL info");
                logger.debug("want client auth \"" + getSSLEngine().getWantClientAuth() + "\"");
                logger.debug("need client auth \"" + getSSLEngine().getNeedClientAuth() + "\"");
                logger.debug("use client mode \"" + getSSLEngine().getUseClientMode() + "\"");
                if (getSSLEngine().getSupportedCipherSuites() != null) logger.debug("cipher suites (supported) " + Arrays.asList(getSSLEngine().getSupportedCipherSuites()));
                else logger.debug("cipher suites (supported) \"N/A\"");
                if (getSSLEngine().getEnabledCipherSuites() != null) logger.debug("cipher suites (enabled) " + Arrays.asList(getSSLEngine().getEnabledCipherSuites()));
                else logger.debug("cipher suites (enabled) \"N/A\"");
                logger.debug(Arrays.toString(ClientChannelConnection.enabledProtocols));
            }
        }
        // Session ids come from a static counter under the class lock, so each connection in this
        // JVM gets a distinct id: "1", "2", and so on.
        synchronized (ClientChannelConnection.class) {
            sessionId = Long.toString(sessionCounter++);
            ++numOpenConnections;
        }
        if (logger.isConnEnabled()) {
            logger.info(getConnectionId() + " OPEN" +
                    " to=" + options.getHost() + ":" + options.getPort() +
                    " count=" + ClientChannelConnection.numOpenConnections);
        }
        requestMap = new HashMap<String,Result>();
        connectComplete = false;
        closeCompleteLock = new Object();
        closeComplete = false;
        encoder = getEncoder();  // used by ping

        setDriverOptions(options);
        // allocate ping map only if ping enabled
        if (this.pingInterval != 0 || this.pingTimeoutWindow != 0)
            pingMap = new ConcurrentHashMap<String, String>();

        // workThreadIdleTimeout is in seconds and the selector expects milliseconds. For example,
        // 30 becomes 30,000; a negative value becomes 0.
        int selectTimeout = workThreadIdleTimeout;
        if (selectTimeout < 0)
            selectTimeout = 0;
        else
            selectTimeout *= 1000;
        selectThread = ReplySelectThread.getInstance(selectTimeout);
        
        int connectTimeout = options.getConnectTimeout();
        try {
            registerConnection(connectTimeout);
            // The version check is a lexicographic String comparison, so "1.3" skips the handshake
            // while "2.0" and "2.3" perform it. Kerberos logins never perform the handshake.
            if (("2.0").compareTo(options.getServerProtocolVersion())<=0 && !DriverOptions.AUTHMETHOD_KERBEROS.equalsIgnoreCase(options.getAuthenticationMethod()))
                handshake(connectTimeout, options); 
            init(connectTimeout, options);
        } catch (SQLException ex) {
            registerForClose(ex);
            throw ex;
        } catch (IOException ex) {
            registerForClose(ex);
            throw ex;
        } catch (RuntimeException ex) {
            registerForClose(ex);
            throw ex;
        }
    }

    /** 
     * Sets driver-specific properties, called at connection setup. 
     */
    protected void setDriverOptions(DriverOptions options) {
        // dataSourceId starts at 0 until the init reply provides it.
        this.requestTimeout = options.getRequestTimeout();
        this.fetchRows = options.getFetchRows();
        this.fetchBytes = options.getFetchBytes();
        this.dataSourceId = 0;
        this.unsupportedMode = options.getUnsupportedMode();
        this.pendingState = 0;
        this.pingInterval = options.getPingInterval();
        this.pingTimeoutWindow = options.getPingTimeoutWindow();
        this.options = options;
        this.dataSourceName = options.getDataSource();
        if ("true".equalsIgnoreCase(options.getEnableCISTimestamp())) {
            this.decoder.setEnableCISTimestamp(true);
        }
    }
    
    /**
     * Returns the driver options.
     */
    public DriverOptions getDriverOptions(){
        return options;
    }

    /**
     * Called by the driver layer to indicate that there are bytes to be read from the
     * socket channel.
     */
    void readReady() {
        reader.readReady();
    }

    /**
     * Called for core JDBC methods that are not supported by the driver.
     * @param methodSig Text version of method and signature
     * @throws SQLException used to report method not defined.
     */
    void unsupported(String methodSig) throws SQLException {
        CompositeConnection.unsupported(methodSig, unsupportedMode, logger);
    }

    /**
     * Handles pending request on the connection.  This method is invoked by the Selector thread.
     */
    void handlePendingRequest(Selector selector) throws IOException {
        // A pendingState of 0 matches no case, so nothing is done.
        switch (pendingState) {
            case PENDING_CONNECT:
                registerForConnect(selector);
                break;
            case PENDING_CLOSE:
                finishClose();
                break;
            case PENDING_WRITE_REGISTER:
                finishRegisterForWrite(selector);
                break;
            case PENDING_WRITE_UNREGISTER:
                finishUnregisterForWrite(selector);
                break;
        }
    }

    /**
     * Registers for connection completion and then waits for connection.
     * Watch for timeout (if non-zero).
     * @param connectTimeout in seconds (0 = wait forever)
     * @throws IOException if timeout or connect failure
     */
    private void registerConnection(int connectTimeout) throws IOException {
        synchronized (getConnectLock()) {
            // register interest in finishing connection
            pendingState = PENDING_CONNECT;
            selectThread.registerPendingRequest(this);
            long start = System.currentTimeMillis();
            long cur = start;
            // connectTimeout is in seconds and 0 means no limit. Each wait gets only the remaining
            // time: with a timeout of 5 s and 2,300 ms already elapsed, the wait is 2,700 ms.
            // Interrupts and early wakeups just go around the loop again.
            while (!connectComplete && (connectTimeout==0 || (cur-start)<connectTimeout*1000)) {
                // wait to be woken up by selector
                try {
                    getConnectLock().wait(connectTimeout==0 ? 0 : connectTimeout*1000-(cur-start));
                } catch (InterruptedException ex) { }
                cur = System.currentTimeMillis();
            }
            // The outcome is decided by isConnected, not by the flag. The flag is cleared here so
            // a later wait on the same lock starts fresh.
            connectComplete = false;
            if (!isConnected()) {
                IOException ex;
                // The first asynchronous error recorded by channelClosePending takes priority over
                // a plain timeout. An IOException is rethrown as it is, and any other error is
                // wrapped with itself as the cause.
                if (asyncFatalError == null) {
                    // set timeout exception
                    String exMsg = getConnectErrorMessage();
                    if (exMsg == null) {
                        long end = System.currentTimeMillis();
                        exMsg = msg("1900103", getHost() + ":" + getPort(), Long.toString((end-start)/1000));
                    }
                    ex = new IOException(exMsg);
                } else if (asyncFatalError instanceof IOException) {
                    ex = (IOException)asyncFatalError;
                } else {
                    ex = new IOException(asyncFatalError.getMessage());
                    ex.initCause(asyncFatalError);
                }
                throw ex;
            }
        }
    }

    @Override
    public void registerForWrite() throws IOException {
        // NOTE: this is called on the socket thread and must wait until the Selector thread
        // completes the operation so that bytes are written in the correct sequence
        if (Thread.currentThread() == selectThread) {
            // deadlock because this method is expecting the selector thread to
            // finish the processing -- this is a bug and you should look more
            // closely at the socket code
            throw new IOException("1906508");
        }
        pendingState = PENDING_WRITE_REGISTER;
        selectThread.registerPendingRequest(this);
    }

    @Override
    public void unregisterForWrite() {
        pendingState = PENDING_WRITE_UNREGISTER;
        selectThread.registerPendingRequest(this);
    }

    @Override
    public boolean registerForClose(Throwable cause) {
        //for switch protocol from 2.0 to 1.3 for network exception
        if(cause!=null && cause instanceof SQLException){
            SQLException se = (SQLException)cause;
            String message = se.getMessage();
            if(message!=null && message.indexOf("handshake")>=0){
                options.setServerProtocolVersion("1.3");
            }
        }
    
        // The base class returns false when a close is already registered, so the open-connection
        // count is decremented only once per connection.
        if (!super.registerForClose(cause))
            return false;
        synchronized (ClientChannelConnection.class) {
            --numOpenConnections;
        }
        if (logger.isConnEnabled()) {
            logger.info(getConnectionId() + " CLOSE" +
                    " to=" + getHost() + ":" + getPort() +
                    " execs=" + execCount +
                    " count=" + numOpenConnections);
            captureCloseStackTrace();
        }
        return true;
    }

    void close() {
        // isClosing is set by channelCloseFinish, so a connection that is already closed is not
        // closed again.
        if (isClosing)
            return;
        // When the selector thread has shut down, nothing would process a pending close request.
        // The close is then finished on this thread, and the wait for it is skipped.
        boolean selectorShutdown = selectThread.isShutdown();

        try {
            // The close command does not wait for a reply. Its failures are only logged, since the
            // connection is being torn down anyway.
            sendClose(requestTimeout);
        } catch (IOException ex) {
            logger.debug(ex);
        } catch (SQLException ex) {
            logger.debug(ex);
        } finally {
            reader.shutdown();
            if (!selectorShutdown)
                registerForClose(null);
            else
                finishClose();
        }
        if (!selectorShutdown)
            waitForClose(requestTimeout);
    }

    int getRequestTimeout() {
        return requestTimeout;
    }

    void setRequestTimeout(int timeout) {
        requestTimeout = timeout;
    }

    int getDataSourceId() {
        return dataSourceId;
    }

    String getDataSourceName() {
        return dataSourceName;
    }

    String[] getClusterServers() {
        return clusterServers;
    }

    String getServerProductVersion() {
        return serverProductVersion;
    }

    String getSupportPrepareOptimization() {
        return supportPrepareOptimization;
    }

    /**
     * This method is called by the CompositeConnection to get a pointer to the
     * higher-level connection instance that created this connection.
     */
    void setConnectionImpl(CompositeConnection connectionImpl) {
        this.connectionImpl = connectionImpl;
    }

    /**
     * @return the set of Data Virtualization Server reserved SQL keywords.
     * Note, this is not the complete set of keywords that make up all
     * SQL extensions for all SQL dialects, such as DDL keywords.
     * Use  DatabaseMetaData.getSQLKeywords() to retrieve those.
     */
    String getSQLKeywords() {
        return reservedSQLKeywords;
    }

    /**
     * Creates the Logger instance to receive driver-specific log data.
     */
    private static Logger createLogger(DriverOptions options) {
        return new ClientLogger(options.getTraceLevel(), options.getTraceFile(), options.getTraceFolder());
    }
    
    /**
     * Opens a new socket channel based on target host and port.
     * @return new socket
     */
    private static SocketChannel openChannel(DriverOptions options) throws IOException {
        String host = options.getHost();
        int port = options.getPort();
        // Encrypted connections use the configured port plus 2. For example, port 9401 becomes
        // 9403.
        if ("true".equalsIgnoreCase(options.getEncrypt()))
            port += 2;
        
        // A pending interrupt would make the interruptible SocketChannel close itself during open
        // or connect, so the interrupt flag is cleared first.
        Thread.interrupted();  // clear thread interruption bit
        InetAddress hostAddr = InetAddress.getByName(host);
        /* If host and local machine address match then use "localhost"
         * as the host name.
         */
        if (hostAddr.equals(InetAddress.getLocalHost()))
            hostAddr = InetAddress.getByName("localhost");
        InetSocketAddress channelAddr = new InetSocketAddress(hostAddr, port);
        SocketChannel channel = SocketChannel.open();
        // The channel is non-blocking, so connect returns at once. The connection is finished by
        // the selector thread after a PENDING_CONNECT request.
        channel.configureBlocking(false);
        channel.socket().setTcpNoDelay(true);
        channel.connect(channelAddr);
        return channel;
    }

    /**
     * Creates the SSL engine for the driver when encryption is requested.
     * The key store and trust store are taken from the javax.net.ssl system properties.
     * When remote certificate validation is not requested, server certificates are not checked;
     * when it is requested without a trust store file, the platform's default trust store is used.
     */
    private static SSLEngine createSSLEngine(final DriverOptions options) throws GeneralSecurityException, SSLException {
        // Returns null when encryption is off. Every failure, including I/O errors while reading
        // the store files, reaches the caller as a GeneralSecurityException.
        SSLEngine sslEngine = null;
        try {
            if ("true".equalsIgnoreCase(options.getEncrypt()))    {  // then we have an encrypted session
                String certPrivateKeyStoreFile = System.getProperty(KEYSTORE_FILE);
                String certPrivateKeyStorePass = System.getProperty(KEYSTORE_PASS);
                String trustStoreFile = System.getProperty(TRUSTSTORE_FILE);
                String trustStorePass = System.getProperty(TRUSTSTORE_PASS);
                
                SSLContext sslContext = SSLContext.getInstance("TLS");
                
                KeyManager[] keyManagers = null;
                // A key store is loaded only when its file property is non-empty. The key store
                // password property must then be set too, because its characters are taken here.
                if (certPrivateKeyStoreFile != null && certPrivateKeyStoreFile.length() > 0) {
                    KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    KeyStore keyStore = loadKeyStore(new File(certPrivateKeyStoreFile),
                                                     System.getProperty(KEYSTORE_TYPE, KEYSTORE_DEFTYPE),
                                                     certPrivateKeyStorePass);
                    char[] buf = certPrivateKeyStorePass.toCharArray();
                    kmFactory.init(keyStore, buf);
                    if (buf != null)  Arrays.fill(buf, (char)0);
                    keyManagers = kmFactory.getKeyManagers();
                }
                TrustManager[] trustManagers = null;
                // Any value other than "false", including null, turns certificate validation on.
                if (!"false".equalsIgnoreCase(options.getValidateRemoteCert())) {
                  if (trustStoreFile != null && trustStoreFile.length() > 0) {
                    TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    KeyStore trustStore = loadKeyStore(new File(trustStoreFile),
                                                       System.getProperty(TRUSTSTORE_TYPE, KEYSTORE_DEFTYPE),
                                                       trustStorePass);
                    /* Note: it might be nicer to always wrap the resulting managers with our own version
                     * that wraps the problem certificate in a different exception than 
                     * SunCertPathBuilderException().  It would be nice if the error message showed
                     * the certificate contents, such as the CN, in the exception and in the trace
                     * file if enabled.
                     */
                    tmFactory.init(trustStore);
                    trustManagers = tmFactory.getTrustManagers();
                  }
                  // otherwise trustManagers stays null and the platform's default trust managers are used
                }
                else {
                    trustManagers = ClientChannelConnection.TRUST_ALL_CERTS;
                }
                // A null key manager or trust manager array makes the SSLContext use the platform
                // defaults.
                sslContext.init(keyManagers, trustManagers, null);
                sslEngine = sslContext.createSSLEngine(options.getHost(), options.getPort());
                // Hostname checking uses HTTPS rules. It is skipped when all certificates are
                // accepted or when validateRemoteHostname is "false".
                if (trustManagers != TRUST_ALL_CERTS && !"false".equalsIgnoreCase(options.getValidateRemoteHostname())) {
                    SSLParameters params = sslEngine.getSSLParameters();
                    params.setEndpointIdentificationAlgorithm("HTTPS");
                    sslEngine.setSSLParameters(params);
                }
                setEnabledProtocols(sslEngine);
                // Client mode must be set before the engine starts its handshake.
                sslEngine.setUseClientMode(true);
            }
            return sslEngine;
        }
        catch (Exception cse) {
            throw new GeneralSecurityException(cse);
        }
    }
    
    /**
     * The whole store file is read into memory and the file is closed before the KeyStore is
     * loaded from those bytes. A null password is passed on to KeyStore.load as null.
     */
    private static KeyStore loadKeyStore(File ksFile, String ksType, String ksPassword) throws Exception   {
        InputStream is = new FileInputStream(ksFile);
        byte[] ksBytes = null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(2*1024);
            byte[] buf = new byte[2*1024];
            int len = 0;
            while ((len = is.read(buf)) > 0) {
                os.write(buf, 0, len);
            }
            ksBytes = os.toByteArray();
        }
        finally  {
            if (is != null)  is.close();
        }
    
        KeyStore ks = KeyStore.getInstance(ksType);
        char[] chars = (ksPassword != null) ? ksPassword.toCharArray() : null;
        try  {
            ks.load(new ByteArrayInputStream(ksBytes), chars);
        } finally  {
            // The password characters are cleared whether the load succeeds or fails.
            if (chars != null)  Arrays.fill(chars, (char)0);
        }
        return ks;
    }

    /**
     * Handles commands received from the server, including responses to
     * commands initiated by the client.
     * @param responseName:  result, error or noop
     * @param sessionId: null for replies from server
     * @param requestId used to coordinate requests and replies (null or nn-nnn-nnn)
     * @param args multi-line
     * @param fields first multi-line result
     * @param rows can be null for replies from server
     */
    @Override
    public void commandParsed(String responseName, String sessionId, String requestId, String[] args, Object[] fields, Object[][] rows, long bytesRead)
    {
        if (!responseName.equals("result") &&
            !responseName.equals("error") &&
            !responseName.equals("noop")) {
            logger.error(msg("1906509", responseName));
            return;
        }

        
        setLastReceivedMessage(responseName + " " + sessionId + " " + requestId);
        boolean flood = false;
        boolean lastpart = false;
        if (getEncoder().isEnableFlood() && args != null) 
        {
            // The first "nextpart" or "lastpart" argument found decides the flag, and the scan
            // stops there. Without either, the reply is a normal one.
            for (String x: args){
                if("nextpart".equals(x)){
                    flood = true;
                    break;
                }
                else if("lastpart".equals(x)){
                    lastpart = true;
                    break;
                }
            }
        }
        Result result;
        synchronized (requestMap) {
            // A flood part that is not the last leaves the Result in the map for the parts that
            // follow; a last part or a normal reply removes it.
            result  = (flood && !lastpart) ? requestMap.get(requestId) : requestMap.remove(requestId);
        }
        String pingSourceRequestId = null; 
        if (pingMap!=null) {
            pingSourceRequestId = pingMap.remove(requestId);
        }
        if (result != null) {
            if (result.getRequestName().equals("close"))
                registerForClose(null);
            if (flood || result.isFlood()) {
                // The caller is woken only by the first part, the one that arrives while the
                // Result holds no rows yet. Later parts are added without a notify.
                boolean first = result.hasRows(); 
                result.setFlood(flood);
                result.addResponse(responseName, args, fields, rows);
                if(!first) {
                    synchronized (result) {
                        result.notify();  // wake up caller
                    }
                }
            } else {
                synchronized (result) {
                    result.setResponse(responseName, args, fields, rows);
                    result.notify();  // wake up caller
                }
            }
        } else if (pingSourceRequestId!=null) {
            // don't log this to avoid flooding users with ping messages
            lastPingTimeMillis = System.currentTimeMillis();
            synchronized (requestMap) {
                result = requestMap.get(pingSourceRequestId);
            }
            StringBuilder exMsg = new StringBuilder();
            if (result!=null && result.getRequestIdOfExec()!=null && isExpiredRequest(rows, result.getRequestIdOfExec(), exMsg)) {
                synchronized (result) {
                    result.setCancelled(exMsg.toString());
                    result.notify();  // wake up caller
                }
            }
        } else if ("error".equals(responseName)) {
            result = new Result("unknown", null, this);
            result.setResponse(responseName, args, fields, rows);
            try {
                checkErrorResponse(result);
                asyncCancel(requestId);
            } catch (SQLException ex) {
                registerForClose(ex);
            }
        } else {
            // don't log this to avoid flooding users with ping messages
            lastPingTimeMillis = System.currentTimeMillis();
            if ("result -2 -2".equals(responseName + " " + sessionId + " " + requestId))
                ;// ignore -- this is response to ping
        }
    }
    
    private boolean isExpiredRequest(Object[][] rows, final String requestIdOfExec, final StringBuilder exMsg) {

        if (rows==null) return false;
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int r=0; r<rows.length; ++r) {
            Object[] row = rows[r];
            map.clear();
            // Each row is a flat list of alternating keys and values. Keys that are not Strings
            // are skipped, and a trailing odd element is ignored. For example,
            // ["requestId","7","requestStatus",6] gives {requestId=7, requestStatus=6}.
            for (int c=0; c<row.length-1; c+=2) {
                if (row[c] instanceof String)
                    map.put((String)row[c], row[c+1]);
            }
            final String requestId = (String)map.get("requestId");
            // Only the first row whose requestId equals the exec request id decides the outcome;
            // other rows are skipped.
            if (requestId!=null && requestId.equals(requestIdOfExec)) {
                final String  requestExists = (String)map.get("requestExists");
                // requestStatus must arrive as an Integer, and curTime and endTime as Longs; any
                // other type fails with a ClassCastException.
                final Integer requestStatus = (Integer)map.get("requestStatus");
                boolean isActive;
                // If requestExists is not "true" or the status is missing, the request counts as
                // gone at once.
                if (requestExists!=null && requestStatus!=null && requestExists.equals("true")) {
                    switch (requestStatus) {
                        case REQUEST_STATUS_STARTED:
                        case REQUEST_STATUS_RUNNING:
                        case REQUEST_STATUS_WAITING:
                        case REQUEST_STATUS_COMPLETED:
                        case REQUEST_STATUS_CLOSING:
                            isActive = true;
                            break;
                        default:
                            isActive = false;
                    }
                    if (!isActive) {
                        final Long curTime = (Long)map.get("curTime");
                        final Long endTime = (Long)map.get("endTime");
                        // A finished request without an end time still counts as active, so the
                        // worker can finish setting its status.
                        if (endTime==null || endTime.longValue() == 0) {
                            // give worker threads some time to complete up-stream post-processing, such as setting request status for the caller
                            isActive = true;
                        } else {
                            // This is a grace period of DEFAULT_STATUS_DELAY_SECONDS after the end
                            // time. With curTime 1,000,000 and endTime 995,000, the gap of 5,000
                            // ms is under 10,000, so the request stays active; with endTime
                            // 985,000 it counts as expired.
                            if (curTime!=null && curTime>0 && endTime!=null && endTime>0 && curTime-endTime < DEFAULT_STATUS_DELAY_SECONDS * 1000) {
                                // give worker threads some time to complete up-stream post-processing, such as setting request status for the caller
                                isActive = true;
                            }
                        }
                    }
                } else {
                    isActive = false;
                }
                if (logger.isInfoEnabled()) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("PingRequest  ");
                    if (isActive)  msg.append("ACTIVE  ");
                    else           msg.append("INACTIVE  ");
                    for (int c=0; c<row.length-1; c+=2) {
                        msg.append(row[c]);
                        msg.append("=");
                        msg.append(row[c+1]);
                        if (c<row.length-2)
                            msg.append(", ");
                    }
                    logger.info(msg.toString());
                }
                // The cancel text includes the server's exception message and stack trace when the
                // row has them.
                if (!isActive) {
                    final String exceptionMessage = (String)map.get("exceptionMessage");
                    final String exceptionStackTrace = (String)map.get("exceptionStackTrace");
                    exMsg.append("Cancelled because the request is closed in the server.");
                    if (exceptionMessage!=null || exceptionStackTrace!=null)
                        exMsg.append("  Cause: ");
                    if (exceptionMessage!=null)
                        exMsg.append(exceptionMessage);
                    if (exceptionStackTrace!=null) {
                        exMsg.append("\n");
                        exMsg.append(exceptionStackTrace);
                    }
                }
                return !isActive;
            }
        }
        return false;
    }
    
    @Override
    public void commandError(String msg) {
        logger.error(msg);
        releaseAllRequests(msg);
    }

    @Override
    public void channelConnect() {
        synchronized (getConnectLock()) {
            connectComplete = true;  // indicate connect method can proceed
            getConnectLock().notify();
        }
    }

    @Override
    public void channelClosePending(Throwable cause) {
        // Only the first error is kept; later causes do not replace it.
        if (asyncFatalError == null)
            asyncFatalError = cause;  // first error
        // register interest in closing connection
        pendingState = PENDING_CLOSE;
        selectThread.registerPendingRequest(this);
    }
    
    @Override
    public void channelCloseFinish() {
        // isClosing makes a later close() return at once. The waiting requests are released next,
        // so their callers do not keep waiting.
        isClosing = true;
        releaseAllRequests("connection closed");
        
        // call back to JDBC level connection
        if (connectionImpl != null) {
            // The JDBC connection gets a SQLException built from the first recorded error, or null
            // when the connection was closed without one.
            SQLException ex = null;
            if (asyncFatalError instanceof SQLException)
                ex = (SQLException)asyncFatalError;
            else if (asyncFatalError != null) {
                ex = new SQLException(asyncFatalError.getMessage(), "", JdbcUtil.getErrorCode(asyncFatalError));
                ex.initCause(asyncFatalError);
            }
            connectionImpl.connectionClosed(ex);
        }
        
        // close all resources associated with socket
        reader.shutdown();
        // Close completion is signalled before the socket itself is closed.
        synchronized (closeCompleteLock) {
            closeComplete = true;
            closeCompleteLock.notifyAll();
        }
        closeSocket();
    }
    
    /**
     * Cancels all pending requests and wakes up their callers.
     */
    private void releaseAllRequests(String cancelMessage) {
        // The entries are copied and the map cleared under the requestMap lock, and each Result is
        // locked only after that lock is released, so the code never holds requestMap while taking
        // a Result monitor, the reverse of the order used in invokeCommand.
        ArrayList<Result> requestList = new ArrayList<Result>();
        synchronized (requestMap) {
            Iterator<Result> iter = requestMap.values().iterator();
            while (iter.hasNext())
                requestList.add(iter.next());
            requestMap.clear();
        }
        Iterator<Result> iter = requestList.iterator();
        while (iter.hasNext()) {
            Result result = iter.next();
            synchronized (result) {
                result.setCancelled(cancelMessage);
                result.notify();  // wake up caller
            }
        }
    }
    
    /**
     * Calculates the min, ignoring zero values, of two times.
     */
    private long minTime(long t1,long t2) {
        // A zero stands for "no deadline". For example, minTime(0,5) is 5 and minTime(3,5) is 3.
        if (t1==0)  return t2;
        else if (t2==0)  return t1;
        else return Math.min(t1,t2);
    }

    /**
     * Calculates the time to wait.
     */
    private long calcWaitTime(long t1,long t2, long t3) {
        // Returns the milliseconds until the earliest nonzero deadline, or 0 when none is set, and
        // Object.wait(0) then waits with no limit.
        long t = 0;
        t = minTime(t,t1);
        t = minTime(t,t2);
        t = minTime(t,t3);
        if (t!=0) {
            t = t - System.currentTimeMillis();
            // A deadline already passed gives 1 ms, because 0 would make the wait block with no
            // limit.
            if (t<=0)
                t = 1;
        }
        return t;
    }

    /**
     * Waits for and processes responses from server.
     * Watch for timeout (if non-zero).
     */
    private void waitForResult(int timeout, Result result, String requestIdOfExec) throws IOException {
        if (!isConnected())
            throw new IOException(msg("1900100"));
        long pingIntervalMillis;
        long pingTimeoutWindowMillis;
        long requestTimeoutMillis;
        
        //request timeout should always happen first, then go to check ping
        long start = System.currentTimeMillis();
        requestTimeoutMillis = timeout!=0 ? start + timeout*1000 : 0;
        pingIntervalMillis = pingInterval!=0 ? start + pingInterval*1000 : 0;
        pingTimeoutWindowMillis = pingTimeoutWindow!=0 ? start + pingTimeoutWindow*1000 : 0;
        
        while (true) {
            /*
             * Instead of using a single long-time "wait" call, we use several shorter
             * timeouts as a 'defensive' measure.
             * If the Result.notify method is not called before the timeout, then we
             * still have a chance to send a ping message that should provoke an
             * error.  This makes the driver more robust to unusual bugs in the code
             * that would otherwise cause a hang in a single wait call.
             */
            try {
                // The caller must hold the monitor of result. The wait lasts until the nearest of
                // the three deadlines, so the loop wakes in time to send a ping or enforce a
                // timeout even when no notify comes.
                result.wait(calcWaitTime(requestTimeoutMillis, pingIntervalMillis, pingTimeoutWindowMillis));
            } catch (InterruptedException ex) { }
            long cur = System.currentTimeMillis();
            // The loop ends on a full reply, on the first part of a flood reply, on a cancel, or
            // when the request deadline passes. Ping deadlines never end the loop here.
            if (result.isComplete() || result.isFlood() || result.isCancelled() || (requestTimeoutMillis!=0 && cur>=requestTimeoutMillis) ) {
                break;
            }
            //issue ping to server if needed
            if (pingIntervalMillis!=0 && cur>=pingIntervalMillis) {
                synchronized (getWriteLock()) {
                    String pingRequestId = Result.nextRequestId();
                    // The ping id is mapped to the waiting request's id, so commandParsed can find
                    // this Result from the ping reply and cancel it if the server reports the exec
                    // request as closed.
                    pingMap.put(pingRequestId, result.getRequestId());
                    encoder.writeHeader("ping", sessionId, pingRequestId);
                    if (requestIdOfExec!=null)
                        encoder.writeArg("requestIdOfExec="+requestIdOfExec);
                    encoder.sendCommand();
                }
                // The next ping is scheduled from now, not from start. With pingInterval 30, a
                // ping sent at 31 s schedules the next one for 61 s.
                pingIntervalMillis = pingInterval!=0 ? cur + pingInterval*1000 : 0; 
            }
            // Any reply received after this wait began counts as a sign of life and moves the ping
            // timeout window forward from the time of that reply.
            if (lastPingTimeMillis>start) {
                pingTimeoutWindowMillis = pingTimeoutWindow!=0 ? lastPingTimeMillis + pingTimeoutWindow*1000 : 0;
            }
            // When no reply arrives within the window, the connection is closed and the caller
            // gets an IOException with the elapsed seconds.
            if (pingTimeoutWindowMillis!=0 && cur>=pingTimeoutWindowMillis) {
                long end = System.currentTimeMillis();
                IOException ex = new IOException(msg("1900118", Long.toString((end-start)/1000)));
                registerForClose(ex);
                throw ex;   
            }
        }

        // A flood result stays in the map so that later parts of the same reply can still be
        // matched to it.
        synchronized (requestMap) {
            if (!result.isFlood()) {
                requestMap.remove(result.getRequestId());
            }
        }
        // The checks run in a fixed order: a lost connection (except for close) comes first, then
        // a cancel, then a timeout.
        if (!isConnected() && !result.getRequestName().equals("close")) {
            // check whether this is from registerConnection() happened in a previous submit after first request
            if (asyncFatalError == null){
                // unexpected timeout: set timeout exception
                throw new IOException(msg("1900100"));
            }else if (asyncFatalError instanceof IOException) {
                IOException ex = new IOException(msg("1906507", result.getRequestName() + " " + sessionId + " " + result.getRequestId(), asyncFatalError.getMessage()));
                ex.initCause(asyncFatalError);
                throw ex;
            } else {
                IOException ex = new IOException(msg("1906507", result.getRequestName() + " " + sessionId + " " + result.getRequestId(), asyncFatalError.getMessage()));
                ex.initCause(asyncFatalError);
                throw ex;
            }
        }
        if (result.isCancelled()) {
            String msg = result.getCancelMessage();
            if (msg == null)
                msg = msg("1906506");
            throw new IOException(msg);
        }
        // On a timeout, a ping is sent first to provoke an error from a connection that is no
        // longer alive. A timed-out ping does not ping again. A timed-out init is reported with
        // the connect-timeout message.
        if (!result.isComplete() && !result.isFlood()) {  // then we didn't get response within timeout
            long end = System.currentTimeMillis();
            if(!"ping".equals(result.getRequestName()))
            {
                try {
                    ping(timeout);
                } catch (IOException ex) {
                    // don't care if this gets an exception too -- close is imminent
                    registerForClose(ex);
                } catch (SQLException ex) {
                    // don't care if this gets an exception too -- close is imminent
                    registerForClose(ex);
                }
            }
            if ("init".equalsIgnoreCase(result.getRequestName()))
                throw new IOException(msg("1900103", getHost() + ":" + getPort(), Long.toString((end-start)/1000)));
            throw new IOException(msg("1900107", getHost() + ":" + getPort(), Long.toString((end-start)/1000)));
        }
    }

    /**
     * Waits for an outstanding result indicating that the connection was closed, or the
     * specified number of seconds
     */
    public void waitForClose(int timeout) {
        // timeout is in seconds, and 0 waits until the close completes.
        if (timeout < 0)  throw new IllegalArgumentException();
        synchronized (closeCompleteLock) {
            long endTime;
            long curTime = System.currentTimeMillis();
            endTime = curTime + (timeout * 1000);
            while (!closeComplete && (timeout==0 || curTime < endTime)) {
                // wait for reader thread to be woken up when result to close is obtained
                try {
                    closeCompleteLock.wait(timeout*1000);
                } catch (InterruptedException ex) { }
                curTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Invokes the specified command, performs synchronous wait for reply,
     * and throws exceptions if any.
     * @param command (e.g., exec, call, getrows, close, etc.)
     * @param timeout in seconds
     * @param perfTraceArg optional argument added to trace perfTrace message used only by exec
     * @param dataEncoder null if no data
     */
    private Result invokeCommand(String command, int timeout, Object perfTraceArg, DataEncoder dataEncoder) throws IOException, SQLException {
        Result result = new Result(command, dataEncoder!=null ? dataEncoder.getRequestIdOfExec() : null  , this);

        // register request in map before sending to server
        synchronized (requestMap) {
            //make sure the requestId is unique
            while (requestMap.put(result.getRequestId(), result) != null)
                result.setRequestId();
        }
        if (PerfTrace.isEnabled()) {
            StringBuilder buf = new StringBuilder();
            buf.append(command);
            buf.append(" [");
            buf.append(result.getRequestId());
            buf.append("]");
            if (perfTraceArg != null) {
                buf.append(" ");
                buf.append(perfTraceArg.toString());
            }
            PerfTrace.start(buf.toString());
        }
        // The result's monitor is taken before the command is written and held until waitForResult
        // calls wait, so the reader thread cannot deliver notify for this reply before the caller
        // starts waiting.
        synchronized (result) {

            // synchronize all socket writes and send command
            synchronized (getWriteLock()) {
                boolean sendComplete = false;  // used to remove request id
                try {
                    encoder.writeHeader(result.getRequestName(), sessionId, result.getRequestId());
                    if (dataEncoder != null)  dataEncoder.encode(encoder);
                    encoder.sendCommand();
                    sendComplete = true;
                } finally {
                    // When encoding or sending throws, the request id is taken out of the map
                    // again, since the server never saw it and no reply will arrive to remove it.
                    if (!sendComplete) {
                        synchronized (requestMap) {
                            // clear out request id because we did not send it to server
                            result = requestMap.remove(result.getRequestId());
                        }
                    }
                }
            }
            try {
                // A close request returns without waiting and stays in the map; when its reply
                // arrives, commandParsed sees the "close" name and registers the close.
                if ("close".equals(command)) {
                    // close does not wait for a response
                    return result;
                }
                waitForResult(timeout, result, dataEncoder!=null ? dataEncoder.getRequestIdOfExec() : null);
            } catch (IOException ex) {
                // ensure socket is closed on error including timeout
                registerForClose(ex);
                throw ex;
            }
        }
        // process error responses
        checkErrorResponse(result);
        
        if (PerfTrace.isEnabled()) {
            StringBuilder buf = new StringBuilder();
            buf.append(command);
            buf.append(" [");
            buf.append(result.getRequestId());
            buf.append("]");
            if (perfTraceArg != null) {
                buf.append(" ");
                buf.append(perfTraceArg.toString());
            }
            PerfTrace.end(buf.toString(), getOverhead(result));
        }
        return result;
    }

    private static long getOverhead(Result result) {
        if (!PerfTrace.isEnabled())
            return -1;
        if (!result.hasArgs())
            return -1;
        String[] args = result.getArgs();
        for (int i=0; i<args.length; ++i) {
            // For example, an argument "overhead=42" gives 42. A value that is not a number throws
            // a NumberFormatException.
            if (args[i].startsWith("overhead="))
                return Long.parseLong(args[i].substring("overhead=".length()));
        }
        return -1;
    }

    /**
     * Throws a SQLException if the result has an "error" response.
     */
    private void checkErrorResponse(Result result) throws SQLException {
        if (result.getResponseName().equals("error")) {
            // The fields must be Strings. They are joined with newlines, and a reply with no
            // fields gets the text "Protocol error".
            Object[] fields = result.getFields();
            StringBuilder errMsg = new StringBuilder();
            if (fields != null) {
                for (int i=0; i<fields.length; ++i) {
                    logger.error((String)fields[i]);
                    if (i>0)
                        errMsg.append("\n");
                    errMsg.append((String)fields[i]);
                }
            }
            if (errMsg.length() == 0)
                errMsg.append("Protocol error");
            throw new SQLException(errMsg.toString(), "", JdbcUtil.getErrorCode(errMsg.toString()));
        }
    }
    
    // get user tokens with URL from DriverOptions
    public void userTokens() throws IOException, SQLException  {
        DataEncoder dataEncoder = new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                // user_tokens request with the connection URL
                encoder.writeRow();
                encoder.writeString("user_tokens");
                encoder.writeString(options.getURL());
            }
            public String getRequestIdOfExec() {
                return null;
            }
        };
        invokeCommand("userTokens", 0, null, dataEncoder).getRows();
    }

    private void init(int timeout, final DriverOptions options) throws IOException, SQLException  {
        final Properties ssoProps = new Properties();
        // The encoder reads ssoProps when it runs, so each branch below fills ssoProps before
        // calling invokeCommand.
        DataEncoder dataEncoder = new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                // protocol version
                encoder.writeArg("1.0");
                // username, password, etc.
                options.encode(encoder);
                // date as long arg
                DriverOptions.encode(encoder, "dateEncoding", "long");
                // client protocol version
                DriverOptions.encode(encoder, "clientProtocolVersion", CLIENT_PROTOCOL_VERSION);
                // prepareOptimization
                DriverOptions.encode(encoder, "prepareOptimization", "true");
                //encode for sso
                String sso = ssoProps.getProperty(PROPERTY_SSO);
                if(sso!=null){
                    DriverOptions.encode(encoder, PROPERTY_SSO, sso);
                    DriverOptions.encode(encoder, PROPERTY_SSOTOKEN, ssoProps.getProperty(PROPERTY_SSOTOKEN));
                }
            }
            public String getRequestIdOfExec() {
                return null;  // not used by init
            }
        };
        
        Result result = null;
        if(DriverOptions.AUTHMETHOD_CREDENTIAL.equalsIgnoreCase(options.getAuthenticationMethod())) {
           result = invokeCommand("init", timeout, null, dataEncoder);
        }
        else if (DriverOptions.AUTHMETHOD_KERBEROS.equalsIgnoreCase(options.getAuthenticationMethod())) {
            // The token sources are tried in order: an explicit ssoToken property, then the native
            // bridge when "native" is "true", then GSS-API.
            try {
                ssoProps.put(PROPERTY_SSO, "Kerberos");
                String ssoToken = options.getKerberosProperties().getProperty(PROPERTY_SSOTOKEN);
                if (ssoToken != null) {
                    ssoProps.put(PROPERTY_SSOTOKEN, ssoToken);
                   result = invokeCommand("init", timeout, null, dataEncoder);
                } else {
                    String spn = options.getKerberosProperties().getProperty("spn");
                    String ntLogon = options.getKerberosProperties().getProperty("native");
                    if ("true".equalsIgnoreCase(ntLogon)) { 
                        // java bridge with ntlogon
                        Kerberos kerberos = new Kerberos(null, null, options.getKerberosProperties());
                        ssoToken = Base64.encodeBase64String(kerberos.getJDBCToken(spn));
                        ssoProps.put(PROPERTY_SSOTOKEN, ssoToken);
                        result = invokeCommand("init", timeout, null, dataEncoder);
                    } else {
                        // Kerberos logins and context creation are serialized across all
                        // connections in this JVM.
                        synchronized (KerberosHelper.class) {
                            Subject subject = Subject.getSubject(AccessController.getContext());
                            // A Subject that comes from the caller's access-control context and
                            // holds a Kerberos principal is used directly. Otherwise a new Subject
                            // is logged in here.
                            boolean passedSubject = containKerberosPrincipal(subject);
                            if (!passedSubject) {
                                // create a subject, this is not from JAAS
                                subject = new Subject();
                                // have kerberos login here since this may timeout if kdc not reachable
                                KerberosHelper kerberosHelper = new KerberosHelper(subject, null, options.getKerberosProperties());
                                kerberosHelper.login();
                            }
                            GSSContext context = KerberosHelper.createClientContext(subject, spn, options.getUserGSSCredential(), new Oid("1.2.840.113554.1.2.2"));
                            // The first initSecContext call takes an empty input token.
                            byte[] token = new byte[0];
                            if (passedSubject) {
                                // from JAAS context
                                token  = context.initSecContext(token, 0, token.length);
                            } else {
                                final byte[] inputToken = token;
                                // For a Subject created here, initSecContext runs inside
                                // Subject.doAs, so the credentials from that login are used.
                                token = (byte[])Subject.doAs(subject, new PrivilegedExceptionAction(){
                                        public Object run() throws Exception {
                                            return context.initSecContext(inputToken, 0, inputToken.length);
                                        }
                                });
                            }
                            ssoToken = Base64.encodeBase64String(token);
                            ssoProps.put(PROPERTY_SSOTOKEN, ssoToken);
                            result = invokeCommand("init", timeout, null, dataEncoder);
                        }
                    }
                }
            } catch (Exception e) {
                // IOExceptions pass through unchanged; any other failure becomes a SQLException
                // with the original as its cause.
                if (e instanceof IOException) throw (IOException)e;
                else throw new SQLException(msg("1900122", e.getMessage()), e);
            }
        } else {
            throw new SQLException(msg("1900121", options.getAuthenticationMethod()));  // authentication not supported
        }
        Object[][] rows = result.getRows();
        ArrayList<String> clusterList = new ArrayList<String>();

        // This is set before the reply rows are read.
        stripTrailingZeros(true);
        if (rows != null) {
            for (int r=0; r<rows.length; ++r) {
                String key = (String)rows[r][0];
                String value = (String)rows[r][1];
                // Each reply row is a key and a value, and unknown keys are ignored. Numeric
                // values are parsed with Integer.parseInt, so a malformed number throws and closes
                // the connection in the constructor. A pingInterval sent by the server replaces
                // the one from the options.
                if (key.equals("requestTimeout"))
                    requestTimeout = Integer.parseInt(value);
                else if (key.equals("fetchRows"))
                    fetchRows = Integer.parseInt(value);
                else if (key.equals("fetchBytes"))
                    fetchBytes = Integer.parseInt(value);
                else if (key.equals("dataSourceId"))
                    dataSourceId = Integer.parseInt(value);
                else if (key.equals("cluster"))
                    clusterList.add(value);
                else if (key.equals("serverProtocolVersion"))
                    setProtocolVersion(value);
                else if (key.equals("serverProductVersion"))
                    serverProductVersion = value;
                else if (key.equals("keyword")) {
                    reservedSQLKeywords = value;
                }
                else if (key.equals("sameTimezone")) {
                    setSameTimezone(Boolean.parseBoolean(value));
                }
                else if (key.equals("enableNanosecond")) {
                    setEnableNanosecond(Boolean.parseBoolean(value));
                }
                else if (key.equals("supportPrepareOptimization"))
                    supportPrepareOptimization = value;
                else if (key.equals( "enableDecimal") ) {
                    setUseBytesDecimal(Boolean.parseBoolean(value));
                }
                else if (key.equalsIgnoreCase("terminateUTF")) {
                    setTerminateUTF(Boolean.parseBoolean(value));
                }
                else if (key.equalsIgnoreCase("zigzagString")){
                    
                    setZigzagString(Boolean.parseBoolean(value));
                }
                else if (key.equalsIgnoreCase("enableRow2")){
                    setEnableRow2(Boolean.parseBoolean(value));
                }
                else if (key.equalsIgnoreCase("enableFlood")) {
                    setEnableFlood(Boolean.parseBoolean(value));
                }
                else if (key.equalsIgnoreCase("stripDuplicates"))
                    setStripDuplicates(Boolean.parseBoolean(value));
                else if (key.equalsIgnoreCase("enableNetezzaDecimal")) {
                    setEnableNetezzaDecimal(Boolean.parseBoolean(value));
                }
                else if (key.equals( "enableDecimalLong") ) {
                    setUseDecimalLong(Boolean.parseBoolean(value));
                }
                else if (key.equals("pingInterval"))
                    pingInterval = Integer.parseInt(value);
                else if (key.equals("canCancel"))
                    canCancel = Boolean.parseBoolean(value);
            }
        }
        // Cluster entries may repeat and are kept in order. clusterServers stays null when the
        // server sends none.
        if (clusterList.size() > 0)
            this.clusterServers = clusterList.toArray(new String[clusterList.size()]);
        dataSourceName = options.getDataSource();
    }

    /**
     * Not part of JDBC, this method is invoked internally to close the
     * connection.
     */
    public void sendClose(int timeout) throws IOException, SQLException {
        invokeCommand("close", timeout, null, null);
    }

    /**
     * Not part of JDBC, this method is invoked internally to execute a SQL command
     * Returns the Result on success.
     */
    public Result exec(
            int timeout,
            final boolean autoCommit,
            final String sql, final int fetchRowsArg, final int maxRows) throws IOException, SQLException {
        // execCount is reported in the CLOSE log line.
        this.execCount++;
        String cmd = this.connectionImpl.getOptions().isFastExec() ? "exec2" : "exec";

        return invokeCommand(cmd, timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                // The server reads these arguments by position, so their order must stay the same.
                // Fast exec adds the fetch size arguments and an optional noMetadata flag.
                encoder.writeArg("autocommit=" + autoCommit);
                if (connectionImpl.getOptions().isFastExec()) {
                    encoder.writeArg(fetchRowsArg);
                    encoder.writeArg(fetchBytes);
                    if (connectionImpl.getOptions().isNoMetadata())             // noMetadata
                        encoder.writeArg("true");
                }
                encoder.writeArg("maxrows=" + maxRows);
                encoder.writeString(sql);
            }
            public String getRequestIdOfExec() {
                return null;
            }
        });
    }

    /**
     * Not part of JDBC, this method is invoked internally to call a stored
     * procedure and returns results immediately.  This is different from
     * the prepare and execplan methods used for PreparedStatements.
     */
    public Result call(int timeout, final boolean autoCommit, final String sql,
            final Object[] inputArray, final Object[] outputTypes) throws IOException, SQLException {
        return invokeCommand("call", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeArg("autocommit=" + autoCommit);
                //sql and parms
                encoder.writeRow();
                encoder.writeString(sql);
                encoder.writeRow();
                // inputArray and outputTypes must not be null; an empty array encodes an empty
                // row.
                for (int i=0; i<inputArray.length; ++i)
                    encoder.writeObject(inputArray[i]);
                encoder.writeRow();
                for (int i=0; i<outputTypes.length; ++i)
                    encoder.writeObject(outputTypes[i]);
            }
            public String getRequestIdOfExec() {
                return null;
            }
        });
    }

    /**
     * This is called only if the result is truncated and
     * need the query metadata only. This means that the query's cursor
     * is pending and not closed and result not returned.
     * @param timeout
     */
    public Result getmetadata(int timeout, final String requestIdOfExec) throws IOException, SQLException {
        return invokeCommand("getmetadata", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeArg(requestIdOfExec);
            }
            public String getRequestIdOfExec() {
                return requestIdOfExec;
            }
        });
    }

    /**
     * This is called only if the server returns truncated=true
     * from the originating exec command.
     * @param timeout
     * @param requestIdOfExec
     * @param maxRows
     * @param maxBytes
     */
    public Result getrows(int timeout, final String requestIdOfExec, final int maxRows, final int maxBytes) throws IOException, SQLException {
        return invokeCommand("getrows", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeArg(requestIdOfExec);
                encoder.writeArg(maxRows);
                encoder.writeArg(maxBytes);
            }
            public String getRequestIdOfExec() {
                return requestIdOfExec;
            }
        });
    }

    /**
     * Prepares a SQL statement on the server.
     */
    public Result prepare(int timeout, final boolean autoCommit, final String sql, final Object[] inputTypes) throws IOException, SQLException {
        return invokeCommand("prepare", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeArg("autocommit=" + autoCommit);
                //sql and parms
                encoder.writeRow();
                encoder.writeString(sql);
                encoder.writeRow();
                for (int i=0; i<inputTypes.length; ++i)
                    encoder.writeObject(inputTypes[i]);
            }
            public String getRequestIdOfExec() {
                return null;
            }
        });
    }   
    
    /**
     * Requests the parameter metadata of a statement.
     */
    public Result getparametermetadata(int timeout, final boolean autoCommit, final String sqlOrRequestIdOfPrepare) throws IOException, SQLException {
        return invokeCommand("getparametermetadata", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeArg("autocommit=" + autoCommit); 
                //sql and parms
                encoder.writeRow();
                // this may send the requestIdOfPrepare instead of the SQL statement in order to save bandwidth
                encoder.writeString(sqlOrRequestIdOfPrepare);
            }
            public String getRequestIdOfExec() {
                return null;
            }
        });
    }

    /**
     * Executes prepared statement and returns results.  This protocol
     * is different from the call protocol used for CallableStatements.
     */
    public Result execplan(int timeout, final boolean autoCommit,
            final String sqlOrRequestIdOfPrepare, final Object[] inputArray, final int maxRows) throws IOException, SQLException {
        String cmd = getDriverOptions().isFastExec() ? "execplan2" : "execplan";
        return invokeCommand("execplan", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                // The argument layout depends on the supportPrepareOptimization value from the
                // init reply; only "true" selects the first layout.
                if("true".equals(supportPrepareOptimization)){
                    encoder.writeArg("autocommit=" + autoCommit);
                    encoder.writeArg("maxrows=" + maxRows);
                    encoder.writeRow();
                    // this may send the requestIdOfPrepare instead of the SQL statement in order to save bandwidth
                    encoder.writeString(sqlOrRequestIdOfPrepare);
                }
                else{
                    encoder.writeArg(sqlOrRequestIdOfPrepare);
                    encoder.writeArg("autocommit=" + autoCommit);
                    encoder.writeArg("maxrows=" + maxRows);
                }
                //input parm values
                encoder.writeRow();
                for (int i=0; i<inputArray.length; ++i)
                    encoder.writeObject(inputArray[i]);
            }
            public String getRequestIdOfExec() {
                return null;
            }
        });
    }
    
    /*
     * Executes prepared statement and returns results.  The protocol
     * is the same as exec protocol, except that a prepared SQL is executed.
     */
    public Result execplan2(int timeout, final boolean autoCommit, final String sql, final Object[] inputArray, final int fetchRowsArg, final int maxRows) throws IOException, SQLException {
        return invokeCommand("execplan2", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeArg("autocommit=" + autoCommit);
                encoder.writeArg(fetchRowsArg);
                encoder.writeArg(fetchBytes);
                if (connectionImpl.getOptions().isNoMetadata())                 // noMetadata
                    encoder.writeArg("true");
                encoder.writeArg("maxrows=" + maxRows);
                //sql and parms
                encoder.writeRow();
                encoder.writeString(sql);
                //input parm values
                encoder.writeRow();
                for (int i=0; i<inputArray.length; ++i)
                    encoder.writeObject(inputArray[i]);
            }
            public String getRequestIdOfExec() {
                return null;
            }
        });
    }
    
    public Result setcred(int timeout, final String dataSource, final String user, final String password) throws IOException, SQLException {
        return invokeCommand("setcred", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeRow();
                encoder.writeString("dataSource");
                encoder.writeString(dataSource);
                encoder.writeRow();
                encoder.writeString("user");
                encoder.writeString(user);
                encoder.writeRow();
                encoder.writeString("password");
                encoder.writeString(password);
            }
            public String getRequestIdOfExec() {
                return null;
            }
        });
    }
    
    public Result setcred(int timeout, final String dataSource, final String token) throws IOException, SQLException {
        return invokeCommand("setcred", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeRow();
                encoder.writeString("dataSource");
                encoder.writeString(dataSource);
                encoder.writeRow();
                encoder.writeString("token");
                encoder.writeString(token);
            }
            public String getRequestIdOfExec() {
                return null;
            }
        });
    }

    public Result clrcreds(int timeout) throws IOException, SQLException {
        return invokeCommand("clrcreds", timeout, null, null);
    }

    public void cancel(int timeout, final String requestIdToCancel, String cancelMessage) throws IOException, SQLException {
        // result from queue for canceled request
        Result resultToCancel;
        
        // check local queue first and generate failure for the canceled request
        synchronized (requestMap) {
            resultToCancel = requestMap.remove(requestIdToCancel);
        }
        if (resultToCancel != null) {
            synchronized (resultToCancel) {
                resultToCancel.setCancelled(cancelMessage);
                resultToCancel.notify();
            }
        }
        invokeCommand("cancel", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeArg(requestIdToCancel);
            }
            // Returning the cancelled id lets pings sent while waiting ask the server about that
            // request.
            public String getRequestIdOfExec() {
                return requestIdToCancel;
            }
        });
    }

    /**
     * Like {@link #cancel(int, String, String)} without a cancel message.
     */
    public void cancel(int timeout, final String requestIdToCancel) throws IOException, SQLException {
        cancel (timeout,requestIdToCancel,null);    
    }
    
    /**
     * Cancels the request without closing it on the server, if the server supports it;
     * otherwise performs a regular cancel.
     */
    public void cancelNoClose(int timeout, final String requestIdToCancel) throws IOException, SQLException {
        // The server lists canCancel in its init reply; without it, a regular cancel is used.
        if (!canCancel) {
            cancel(timeout, requestIdToCancel);
            return;
        }
        
        invokeCommand("cancelnoclose", timeout, null, new DataEncoder() {
            public void encode(WireEncoder encoder) throws IOException {
                encoder.writeArg(requestIdToCancel);
            }
            public String getRequestIdOfExec() {
                return requestIdToCancel;
            }
        });
    }

    private LinkedList<String> asyncCancelQueue = new LinkedList<String>();
    private Thread asyncCancelThread;

    /**
     * Queues the request for cancellation by a background thread.
     */
    private void asyncCancel(final String requestIdToCancel) {
        if (logger.isInfoEnabled())
            logger.info("ClientChannelConnection.asyncCancel " + requestIdToCancel);
        synchronized (asyncCancelQueue) {
            asyncCancelQueue.add(requestIdToCancel);
            // At most one cancel thread runs per connection. It drains the queue and clears the
            // field under the queue lock when the queue is empty, so a later add starts a new
            // thread.
            if (asyncCancelThread == null) {
                asyncCancelThread = new Thread("AsyncCancel") {
                    public void run() {
                        try {
                            while (true) {
                                String requestId;
                                synchronized (asyncCancelQueue) {
                                    if (asyncCancelQueue.size() == 0) {
                                        asyncCancelThread = null;
                                        return;
                                    }
                                    requestId = asyncCancelQueue.removeFirst();
                                }
                                // Failures of one cancel are ignored so the rest of the queue is
                                // still processed.
                                try {
                                    cancel(requestTimeout, requestId);
                                } catch (SQLException ex) {
                                } catch (IOException ex) {
                                }
                            }
                        } finally {
                            synchronized (asyncCancelQueue) {
                                // The field is cleared only if it still refers to this thread, so
                                // a newer cancel thread is left alone.
                                if (asyncCancelThread == this)
                                    asyncCancelThread = null;
                            }
                        }
                    }
                };
                asyncCancelThread.start();
            }
        }
    }
    
    public void commit(int timeout) throws IOException, SQLException {
        invokeCommand("commit", timeout, null, null);
    }
    
    public void rollback(int timeout) throws IOException, SQLException {
        invokeCommand("rollback", timeout, null, null);
    }
    
    /**
     * Issues a ping command that is used by external callers to confirm
     * that the driver connection is alive.
     * Note that ping is also used internally by waitForResult.
     */
    public void ping(int timeout) throws IOException, SQLException {
        invokeCommand("ping", timeout, null, null);
    }
    
    /** 
     * Issues a no-op command to provoke a response from the server at the
     * read/write level which causes the un-register for write to take effect.
     */
    public void noop(int timeout) throws IOException, SQLException {
        // A noop is not put in the request map and does not wait. Its reply is handled by
        // commandParsed as an unmatched reply that only refreshes the liveness time.
        Result result = new Result("noop", null, this);
        // synchronize all socket writes and send command
        synchronized (getWriteLock()) {
            encoder.writeHeader(result.getRequestName(), sessionId, result.getRequestId());
            encoder.sendCommand();
        }
        logger.debug("noop");
    }
    
    private boolean containKerberosPrincipal ( Subject subject) {
        // A null Subject counts as having no Kerberos principal.
        if (subject == null) return false;
        Set<Principal> principals = subject.getPrincipals();
        for (Principal principal : principals) {
           if (principal instanceof KerberosPrincipal)  return true;
        }
       return false;
     }
    
    private String getKeyValueFromResult(Result result, String key)
    {
        // Returns the value of the first row whose key matches, or null when the result or its
        // rows are missing.
        if(result==null)return null; 
        Object[][] rows = result.getRows();
        if (rows != null) {
            for (int r=0; r<rows.length; ++r) {
                String tmpKey = (String)rows[r][0];
                String tmpValue = (String)rows[r][1];
                if (key.equals(tmpKey))
                    return tmpValue;
            }
        }
        return null;    
    }
    
    private void handshake(int timeout, DriverOptions options) throws IOException, SQLException{
        // A handshake requires a non-empty password.
        if (options.getPasswordLength()<=0) throw new IOException("Missing password.");
        Result result =  invokeCommand("handshake", timeout, null, null);
        String serverProtocolVersion = getKeyValueFromResult(result, "serverProtocolVersion");
        // A server that reports no version is treated as "2.0". A lower server version, by String
        // comparison, replaces the one in the options.
        if(serverProtocolVersion==null)
            options.setServerProtocolVersion("2.0");
        else if(options.getServerProtocolVersion().compareTo(serverProtocolVersion) > 0){
            options.setServerProtocolVersion(serverProtocolVersion);
        }
        String certificate = getKeyValueFromResult(result, "server_certificate");
        // A missing certificate fails the connection. A certificate that is present is validated
        // by the options.
        if(certificate==null)
            throw new IOException("Handshake: fail to get server certificate!");
        options.setAndValidateCertificate(certificate);
    }
    
    @Override
    protected ResourceBundle getResourceBundle() {
        return rb;
    }
    
     private static void setEnabledProtocols(SSLEngine sslEngine) {
        // The protocol list is computed once, from the first engine's defaults, and then shared by
        // every later engine in this JVM.
        if (enabledProtocols == null) {
            final String[] defaultJREEnabledProtocols = sslEngine.getEnabledProtocols();  // JRE defaults
            try {
                List<String> protocolList = new ArrayList<String>(Arrays.asList(defaultJREEnabledProtocols)); // This is a list of ALL JRE default protocols (including disabled)
                List<String> disabledProtocolList = new ArrayList<String>(Arrays.asList(disabledProtocols));  // This is a list of the protocols to be removed
                protocolList.removeAll(disabledProtocolList);  // Remove the disabled protocols from the JRE default protocol list
                // If removing the disabled protocols would leave no protocol at all, the engine's
                // defaults are kept unchanged.
                enabledProtocols = (protocolList.size() > 0) ? protocolList.toArray(new String[protocolList.size()]) :defaultJREEnabledProtocols;
            } catch (Throwable t) {
                enabledProtocols = defaultJREEnabledProtocols;
            } finally {
                // NOTE: Despite what appears to be the case, this does NOT destructively add to any default
                //   protocol list (it overrides the JRE default protocol list).
                //   This is why we must first determine what the JRE defaults are and then use this list below.
                sslEngine.setEnabledProtocols(enabledProtocols);
            }
        } else {
            // reuse the protocol list computed for an earlier engine
            sslEngine.setEnabledProtocols(enabledProtocols);
        }
    }
 }
