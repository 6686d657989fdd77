/*
 * STAND-IN: one session of the server stand-in (see StandInServer): the server side of a
 * ChannelConnection, on a blocking socket read by its own thread. Ping, cancel and the sign-on
 * commands are answered on that thread; the others run in order on the session's worker thread,
 * against the H2 database of the session's data source.
 */
package standin;

import cs.jdbc.driver.DriverOptions;
import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.ClobImpl;
import cs.jdbc.driver.protocol.CursorId;
import cs.jdbc.driver.protocol.Encryption;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.nio.channels.SocketChannel;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLEngine;

class ServerSession extends ChannelConnection {

    static final String PRODUCT_VERSION = "8.3.0";
    private static final int DEFAULT_FETCH_ROWS = 500;
    private static final int MAX_KEPT_CURSORS = 100;
    // the wire options that the stand-in agrees to, as the driver names them in init
    private static final String[] WIRE_OPTIONS = {
        "enableDecimal", "enableDecimalLong", "terminateUTF", "zigzagString", "enableRow2", "enableFlood", "stripDuplicates"
    };
    private static final ResourceBundle MESSAGES = ResourceBundle.getBundle(JdbcMessageKeys.MESSAGES_BUNDLE);

    private final StandInServer server;
    private final ExecutorService worker;
    private Connection db;
    private int dataSourceId;
    private int fetchRows = DEFAULT_FETCH_ROWS;
    private boolean flood;
    private boolean row2;
    private boolean zigzag;
    private boolean duplicates;
    private volatile boolean signedOn;
    private final Map<String, Cursor> cursors = new LinkedHashMap<String, Cursor>();
    private final Map<String, Statement> running = new ConcurrentHashMap<String, Statement>();
    private final Map<String, PreparedStatement> plans = new HashMap<String, PreparedStatement>(); // by SQL
    // the plans of the prepares, by their request ids
    private final Map<String, PreparedStatement> prepared = new HashMap<String, PreparedStatement>();
    // when the worker took the command it answers, for the overhead= arg of its replies
    private final ThreadLocal<Long> commandStart = new ThreadLocal<Long>();
    final Map<String, String> credentials = new ConcurrentHashMap<String, String>();

    /** A result whose rows are not all sent yet, or whose descriptors may still be asked for. */
    private static class Cursor {
        Statement statement;
        boolean ownStatement;   // closed with the cursor, unless it is a prepared plan's
        Object[] pending;       // the row read ahead, to know whether more remain
        ResultSet rs;
        Object[][] descriptors;
        int[] types;
        boolean exhausted;
        boolean descriptorsSent;
    }

    ServerSession(StandInServer server, SSLEngine engine, SocketChannel channel) {
        super(engine, channel, server.logger, 30);
        this.server = server;
        this.worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "standin-worker-" + getConnectionId());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Reads and answers the session's commands on a thread of its own until it closes. */
    void start() {
        Thread t = new Thread("standin-session-" + getConnectionId()) {
            public void run() {
                connectionInitialized();
                while (!isClosePending()) {
                    try {
                        processInput();
                    } catch (Throwable ex) {
                        registerForClose(ex);
                    }
                }
                finishClose();
            }
        };
        t.setDaemon(true);
        t.start();
    }

    @Override
    protected ResourceBundle getResourceBundle() {
        return MESSAGES;
    }

    /** Writes on the blocking socket end when all is written, so no write interest is needed. */
    @Override
    public void registerForWrite() {
    }

    @Override
    public void unregisterForWrite() {
    }

    @Override
    public void channelConnect() {
        // the socket is connected when accepted
    }

    @Override
    public void commandError(String errorMsg) {
        getLogger().error(errorMsg);
    }

    @Override
    public void channelClosePending(Throwable cause) {
        try {
            getSocket().shutdownInput(); // wakes the reading thread, which then finishes the close
        } catch (IOException ex) {
            getLogger().debug(ex);
        }
    }

