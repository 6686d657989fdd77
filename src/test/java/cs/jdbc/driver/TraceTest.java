package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cs.jdbc.driver.protocol.PerfTrace;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TraceTest extends StandInTest {

    @TempDir
    File dir;

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    void tracesCommandsWhereAskedAndNeverThePassword() throws Exception {
        File trace = new File(dir, "debug.log");
        // The trace file goes into the JUnit temporary folder, so each run starts with no old
        // file.
        try (Connection c = connect("traceLevel=debug&traceFile=" + trace.getPath())) {
            c.createStatement().executeQuery("SELECT 1");
        }
        String text = read(trace);
        // Each of the handshake, init and exec commands that were sent, and the result reply, must
        // appear in the debug trace.
        for (String line : new String[] {"> handshake ", "> init ", "> exec ", "< result "}) {
            assertTrue(text.contains(line), line);
        }
        // The password "secret" is sent in init, yet it must not show in the trace.
        assertFalse(text.contains(PASSWORD));

        File off = new File(dir, "off.log");
        try (Connection c = connect("traceLevel=off&traceFile=" + off.getPath())) {
            c.createStatement().executeQuery("SELECT 1");
        }
        // At the off level the file is never created, not even left empty.
        assertFalse(off.exists());

        File folder = new File(dir, "folder");
        try (Connection c = connect("traceLevel=conn&traceFolder=" + folder.getPath())) {
            assertTrue(c.isValid(5));
        }
        File[] files = folder.listFiles();
        // The single connection gives exactly one file in the folder.
        assertEquals(1, files.length);
        String conn = read(files[0]);
        assertTrue(conn.contains(" OPEN to=localhost"), conn);
        // isValid may send a ping, but the conn level must not trace commands.
        assertFalse(conn.contains("> ping"), conn);
    }

    @Test
    void tracesThePerformanceOfRequests() throws Exception {
        File trace = new File(dir, "perf.log");
        try (Connection c = connect("tracePerf=true&traceFile=" + trace.getPath())) {
            c.createStatement().executeQuery("SELECT 1");
        } finally {
            // PerfTrace is switched through a static method, so it is turned off here even when
            // the query throws.
            PerfTrace.enable(null);
        }
        String text = read(trace);
        // (?s) lets .* run across line ends; the bracketed number must be digits.
        assertTrue(text.matches("(?s).*PERF start exec \\[\\d+\\].*"), text);
        assertTrue(text.matches("(?s).*PERF end exec \\[\\d+\\] elapsed=\\d+ms overhead=\\d+ms.*"), text);
    }
}
