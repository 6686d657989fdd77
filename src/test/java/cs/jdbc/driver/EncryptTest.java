/*
 * Tests encrypted connections: a query run over TLS, and the certificate and host-name checks that
 * the URL options turn on. Each test points the javax.net.ssl trust store properties either at a
 * PKCS12 store made from the test server's certificate or at the platform store. The system
 * properties are restored after each test so these settings do not reach other tests.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptTest extends StandInTest {

    /**
     * Static, so the trust store file lives in one directory shared by the class's tests.
     */
    @TempDir
    static File dir;

    /**
     * Cloned when the test instance is made, which JUnit does for each test by default, so it
     * holds the properties from before that test.
     */
    private final Properties saved = (Properties) System.getProperties().clone();

    @AfterEach
    void restoreTrustStore() {
        System.setProperties(saved);
    }

    /** A trust store that holds the stand-in's certificate. */
    private static File standInTrustStore() throws Exception {
        // Reads the server's key store from the test resources and copies only its certificate,
        // taken from the first alias, into a new store.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = EncryptTest.class.getResourceAsStream("/standin/standin.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store ready for entries.
        trust.load(null, null);
        trust.setCertificateEntry("standin", keys.getCertificate(keys.aliases().nextElement()));
        File file = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, "trustpass".toCharArray());
        }
        return file;
    }

    private static void useTrustStore(String file, String password) {
        // These are the properties that Encryption.validateCertificate reads to load its trust
        // store.
        System.setProperty("javax.net.ssl.trustStore", file);
        System.setProperty("javax.net.ssl.trustStorePassword", password);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static Connection connectTls(String host, String query) throws SQLException {
        return DriverManager.getConnection("jdbc:cs://" + host + ":" + server.getPort() + "/test?encrypt=true" + query, USER, PASSWORD);
    }

    @Test
    void runsAQueryOverTls() throws Exception {
        // Read before and compared after, so that only this test's TLS session is counted.
        int tls = server.tlsSessions;
        useTrustStore(standInTrustStore().getPath(), "trustpass");
        try (Connection c = connectTls("localhost", "")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT X FROM SYSTEM_RANGE(1, 1200)");
            int n = 0;
            while (rs.next()) {
                // Each value must equal its row number, so a lost, repeated or reordered row fails
                // the test.
                assertEquals(++n, rs.getInt(1));
            }
            assertEquals(1200, n);
        }
        assertEquals(tls + 1, server.tlsSessions);
    }

    @Test
    void validatesTheCertificateAndTheHostName() throws Exception {
        useTrustStore(standInTrustStore().getPath(), "trustpass");
        try (Connection c = connectTls("localhost", "&validateRemoteCert=true&validateRemoteHostname=true")) {
            assertTrue(c.isValid(5));
        }
        // the certificate names localhost only
        SQLException host = assertThrows(SQLException.class, () -> DriverManager.getConnection(
                "jdbc:cs://127.0.0.1:" + server.getPort() + "/test?validateRemoteHostname=true", USER, PASSWORD));
        // The error names the host that the certificate does not name.
        assertTrue(host.getMessage().contains("127.0.0.1"), host.getMessage());
        // the TLS handshake checks the host name whenever it checks the certificate
        SQLException tlsHost = assertThrows(SQLException.class, () -> connectTls("127.0.0.1", "&validateRemoteCert=true"));
        // the failed handshake is reported by whichever of the writer (1908510) or the reader (1900100) meets it first
        assertTrue(tlsHost.getErrorCode() == 1908510 || tlsHost.getErrorCode() == 1900100, tlsHost.getMessage());
        // the platform's trust store does not hold the stand-in's certificate
        useTrustStore(System.getProperty("java.home") + "/lib/security/cacerts", "changeit");
        // The platform cacerts file is a JKS store, so this replaces the type that useTrustStore
        // set.
        System.setProperty("javax.net.ssl.trustStoreType", "JKS");
        // The check fails because the trusted store lacks the test certificate.
        assertThrows(SQLException.class, () -> connectTls("localhost", "&validateRemoteCert=true"));
        // the certificate is checked unless the connection asks for no check
        assertThrows(SQLException.class, () -> connectTls("localhost", ""));
        // Only an explicit false skips the check.
        connectTls("localhost", "&validateRemoteCert=false").close();
        // None of the failed attempts leaves a session open.
        assertTrue(eventually(() -> server.openSessions() == 0));
    }
}