    @Override
    public void channelCloseFinish() {
        worker.shutdownNow();
        synchronized (cursors) {
            for (Cursor c : cursors.values()) {
                closeQuietly(c);
            }
            cursors.clear();
        }
        for (PreparedStatement plan : plans.values()) {
            try {
                plan.close();
            } catch (SQLException ex) {
                getLogger().debug(ex);
            }
        }
        try {
            if (db != null) {
                db.close();
            }
        } catch (SQLException ex) {
            getLogger().debug(ex);
        }
        closeSocket();
        server.sessionClosed(this);
    }

    @Override
    public void commandParsed(final String command, final String sessionId, final String requestId, final String[] args,
            final Object[] fields, final Object[][] rows, long bytesRead) {
        setLastReceivedMessage(command + " " + sessionId + " " + requestId);
        server.received.add(describe(command, args, fields, rows));
        if (!server.answering) {
            return;
        }
        try {
            if ("handshake".equals(command)) {
                handshake(sessionId, requestId);
            } else if ("init".equals(command)) {
                init(sessionId, requestId, rows);
            } else if ("close".equals(command)) {
                server.closesSeen++;
                try {
                    new Reply("result", sessionId, requestId).send();
                } finally {
                    registerForClose(null);
                }
            } else if ("ping".equals(command)) {
                server.pings++;
                ping(sessionId, requestId, args);
            } else if ("noop".equals(command)) {
                new Reply("noop", sessionId, requestId).send();
            } else if ("cancel".equals(command) || "cancelnoclose".equals(command)) {
                cancel(args[0], "cancel".equals(command));
                new Reply("result", sessionId, requestId).send();
            } else if (!signedOn) {
                error(sessionId, requestId, "Sign on first: the session has not been initialized.");
            } else {
                worker.execute(new Runnable() {
                    public void run() {
                        commandStart.set(System.currentTimeMillis());
                        try {
                            runCommand(command, sessionId, requestId, args, fields, rows);
                        } catch (Exception ex) {
                            try {
                                error(sessionId, requestId, ex.getMessage());
                            } catch (IOException ioex) {
                                registerForClose(ioex);
                            }
                        }
                    }
                });
            }
        } catch (Exception ex) {
            try {
                error(sessionId, requestId, ex.getMessage());
            } catch (IOException ioex) {
                registerForClose(ioex);
            }
        }
    }

    /** A line for the record of what the stand-in received; the payload of init is left out. */
    private static String describe(String command, String[] args, Object[] fields, Object[][] rows) {
        StringBuilder buf = new StringBuilder(command);
        for (String arg : args) {
            buf.append(' ').append(arg);
        }
        if (!"init".equals(command) && !"setcred".equals(command)) {
            Object first = fields != null && fields.length > 0 ? fields[0]
                    : rows != null && rows.length > 0 && rows[0].length > 0 ? rows[0][0] : null;
            if (first != null) {
                buf.append(" | ").append(first);
            }
        }
        return buf.toString();
    }

