/*
 * STAND-IN: the database server that the driver talks to, which these machines lack. It speaks the
 * driver's wire protocol with the project's own WireEncoder and WireDecoder and hands the SQL to an
 * in-memory H2 database, one database a data source name. Port P is plain, P + 2 is TLS with the
 * key and certificate in standin.p12. It checks one configured user and password, and takes any
 * non-empty Kerberos token; sign-in, certificates and tokens are not rebuilt.
 *
 * Run: StandInServer [--port 9401] [--user admin] [--password admin] [--protocol 2.3|2.0|1.3] [--trace level]
 */
package standin;

import cs.jdbc.driver.ClientLogger;
import cs.jdbc.driver.protocol.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class StandInServer {

    static final String KEYSTORE = "/standin/standin.p12";
    static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();

    final String user;
    final String password;
    final String protocolVersion;
    final Logger logger;
    final X509Certificate certificate;
    final PrivateKey privateKey;
    private final SSLContext sslContext;
    private final ServerSocketChannel plain;
    private final ServerSocketChannel secure;
    private final Set<ServerSession> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> dataSourceIds = new ConcurrentHashMap<String, Integer>();
    private volatile boolean stopped;

    // what the stand-in has seen, for those who watch it
    public final Queue<String> received = new ConcurrentLinkedQueue<String>();
    public volatile int tlsSessions;
    public volatile int closesSeen;
    public volatile boolean supportPrepareOptimization = true;
    public volatile boolean answering = true;
    public volatile int pings;
    public volatile String userTokens;

    /**
     * Starts listening on the port (0 takes a free one) and on the port plus two for TLS.
     */
    public StandInServer(int port, String user, String password, String protocolVersion, String traceLevel) throws Exception {
        this.user = user;
        this.password = password;
        this.protocolVersion = protocolVersion;
        this.logger = new ClientLogger(traceLevel, null, null);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = StandInServer.class.getResourceAsStream(KEYSTORE);
        try {
            keyStore.load(in, KEYSTORE_PASSWORD);
        } finally {
            in.close();
        }
        String alias = keyStore.aliases().nextElement();
        certificate = (X509Certificate) keyStore.getCertificate(alias);
        privateKey = (PrivateKey) keyStore.getKey(alias, KEYSTORE_PASSWORD);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEYSTORE_PASSWORD);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), null, null);

        ServerSocketChannel first = null;
        ServerSocketChannel second = null;
        // a free port P whose P + 2 is free too
        for (int attempt = 0; second == null; attempt++) {
            first = ServerSocketChannel.open();
            first.bind(new InetSocketAddress("localhost", port));
            try {
                second = ServerSocketChannel.open();
                second.bind(new InetSocketAddress("localhost", first.socket().getLocalPort() + 2));
            } catch (IOException ex) {
                first.close();
                second = null;
                if (port != 0 || attempt > 20) {
                    throw ex;
                }
            }
        }
        plain = first;
        secure = second;
        listen(plain, false);
        listen(secure, true);
    }

    public int getPort() {
        return plain.socket().getLocalPort();
    }

    private void listen(final ServerSocketChannel listener, final boolean tls) {
        Thread t = new Thread("standin-accept-" + listener.socket().getLocalPort()) {
            public void run() {
                while (!stopped) {
                    try {
                        SocketChannel channel = listener.accept();
                        channel.socket().setTcpNoDelay(true);
                        SSLEngine engine = null;
                        if (tls) {
                            engine = sslContext.createSSLEngine();
                            engine.setUseClientMode(false);
                            tlsSessions++;
                        }
                        ServerSession session = new ServerSession(StandInServer.this, engine, channel);
                        sessions.add(session);
                        session.start();
                    } catch (IOException ex) {
                        if (!stopped) {
                            logger.error("accept failed", ex);
                        }
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** The id of the data source, given at its first use. */
    int dataSourceId(String dataSource) {
        synchronized (dataSourceIds) {
            Integer id = dataSourceIds.get(dataSource);
            if (id == null) {
                id = dataSourceIds.size() + 1;
                dataSourceIds.put(dataSource, id);
            }
            return id;
        }
    }

    boolean hasDataSource(String dataSource) {
        return dataSourceIds.containsKey(dataSource);
    }

    void sessionClosed(ServerSession session) {
        sessions.remove(session);
    }

    /** The sessions open now. */
    public int openSessions() {
        return sessions.size();
    }

    /** The data source credentials that the open sessions hold, by data source. */
    public Map<String, String> credentials() {
        Map<String, String> all = new HashMap<String, String>();
        for (ServerSession session : sessions) {
            all.putAll(session.credentials);
        }
        return all;
    }

    public void stop() {
        stopped = true;
        try {
            plain.close();
            secure.close();
        } catch (IOException ex) {
            logger.error("close failed", ex);
        }
        for (ServerSession session : sessions) {
            session.registerForClose(null);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 9401;
        String user = "admin";
        String password = "admin";
        String protocol = "2.3";
        String trace = "conn";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if ("--port".equals(args[i])) {
                port = Integer.parseInt(args[i + 1]);
            } else if ("--user".equals(args[i])) {
                user = args[i + 1];
            } else if ("--password".equals(args[i])) {
                password = args[i + 1];
            } else if ("--protocol".equals(args[i])) {
                protocol = args[i + 1];
            } else if ("--trace".equals(args[i])) {
                trace = args[i + 1];
            }
        }
        StandInServer server = new StandInServer(port, user, password, protocol, trace);
        System.out.println("Stand-in server speaking protocol " + protocol + " on localhost:" + server.getPort()
                + " (TLS on " + (server.getPort() + 2) + "), user " + user + ". Stop it with Ctrl-C.");
        Thread.currentThread().join();
    }
}
