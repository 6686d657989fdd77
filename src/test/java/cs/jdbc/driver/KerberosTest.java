/*
 * Runs the driver's Kerberos sign-on against an Apache Kerby KDC that is started once for the
 * class in a temporary directory. The tests cover a keytab login through JAAS and GSS, a given
 * token, the native option and a login the KDC refuses. startKdc must run before any test: it
 * creates the principals and points java.security.krb5.conf at krb5.conf in the KDC's work
 * directory, and stopKdc undoes both. Each connection that should succeed is passed to runsAQuery,
 * which checks one query and closes the connection.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Kerberos sign-on against a real KDC (Apache Kerby) on a free port, with a client principal and its
 * keytab and the service principal of the SPN.
 */
class KerberosTest extends StandInTest {

    @TempDir
    static File dir;

    private static SimpleKdcServer kdc;

    @BeforeAll
    static void startKdc() throws Exception {
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setAllowUdp(false);
        // Port 0 lets the operating system pick a free port; the socket is closed at once, so only
        // its number is handed to the KDC, which binds it itself.
        try (ServerSocket free = new ServerSocket(0)) {
            kdc.setKdcTcpPort(free.getLocalPort());
        }
        kdc.init();
        kdc.start();
        // The second principal's keytab is exported before the principal is deleted, so the file
        // keeps keys the KDC no longer knows; the refused-login test depends on that.
        kdc.createAndExportPrincipals(new File(dir, "alice.keytab"), "alice@EXAMPLE.COM");
        kdc.createAndExportPrincipals(new File(dir, "gone.keytab"), "gone@EXAMPLE.COM");
        kdc.deletePrincipal("gone@EXAMPLE.COM");
        // The service principal gets a password rather than a keytab; it is the principal that the
        // host-based SPN HTTP@localhost resolves to in the realm.
        kdc.createPrincipal("HTTP/localhost@EXAMPLE.COM", "service-secret");
        // Kerberos code in this JVM reads the realm and the KDC's address and port from this file,
        // so the property must be set before any test connects.
        System.setProperty("java.security.krb5.conf", new File(dir, "krb5.conf").getPath());
    }

    @AfterAll
    static void stopKdc() throws Exception {
        kdc.stop();
        System.clearProperty("java.security.krb5.conf");
    }

    private static Connection connectWith(String query) throws SQLException {
        // Every connection asks for Kerberos with the same SPN, and query adds further options,
        // such as the string that keytab builds.
        return DriverManager.getConnection(url("test", "authenticationMethod=kerberos&kerberos.spn=HTTP@localhost&" + query));
    }

    private static String keytab(String principal, String file) {
        // Logs in from the keytab alone: the ticket cache is ignored and TGT renewal is off, so
        // the outcome depends only on the file and the KDC.
        return "kerberos.useKeyTab=true&kerberos.useTicketCache=false&kerberos.renewTGT=false&kerberos.principal=" + principal
                + "&kerberos.keyTab=" + new File(dir, file).getPath();
    }

    private static void runsAQuery(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("SELECT 11");
        assertTrue(rs.next());
        assertEquals(11, rs.getInt(1));
        c.close();
    }

    @Test
    void signsOnThroughJaasAndGss() throws Exception {
        runsAQuery(connectWith(keytab("alice@EXAMPLE.COM", "alice.keytab")));
        // with no port in the URL, the service principal names the default port
        DriverOptions options = new DriverOptions(CompositeDriver.parseURL("jdbc:cs://localhost/test", new Properties()));
        String spn = options.getKerberosProperties().getProperty("spn");
        assertTrue(spn.endsWith(":9401"), spn);
    }

    @Test
    void signsOnWithAGivenTokenOrTheNativeBridge() throws Exception {
        // Neither connection names a principal or a keytab, yet both must still run a query.
        runsAQuery(connectWith("kerberos.ssoToken=dG9rZW4="));
        runsAQuery(connectWith("kerberos.native=true"));
    }

    @Test
    void reportsALoginThatTheKdcRefuses() {
        SQLException ex = assertThrows(SQLException.class, () -> connectWith(keytab("gone@EXAMPLE.COM", "gone.keytab")));
        // The code is parsed from the message text, and the full message is printed if the
        // assertion fails.
        assertEquals(1900122, JdbcUtil.getErrorCode(ex.getMessage()), ex.getMessage());
    }
}
