/*
 * Turns a jdbc:cs URL and the caller's Properties into DriverOptions and opens a
 * CompositeConnection from them. One instance registers itself with DriverManager when the class
 * loads. parseURL splits the text after the prefix into host, optional port, data source and
 * URL-decoded query pairs, then lays info over them. connect retries once when the first attempt
 * fails and the shared options have meanwhile moved to protocol 1.3.
 */
package cs.jdbc.driver;

import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver's start: a java.sql.Driver, registered with DriverManager, for URLs of the form
 * {@code jdbc:cs://HOST[:PORT]/DATASOURCE[?key=value&...]}. The keys are DriverOptions property
 * names; the Properties given to connect override them.
 */
public class CompositeDriver implements Driver {

    public static final String URL_PREFIX = "jdbc:cs://";

    static {
        try {
            // Because registration runs in the static initializer, loading the class is enough for
            // DriverManager to offer this driver; a failure here makes class initialization fail.
            DriverManager.registerDriver(new CompositeDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(URL_PREFIX);
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            // Returning null rather than throwing tells DriverManager that this driver does not
            // handle the URL, so it can go on to other drivers.
            return null;
        }
        DriverOptions options = new DriverOptions(parseURL(url, info));
        // Read before the first attempt, so the catch can tell whether that attempt changed the
        // version held in the same options object.
        String protocolVersion = options.getServerProtocolVersion();
        try {
            return new CompositeConnection(options);
        } catch (SQLException ex) {
            // a 1.3 server refuses the handshake, and the channel switched the options to 1.3: try once more
            if (!"1.3".equals(protocolVersion) && "1.3".equals(options.getServerProtocolVersion())) {
                // The retry reuses the same options object; if it fails too, its exception
                // propagates and the first one is dropped.
                return new CompositeConnection(options);
            }
            throw ex;
        }
    }

    /**
     * The options of the URL, with those of info over them.
     */
    static Properties parseURL(String url, Properties info) throws SQLException {
        Properties props = new Properties();
        String rest = url.substring(URL_PREFIX.length());
        int query = rest.indexOf('?');
        String hostPart = query < 0 ? rest : rest.substring(0, query);
        int slash = hostPart.indexOf('/');
        if (slash < 1) {
            throw new SQLException(CompositeConnection.msg("1900123", url), "", 1900123);
        }
        String host = hostPart.substring(0, slash);
        // Uses lastIndexOf with colon > 0, so db1:9401 gives host db1 and port 9401, and the port
        // is not checked as a number here; a colon at index 0 leaves the whole text as the host.
        int colon = host.lastIndexOf(':');
        if (colon > 0) {
            props.setProperty("port", host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        props.setProperty("host", host);
        // Everything after the first slash up to the '?', which may be empty or contain further
        // slashes.
        props.setProperty("dataSource", hostPart.substring(slash + 1));
        props.setProperty("url", url);
        if (query >= 0) {
            try {
                for (String pair : rest.substring(query + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    // Pairs without '=' or with an empty key are skipped, and a repeated key keeps
                    // its last value.
                    if (eq > 0) {
                        props.setProperty(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    }
                }
            } catch (java.io.UnsupportedEncodingException ex) {
                throw new SQLException(ex);
            }
        }
        if (info != null) {
            // Applied last, so info overrides any URL key, including host, port, dataSource and
            // url.
            props.putAll(info);
        }
        return props;
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 8;
    }

    public int getMinorVersion() {
        return 3;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException(CompositeConnection.msg("1947005", "Logger getParentLogger()"), "", 1947005);
    }
}