    private void runCommand(String command, String sessionId, String requestId, String[] args, Object[] fields,
            Object[][] rows) throws Exception {
        if ("exec".equals(command) || "exec2".equals(command)) {
            ExecArgs a = new ExecArgs(args);
            setAutoCommit(a.autoCommit);
            Statement st = db.createStatement();
            st.setMaxRows(a.maxRows);
            running.put(requestId, st);
            try {
                boolean query = st.execute(SystemTables.rewrite((String) fields[0]));
                sendResult(sessionId, requestId, st, true, query, a.fetchRows, a.noMetadata, null);
            } finally {
                running.remove(requestId);
            }
        } else if ("getrows".equals(command)) {
            Cursor c = cursor(args[0]);
            Reply reply = new Reply("result", sessionId, requestId);
            List<Object[]> page = readPage(c, Integer.parseInt(args[1]));
            if (!c.exhausted) {
                reply.arg("truncated=true");
            }
            reply.rows(page, c.types).send();
            closeIfDone(args[0], c);
        } else if ("getmetadata".equals(command)) {
            Cursor c = cursor(args[0]);
            c.descriptorsSent = true;
            new Reply("result", sessionId, requestId).arg("columns=" + c.descriptors.length)
                    .rows(Arrays.asList(c.descriptors), null).send();
            closeIfDone(args[0], c);
        } else if ("prepare".equals(command)) {
            setAutoCommit(new ExecArgs(args).autoCommit);
            PreparedStatement ps = plan((String) rows[0][0]);
            prepared.put(requestId, ps);
            Reply reply = new Reply("result", sessionId, requestId)
                    .arg("parameters=" + ps.getParameterMetaData().getParameterCount());
            ResultSetMetaData md = ps.getMetaData();
            if (md != null) {
                Cursor c = new Cursor();
                describeColumns(c, md);
                reply.arg("columns=" + c.descriptors.length).rows(Arrays.asList(c.descriptors), null);
            }
            reply.send();
        } else if ("getparametermetadata".equals(command)) {
            setAutoCommit(new ExecArgs(args).autoCommit);
            ParameterMetaData pmd = planOf((String) rows[0][0]).getParameterMetaData();
            Reply reply = new Reply("result", sessionId, requestId).arg("parameters=" + pmd.getParameterCount());
            for (int i = 1; i <= pmd.getParameterCount(); i++) {
                reply.row(new Object[] {pmd.getParameterType(i), pmd.getParameterTypeName(i), pmd.getPrecision(i),
                    pmd.getScale(i), pmd.isNullable(i), pmd.isSigned(i), pmd.getParameterMode(i),
                    pmd.getParameterClassName(i)}, null);
            }
            reply.send();
        } else if ("execplan".equals(command) || "execplan2".equals(command)) {
            ExecArgs a = new ExecArgs(args);
            String sqlOrId;
            Object[] inputs;
            if ("execplan".equals(command) && !server.supportPrepareOptimization) {
                // without the optimization the SQL comes as the first args, split at its spaces
                StringBuilder sql = new StringBuilder();
                for (String arg : args) {
                    if (!arg.startsWith("autocommit=") && !arg.startsWith("maxrows=")) {
                        sql.append(sql.length() > 0 ? " " : "").append(arg);
                    }
                }
                sqlOrId = sql.toString();
                inputs = rows[0];
            } else {
                sqlOrId = (String) rows[0][0];
                inputs = rows[1];
            }
            setAutoCommit(a.autoCommit);
            // execplan2 takes the SQL only, as exec2 does
            PreparedStatement ps = "execplan2".equals(command) ? plan(sqlOrId) : planOf(sqlOrId);
            ps.clearParameters();
            ps.setMaxRows(a.maxRows);
            for (int i = 0; i < inputs.length; i++) {
                ps.setObject(i + 1, parameterValue(inputs[i]));
            }
            running.put(requestId, ps);
            try {
                boolean query = ps.execute();
                sendResult(sessionId, requestId, ps, false, query, a.fetchRows, a.noMetadata, null);
            } finally {
                running.remove(requestId);
            }
        } else if ("call".equals(command)) {
            setAutoCommit(new ExecArgs(args).autoCommit);
            CallableStatement cs = db.prepareCall(SystemTables.rewrite((String) rows[0][0]));
            Object[] inputs = rows[1];
            Object[] outputTypes = rows[2];
            Object[] outputs = null;
            for (int i = 0; i < Math.max(inputs.length, outputTypes.length); i++) {
                boolean output = i < outputTypes.length && outputTypes[i] != null;
                if (output) {
                    cs.registerOutParameter(i + 1, ((Number) outputTypes[i]).intValue());
                    outputs = new Object[outputTypes.length];
                }
                if (i < inputs.length && (inputs[i] != null || !output)) {
                    cs.setObject(i + 1, parameterValue(inputs[i]));
                }
            }
            running.put(requestId, cs);
            try {
                boolean query = cs.execute();
                for (int i = 0; outputs != null && i < outputs.length; i++) {
                    outputs[i] = outputTypes[i] != null ? wireValue(cs.getObject(i + 1)) : null;
                }
                sendResult(sessionId, requestId, cs, true, query, fetchRows, false, outputs);
            } finally {
                running.remove(requestId);
            }
        } else if ("setcred".equals(command)) {
            Map<String, String> cred = new HashMap<String, String>();
            for (Object[] row : rows) {
                cred.put((String) row[0], (String) row[1]);
            }
            String dataSource = cred.get("dataSource");
            if (!server.hasDataSource(dataSource)) {
                error(sessionId, requestId, "The data source " + dataSource + " is not known to the server.");
                return;
            }
            credentials.put(dataSource, cred.containsKey("token") ? "token" : "user " + cred.get("user"));
            new Reply("result", sessionId, requestId).send();
        } else if ("clrcreds".equals(command)) {
            credentials.clear();
            new Reply("result", sessionId, requestId).send();
        } else if ("userTokens".equals(command)) {
            server.userTokens = (String) rows[0][1];
            new Reply("result", sessionId, requestId).send();
        } else if ("commit".equals(command)) {
            db.commit();
            new Reply("result", sessionId, requestId).send();
        } else if ("rollback".equals(command)) {
            db.rollback();
            new Reply("result", sessionId, requestId).send();
        } else {
            error(sessionId, requestId, "The stand-in does not know the command " + command + ".");
        }
    }

