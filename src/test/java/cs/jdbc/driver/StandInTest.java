package cs.jdbc.driver;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

import standin.StandInServer;

/**
 * Starts the server stand-in on a free port for the tests of a class, and connects to it as an
 * application does, through DriverManager.
 */
public abstract class StandInTest {

    static final String USER = "admin";
    static final String PASSWORD = "secret";

    static StandInServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort. One server serves every
        // test in the class.
        server = new StandInServer(0, USER, PASSWORD, "2.3", "off");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static String url(String dataSource, String query) {
        return "jdbc:cs://localhost:" + server.getPort() + "/" + dataSource + (query.isEmpty() ? "" : "?" + query);
    }

    static Connection connect(String query) throws SQLException {
        return connect("test", query);
    }

    static Connection connect(String dataSource, String query) throws SQLException {
        return DriverManager.getConnection(url(dataSource, query), USER, PASSWORD);
    }

    /** Waits up to five seconds for the condition. */
    static boolean eventually(BooleanSupplier condition) throws InterruptedException {
        // 100 tries of 50 ms make the five seconds. The condition is checked once more after the
        // last sleep.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
