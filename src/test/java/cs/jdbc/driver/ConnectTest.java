/*
 * Tests signing on and off with the driver. It covers each protocol version against its own test
 * server, refused passwords, the option that turns unsupported methods into no-ops, the version
 * banner, and the round trip of the password encoding. Server-side counts are checked through
 * eventually rather than read once.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class ConnectTest extends StandInTest {

    @Test
    void connectsAndClosesWithEachProtocol() throws Exception {
        for (String protocol : new String[] {"2.3", "2.0", "1.3"}) {
            // Port 0, with getPort below, lets each pass of the loop reach its own server on the
            // port it reports.
            StandInServer s = new StandInServer(0, USER, PASSWORD, protocol, "off");
            try {
                Connection c = DriverManager.getConnection("jdbc:cs://localhost:" + s.getPort() + "/test", USER, PASSWORD);
                assertFalse(c.isClosed(), protocol);
                assertTrue(eventually(() -> s.openSessions() == 1), protocol);
                c.close();
                assertTrue(c.isClosed(), protocol);
                // Closing must reach the server as exactly one close and leave no session open.
                assertTrue(eventually(() -> s.closesSeen == 1 && s.openSessions() == 0), protocol);
                // one handshake and one init: the 1.3 server refused the handshake, and the driver's
                // second try went without it
                assertEquals(1, s.received.stream().filter("handshake"::equals).count(), protocol);
                // Exactly one init line reaches the server for each protocol.
                assertEquals(1, s.received.stream().filter(line -> line.startsWith("init")).count(), protocol);
            } finally {
                s.stop();
            }
        }
    }

    @Test
    void refusesWrongAndMissingPasswords() throws Exception {
        SQLException wrong = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url("test", ""), USER, "wrong"));
        // A wrong password reaches the server and is refused there with a sign-on failure.
        assertTrue(wrong.getMessage().contains("Sign-on failed"), wrong.getMessage());
        SQLException blank = assertThrows(SQLException.class,
                () -> DriverManager.getConnection(url("test", ""), USER, "  "));
        // A password of only spaces gets a fixed message of its own.
        assertEquals("Missing password.", blank.getMessage());
        // Neither failed sign-on leaves a session open.
        assertTrue(eventually(() -> server.openSessions() == 0));
    }

    @Test
    void reportsUnsupportedMethodsAsTheOptionAsks() throws Exception {
        try (Connection c = connect("")) {
            SQLFeatureNotSupportedException ex = assertThrows(SQLFeatureNotSupportedException.class, c::setSavepoint);
            // By default the unsupported method throws with this vendor code.
            assertEquals(1947005, ex.getErrorCode());
        }
        try (Connection c = connect("unsupportedMode=ignore")) {
            // With unsupportedMode=ignore the same call returns null instead of throwing.
            assertNull(c.setSavepoint());
        }
    }

    @Test
    void printsTheVersionBanner() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            DriverVersion.main(new String[0]);
        } finally {
            // Restored in finally, so later tests print to the real stream even when main throws.
            System.setOut(out);
        }
        assertTrue(buf.toString().startsWith("Composite JDBC driver version 8.3.0.001"), buf.toString());
    }

    @Test
    void encodesAndDecodesPasswords() {
        // The "ä" and the more than 16 bytes make the encoding span several eight-byte blocks.
        String encoded = DriverOptions.encodePassword("pässword with 17+ bytes");
        // The hex is lowercase, and each 8-byte block becomes two ints of eight hex digits, so the
        // length is a multiple of 16.
        assertTrue(encoded.matches("[0-9a-f]+") && encoded.length() % 16 == 0, encoded);
        assertEquals("pässword with 17+ bytes", DriverOptions.getString(DriverOptions.decodePassword(encoded)));
        // A blank password encodes to an empty string.
        assertEquals("", DriverOptions.encodePassword("   "));
    }
}