    /** The args of exec and exec2: autocommit=, then for exec2 fetch rows, fetch bytes and "true" for nometadata, then maxrows=. */
    private class ExecArgs {
        boolean autoCommit = true;
        int maxRows;
        int fetchRows = ServerSession.this.fetchRows;
        boolean noMetadata;

        ExecArgs(String[] args) {
            int positional = 0;
            for (String arg : args) {
                if (arg.startsWith("autocommit=")) {
                    autoCommit = Boolean.parseBoolean(arg.substring("autocommit=".length()));
                } else if (arg.startsWith("maxrows=")) {
                    maxRows = Integer.parseInt(arg.substring("maxrows=".length()));
                } else if ("true".equals(arg)) {
                    noMetadata = true;
                } else if (arg.matches("\\d+") && positional++ == 0) {
                    fetchRows = Integer.parseInt(arg);
                }
            }
        }
    }

    /** The prepared statement of the SQL; one is made for SQL that has none. */
    private PreparedStatement plan(String sql) throws SQLException {
        PreparedStatement plan = plans.get(sql);
        if (plan == null) {
            plan = db.prepareStatement(SystemTables.rewrite(sql));
            plans.put(sql, plan);
        }
        return plan;
    }

    /** The prepared statement of the request id of the prepare that made it, else of the SQL. */
    private PreparedStatement planOf(String sqlOrRequestId) throws SQLException {
        PreparedStatement plan = prepared.get(sqlOrRequestId);
        return plan != null ? plan : plan(sqlOrRequestId);
    }

    /** A parameter value as H2 takes it. */
    private static Object parameterValue(Object v) throws SQLException {
        if (v instanceof BlobImpl) {
            BlobImpl blob = (BlobImpl) v;
            return blob.getBytes(1, (int) blob.length());
        }
        if (v instanceof ClobImpl || v instanceof CursorId) {
            return v.toString();
        }
        return v;
    }

    private void setAutoCommit(boolean autoCommit) throws SQLException {
        if (db.getAutoCommit() != autoCommit) {
            db.setAutoCommit(autoCommit);
        }
    }

    /**
     * Answers an execution: its update count, or its rows in pages of fetch rows, the first with the
     * column descriptors unless noMetadata; with flood, all pages are sent as parts, otherwise the
     * cursor waits for getrows.
     */
    private void sendResult(String sessionId, String requestId, Statement st, boolean ownStatement, boolean query,
            int fetch, boolean noMetadata, Object[] outputs) throws Exception {
        if (!query) {
            Reply reply = new Reply("result", sessionId, requestId).arg("updateCount=" + st.getUpdateCount());
            if (outputs != null) {
                reply.arg("outputs=1").row(outputs, null);
            }
            reply.send();
            if (ownStatement) {
                st.close();
            }
            return;
        }
        Cursor c = new Cursor();
        c.statement = st;
        c.ownStatement = ownStatement;
        c.rs = st.getResultSet();
        describeColumns(c, c.rs.getMetaData());
        fetch = fetch > 0 ? fetch : DEFAULT_FETCH_ROWS;
        boolean first = true;
        while (true) {
            List<Object[]> page = readPage(c, fetch);
            Reply reply = new Reply("result", sessionId, requestId);
            if (flood && (!c.exhausted || !first)) {
                reply.arg(c.exhausted ? "lastpart" : "nextpart");
            } else if (!c.exhausted) {
                reply.arg("truncated=true");
            }
            if (outputs != null && first) {
                reply.arg("outputs=1");
            }
            if (first && !noMetadata) {
                reply.arg("columns=" + c.descriptors.length);
            }
            if (outputs != null && first) {
                reply.row(outputs, null);
            }
            if (first && !noMetadata) {
                reply.rows(Arrays.asList(c.descriptors), null);
                c.descriptorsSent = true;
            }
            reply.rows(page, c.types).send();
            first = false;
            if (!flood || c.exhausted || !running.containsKey(requestId)) {
                break;
            }
        }
        synchronized (cursors) {
            cursors.put(requestId, c);
            if (cursors.size() > MAX_KEPT_CURSORS) {
                Iterator<Cursor> oldest = cursors.values().iterator();
                closeQuietly(oldest.next());
                oldest.remove();
            }
        }
        closeIfDone(requestId, c);
    }

