/*
 * Checks connection-level behaviour through the driver: transactions as seen from a second
 * connection, cancelling a running query from another thread, data-source credentials and user
 * tokens, isValid after the server stops, and pings during a long request, including the timeout
 * when the server goes silent. Shared server flags that a test changes are restored in finally
 * blocks. eventually polls a condition, and isClosed lets it poll a connection that may throw.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class SessionTest extends StandInTest {

    /**
     * Reads the first row without checking next, which is safe for COUNT(*); the table name is
     * concatenated, so callers pass fixed names only.
     */
    private static int count(Connection c, String table) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void commitsAndRollsBack() throws Exception {
        try (Connection c = connect(""); Connection other = connect("")) {
            c.createStatement().executeUpdate("CREATE TABLE TX(ID INT)");
            // other stays in auto-commit, so its counts show only what c has committed.
            c.setAutoCommit(false);
            c.createStatement().executeUpdate("INSERT INTO TX VALUES(1)");
            c.rollback();
            // The rolled-back insert is not visible to the other session.
            assertEquals(0, count(other, "TX"));
            c.createStatement().executeUpdate("INSERT INTO TX VALUES(2)");
            // The second insert is not visible either until c commits.
            assertEquals(0, count(other, "TX"));
            c.commit();
            assertEquals(1, count(other, "TX"));
            // The auto-commit setting travels on the exec request itself.
            assertTrue(server.received.stream().anyMatch(line -> line.startsWith("exec autocommit=false")));
            // turning auto-commit back on commits the transaction
            c.createStatement().executeUpdate("INSERT INTO TX VALUES(3)");
            c.setAutoCommit(true);
            // Rows 2 and 3: turning auto-commit on committed the pending insert.
            assertEquals(2, count(other, "TX"));
        }
    }

    @Test
    void cancelsARunningQueryFromAnotherThread() throws Exception {
        ExecutorService other = Executors.newSingleThreadExecutor();
        try (Connection c = connect("")) {
            final Statement st = c.createStatement();
            server.received.clear();
            // A sum over a huge range keeps the server busy while executeQuery blocks on the
            // executor thread.
            Future<?> query = other.submit(() -> st.executeQuery("SELECT SUM(X) FROM SYSTEM_RANGE(1, 100000000000)"));
            // The test waits until the server has received the query, then allows it 300 ms to
            // start running before cancelling.
            assertTrue(eventually(() -> server.received.stream().anyMatch(line -> line.contains("SYSTEM_RANGE"))));
            Thread.sleep(300);
            long start = System.currentTimeMillis();
            st.cancel();
            // Future.get wraps the driver's SQLException in an ExecutionException, which is why
            // the cause is checked; the query must end within 2 seconds.
            Exception ex = assertThrows(Exception.class, () -> query.get(2, TimeUnit.SECONDS));
            assertTrue(ex.getCause() instanceof SQLException, ex.toString());
            assertTrue(System.currentTimeMillis() - start < 2000);
            // The cancel is sent as cancelnoclose, and the same statement runs a new query
            // afterwards.
            assertTrue(server.received.stream().anyMatch(line -> line.startsWith("cancelnoclose")));
            ResultSet rs = st.executeQuery("SELECT 1");
            assertTrue(rs.next());
        } finally {
            other.shutdownNow();
        }
    }

    @Test
    void setsAndClearsDataSourceCredentials() throws Exception {
        try (Connection c = connect("")) {
            CompositeConnection cc = c.unwrap(CompositeConnection.class);
            cc.setDataSourceCredentials("test", "scott", "tiger");
            assertEquals("user scott", server.credentials().get("test"));
            // An unknown data source name is reported in the message; this two-argument form
            // passes a token.
            SQLException ex = assertThrows(SQLException.class, () -> cc.setDataSourceCredentials("nowhere", "token-1"));
            assertTrue(ex.getMessage().contains("nowhere"), ex.getMessage());
            cc.clearDataSourceCredentials();
            assertNull(server.credentials().get("test"));
            cc.sendUserTokens();
            // The server records the URL the test connected with, built with no extra options.
            assertEquals(url("test", ""), server.userTokens);
        }
    }

    @Test
    void isValidUntilTheServerStops() throws Exception {
        // A separate server on a free port, so stopping it leaves the shared server running.
        StandInServer s = new StandInServer(0, USER, PASSWORD, "2.3", "off");
        Connection c = DriverManager.getConnection("jdbc:cs://localhost:" + s.getPort() + "/test", USER, PASSWORD);
        assertTrue(c.isValid(2));
        s.stop();
        // isValid may return false or throw while the connection goes down; a throw counts as not
        // yet, and polling continues.
        assertTrue(eventually(() -> {
            try {
                return !c.isValid(2);
            } catch (SQLException ex) {
                return false;
            }
        }));
        assertTrue(eventually(() -> isClosed(c)));
    }

    @Test
    void pingsWhileARequestWaits() throws Exception {
        // With pingInterval=1 and a 3,000 ms sleep in the query, at least two pings must arrive
        // during the wait.
        try (Connection c = connect("pingInterval=1")) {
            // Maps SLEEP to Thread.sleep; IF NOT EXISTS lets this run again on the same database.
            c.createStatement().execute("CREATE ALIAS IF NOT EXISTS SLEEP FOR 'java.lang.Thread.sleep'");
            int pings = server.pings;
            ResultSet rs = c.createStatement().executeQuery("SELECT 7 FROM (SELECT SLEEP(3000))");
            assertTrue(rs.next());
            assertEquals(7, rs.getInt(1));
            assertTrue(server.pings - pings >= 2, "pings " + (server.pings - pings));
        }
        // a server that stops answering is given up after the ping timeout window
        Connection c = connect("pingInterval=1&pingTimeoutWindow=2");
        // The shared server stops answering until the finally block switches it back.
        server.answering = false;
        try {
            long start = System.currentTimeMillis();
            SQLException ex = assertThrows(SQLException.class, () -> c.createStatement().executeQuery("SELECT 1"));
            assertEquals(1900118, ex.getErrorCode(), ex.getMessage());
            // With a 2-second window, the failure must come well within 5 seconds.
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertTrue(eventually(() -> isClosed(c)));
            // and so is one that does not answer the sign-on
            SQLException signOn = assertThrows(SQLException.class, () -> connect("pingInterval=1&pingTimeoutWindow=2"));
            assertEquals(1900118, signOn.getErrorCode(), signOn.getMessage());
        } finally {
            server.answering = true;
        }
    }

    /**
     * An exception counts as not closed, so eventually keeps polling.
     */
    private static boolean isClosed(Connection c) {
        try {
            return c.isClosed();
        } catch (SQLException ex) {
            return false;
        }
    }
}