    private void describeColumns(Cursor c, ResultSetMetaData md) throws SQLException {
        int n = md.getColumnCount();
        c.descriptors = new Object[n][];
        c.types = new int[n];
        for (int i = 1; i <= n; i++) {
            c.types[i - 1] = md.getColumnType(i);
            c.descriptors[i - 1] = new Object[] {
                md.getColumnName(i), md.getColumnType(i), md.getColumnLabel(i), md.getColumnDisplaySize(i),
                orEmpty(md.getCatalogName(i)), orEmpty(md.getSchemaName(i)), orEmpty(md.getTableName(i)),
                md.getPrecision(i), md.getScale(i), md.isNullable(i), md.isAutoIncrement(i), md.isCaseSensitive(i),
                md.isSearchable(i), md.isCurrency(i), md.isSigned(i), md.isReadOnly(i), md.isWritable(i),
                md.isDefinitelyWritable(i)
            };
        }
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Up to n rows of the cursor; it reads one row ahead to know whether more remain. */
    private List<Object[]> readPage(Cursor c, int n) throws SQLException {
        List<Object[]> page = new ArrayList<Object[]>();
        if (c.pending != null) {
            page.add(c.pending);
            c.pending = null;
        }
        while (!c.exhausted && c.pending == null) {
            if (!c.rs.next()) {
                c.exhausted = true;
            } else if (page.size() < n) {
                page.add(readRow(c.rs, c.descriptors.length));
            } else {
                c.pending = readRow(c.rs, c.descriptors.length);
            }
        }
        return page;
    }

    static Object[] readRow(ResultSet rs, int columns) throws SQLException {
        Object[] row = new Object[columns];
        for (int i = 0; i < columns; i++) {
            row[i] = wireValue(rs.getObject(i + 1));
        }
        return row;
    }

    /** The value in the form that the stand-in writes. */
    static Object wireValue(Object v) throws SQLException {
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof java.sql.Blob) {
            java.sql.Blob blob = (java.sql.Blob) v;
            return new BlobImpl(blob.getBytes(1, (int) blob.length()));
        }
        if (v instanceof java.sql.Clob) {
            java.sql.Clob clob = (java.sql.Clob) v;
            return new ClobImpl(clob.getSubString(1, (int) clob.length()));
        }
        return v;
    }

    private Cursor cursor(String requestIdOfExec) throws SQLException {
        synchronized (cursors) {
            Cursor c = cursors.get(requestIdOfExec);
            if (c == null) {
                throw new SQLException("No open cursor for the request " + requestIdOfExec + ".");
            }
            return c;
        }
    }

    /** Closes the cursor once all its rows and its descriptors have been sent. */
    private void closeIfDone(String requestIdOfExec, Cursor c) {
        if (c.exhausted && c.pending == null && c.descriptorsSent) {
            synchronized (cursors) {
                cursors.remove(requestIdOfExec);
            }
            closeQuietly(c);
        }
    }

    private void closeQuietly(Cursor c) {
        try {
            if (c.ownStatement) {
                c.statement.close();
            } else {
                c.rs.close();
            }
        } catch (SQLException ex) {
            getLogger().debug(ex);
        }
    }

    private void cancel(String requestIdToCancel, boolean close) throws SQLException {
        Statement st = running.get(requestIdToCancel);
        if (st != null) {
            st.cancel();
        }
        if (close) {
            running.remove(requestIdToCancel);
            Cursor c;
            synchronized (cursors) {
                c = cursors.remove(requestIdToCancel);
            }
            if (c != null) {
                closeQuietly(c);
            }
        }
    }

    private void handshake(String sessionId, String requestId) throws Exception {
        if ("1.3".equals(server.protocolVersion)) {
            error(sessionId, requestId, "This server speaks protocol 1.3 and does not know the command handshake.");
            return;
        }
        Reply reply = new Reply("result", sessionId, requestId);
        reply.row(new Object[] {"serverProtocolVersion", server.protocolVersion}, null);
        reply.row(new Object[] {"server_certificate", Base64.getEncoder().encodeToString(server.certificate.getEncoded())}, null);
        reply.send();
    }

    private void init(String sessionId, String requestId, Object[][] rows) throws Exception {
        Map<String, String> opts = new HashMap<String, String>();
        if (rows != null) {
            for (Object[] row : rows) {
                opts.put((String) row[0], (String) row[1]);
            }
        }
        if (!signOn(opts)) {
            error(sessionId, requestId, "Sign-on failed: wrong user name or password for the user " + opts.get("user") + ".");
            return;
        }
        String dataSource = opts.get("dataSource");
        if (dataSource == null || dataSource.length() == 0) {
            error(sessionId, requestId, "Sign-on failed: no data source.");
            return;
        }
        db = DriverManager.getConnection("jdbc:h2:mem:" + dataSource + ";DB_CLOSE_DELAY=-1", "sa", "");
        dataSourceId = server.dataSourceId(dataSource);
        PreparedStatement setId = db.prepareStatement(SystemTables.SET_DATASOURCE_ID);
        setId.setInt(1, dataSourceId);
        setId.execute();
        setId.close();
        if (opts.get("fetchRows") != null) {
            fetchRows = Integer.parseInt(opts.get("fetchRows"));
        }
        boolean knowsWireOptions = !"1.3".equals(server.protocolVersion);
        Reply reply = new Reply("result", sessionId, requestId);
        reply.row(new Object[] {"serverProtocolVersion", server.protocolVersion}, null);
        reply.row(new Object[] {"serverProductVersion", PRODUCT_VERSION}, null);
        reply.row(new Object[] {"dataSourceId", Integer.toString(dataSourceId)}, null);
        reply.row(new Object[] {"keyword", db.getMetaData().getSQLKeywords()}, null);
        reply.row(new Object[] {"supportPrepareOptimization", Boolean.toString(server.supportPrepareOptimization)}, null);
        reply.row(new Object[] {"canCancel", "true"}, null);
        if (knowsWireOptions) {
            reply.row(new Object[] {"enableNanosecond", String.valueOf(Boolean.parseBoolean(opts.get("requestNanosecond")))}, null);
            for (String option : WIRE_OPTIONS) {
                reply.row(new Object[] {option, String.valueOf(Boolean.parseBoolean(opts.get(option)))}, null);
            }
        }
        reply.send();
        // the replies from now on are in the agreed mode
        setProtocolVersion(server.protocolVersion);
        if (knowsWireOptions) {
            setEnableNanosecond(Boolean.parseBoolean(opts.get("requestNanosecond")));
            setUseBytesDecimal(Boolean.parseBoolean(opts.get("enableDecimal")));
            setUseDecimalLong(Boolean.parseBoolean(opts.get("enableDecimalLong")));
            setTerminateUTF(Boolean.parseBoolean(opts.get("terminateUTF")));
            zigzag = Boolean.parseBoolean(opts.get("zigzagString"));
            setZigzagString(zigzag);
            row2 = Boolean.parseBoolean(opts.get("enableRow2"));
            setEnableRow2(row2);
            flood = Boolean.parseBoolean(opts.get("enableFlood"));
            setEnableFlood(flood);
            setStripDuplicates(Boolean.parseBoolean(opts.get("stripDuplicates")));
            duplicates = Boolean.parseBoolean(opts.get("stripDuplicates")) && zigzag && row2;
        }
        signedOn = true;
    }

    /**
     * Checks the user and password: from protocol 2.0 the password comes encrypted with the session
     * key, which comes encrypted with the certificate's key; before, it comes in the driver's own
     * encoding. A Kerberos sign-on is taken with any token.
     */
    private boolean signOn(Map<String, String> opts) throws Exception {
        if ("Kerberos".equals(opts.get("sso"))) {
            String token = opts.get("ssoToken");
            // Any non-empty token signs on and is never checked, unlike Kerberos, where the
            // service validates the ticket it is given.
            return token != null && token.length() > 0;
        }
        byte[] pwd;
        String encrypted = opts.get("password");
        if (encrypted == null) {
            return false;
        }
        if (opts.get("sessionKey") != null) {
            Cipher rsa = Cipher.getInstance(Encryption.ASYMM_CIPHER);
            rsa.init(Cipher.DECRYPT_MODE, server.privateKey);
            byte[] sessionKey = rsa.doFinal(Base64.getMimeDecoder().decode(opts.get("sessionKey")));
            boolean aes = "2.3".compareTo(server.protocolVersion) <= 0;
            Cipher cipher = Cipher.getInstance(aes ? Encryption.AES_CIPHER : Encryption.SYMM_CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sessionKey, aes ? Encryption.AES_ALGORITHM : Encryption.SYMM_ALGORITHM));
            pwd = cipher.doFinal(Base64.getMimeDecoder().decode(encrypted));
        } else {
            pwd = DriverOptions.decodePassword(encrypted);
        }
        return server.user.equals(opts.get("user")) && Arrays.equals(pwd, DriverOptions.getBytes(server.password));
    }

    /**
     * Answers a ping; one that names the request of an exec gets the row that tells whether the
     * server still has that request.
     */
    private void ping(String sessionId, String requestId, String[] args) throws IOException {
        Reply reply = new Reply("result", sessionId, requestId);
        for (String arg : args) {
            if (arg.startsWith("requestIdOfExec=")) {
                String id = arg.substring("requestIdOfExec=".length());
                boolean isRunning = running.containsKey(id);
                boolean exists;
                synchronized (cursors) {
                    exists = isRunning || cursors.containsKey(id);
                }
                reply.row(new Object[] {"requestId", id, "requestExists", String.valueOf(exists),
                    "requestStatus", isRunning ? 2 : 3, "curTime", System.currentTimeMillis(), "endTime", 0L}, null);
            }
        }
        reply.send();
    }

    private void error(String sessionId, String requestId, String message) throws IOException {
        new Reply("error", sessionId, requestId).field(message != null ? message : "Error").send();
    }

    /**
     * A reply being written. In the ROW2 mode a row whose values have the same kinds as the last row
     * written with type codes goes without them; with stripDuplicates, a string of such a row that
     * equals the one above it is sent as a duplicate.
     */
    private class Reply {
        private final ByteBufferHolder bbh = new ByteBufferHolder(ServerSession.this, 16 * 1024);
        private final String sessionId;
        private final String requestId;
        private List<String> template;
        private Object[] previous;

        Reply(String name, String sessionId, String requestId) throws IOException {
            this.sessionId = sessionId;
            this.requestId = requestId;
            getEncoder().writeHeader(bbh, name, sessionId, requestId);
            Long start = commandStart.get();
            if (start != null && "result".equals(name)) {
                arg("overhead=" + (System.currentTimeMillis() - start));
            }
        }

        Reply arg(String arg) throws IOException {
            getEncoder().writeArg(bbh, arg);
            return this;
        }

        Reply field(String value) throws IOException {
            getEncoder().writeString(bbh, value, true);
            return this;
        }

        Reply rows(List<Object[]> rows, int[] types) throws IOException {
            for (Object[] row : rows) {
                row(row, types);
            }
            return this;
        }

        /**
         * @param types the java.sql.Types of the columns, or null when the row has no null strings
         */
        Reply row(Object[] values, int[] types) throws IOException {
            List<String> kinds = new ArrayList<String>(values.length);
            for (int i = 0; i < values.length; i++) {
                kinds.add(kind(values[i], types != null && isString(types[i])));
            }
            boolean typeless = row2 && kinds.equals(template) && !kinds.contains(null);
            if (typeless) {
                getEncoder().writeRow2(bbh);
            } else {
                getEncoder().writeRow(bbh);
                template = kinds;
            }
            for (int i = 0; i < values.length; i++) {
                write(values[i], !typeless, typeless ? previous[i] : null, types != null && isString(types[i]));
            }
            previous = values;
            return this;
        }

        private boolean isString(int type) {
            return type == java.sql.Types.CHAR || type == java.sql.Types.VARCHAR || type == java.sql.Types.LONGVARCHAR
                    || type == java.sql.Types.NCHAR || type == java.sql.Types.NVARCHAR;
        }

        /** The kind of a value that can go without its type code, or null. */
        private String kind(Object v, boolean stringColumn) {
            if (v == null) {
                return stringColumn && zigzag && row2 ? "String" : null;
            }
            if (v instanceof Integer || v instanceof Long || v instanceof Double || v instanceof Float
                    || v instanceof Boolean || v instanceof String || v instanceof byte[] || v instanceof BlobImpl
                    || v instanceof ClobImpl) {
                return v.getClass().getSimpleName();
            }
            return null;
        }

        private void write(Object v, boolean typeCode, Object above, boolean stringColumn) throws IOException {
            if (v == null) {
                if (stringColumn && zigzag && row2) {
                    getEncoder().writeString(bbh, null, typeCode);
                } else {
                    getEncoder().writeNull(bbh);
                }
            } else if (v instanceof String) {
                if (!typeCode && duplicates && v.equals(above)) {
                    getEncoder().writeDuplicateString(bbh);
                } else {
                    getEncoder().writeString(bbh, (String) v, typeCode);
                }
            } else if (v instanceof Integer) {
                getEncoder().writeInt(bbh, (Integer) v, typeCode);
            } else if (v instanceof Long) {
                getEncoder().writeLong(bbh, (Long) v, typeCode);
            } else if (v instanceof Double) {
                getEncoder().writeDouble(bbh, (Double) v, typeCode);
            } else if (v instanceof Float) {
                getEncoder().writeFloat(bbh, (Float) v, typeCode);
            } else if (v instanceof Boolean) {
                getEncoder().writeBoolean(bbh, (Boolean) v, typeCode);
            } else if (v instanceof byte[]) {
                getEncoder().writeBinary(bbh, (byte[]) v, typeCode);
            } else if (v instanceof BlobImpl) {
                try {
                    BlobImpl blob = (BlobImpl) v;
                    getEncoder().writeBlob(bbh, blob.getBytes(1, (int) blob.length()), typeCode);
                } catch (SQLException ex) {
                    throw new IOException(ex);
                }
            } else if (v instanceof ClobImpl) {
                getEncoder().writeClob(bbh, v.toString(), typeCode);
            } else if (v instanceof java.math.BigDecimal) {
                getEncoder().writeInternalBigDecimal(bbh, (java.math.BigDecimal) v);
            } else if (v instanceof java.sql.Timestamp) {
                getEncoder().writeTimestamp(bbh, (java.sql.Timestamp) v, -1);
            } else if (v instanceof java.sql.Time) {
                getEncoder().writeTime(bbh, (java.sql.Time) v);
            } else if (v instanceof java.sql.Date) {
                getEncoder().writeDate(bbh, (java.sql.Date) v);
            } else if (v instanceof org.h2.api.Interval) {
                org.h2.api.Interval interval = (org.h2.api.Interval) v;
                getEncoder().writeInterval(null, bbh, (byte) (101 + interval.getQualifier().ordinal()), interval.toString(), true);
            } else {
                getEncoder().writeString(bbh, v.toString(), typeCode);
            }
        }

        void send() throws IOException {
            getEncoder().writeFooter(bbh);
            synchronized (getWriteLock()) {
                getEncoder().writeResponse(bbh, sessionId, requestId);
            }
        }
    }
}
