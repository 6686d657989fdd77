package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ClobImpl;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class PreparedStatementTest extends StandInTest {

    /**
     * Sixteen markers in column order; column N is left out, so it stays null in every row.
     */
    private static final String INSERT = "INSERT INTO P(ID, BY, SH, I, L, F, D, BO, S, DEC, DA, TI, TS, BIN, BL, CL)"
            + " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Derives every value from id so the SELECT can recompute them. id must stay between 1 and 9,
     * because the date, time and timestamp strings append one digit. For example, id 3 gives day
     * 03, second 03 and a nine-digit fraction equal to 3 nanoseconds. id + 0.5f and id + 0.25 are
     * exact in binary, so the read-back comparisons need no tolerance.
     */
    private static void insert(PreparedStatement ps, int id) throws SQLException {
        ps.setInt(1, id);
        ps.setByte(2, (byte) id);
        ps.setShort(3, (short) (id * 100));
        ps.setObject(4, id * 1000);
        ps.setLong(5, id * 10000000000L);
        ps.setFloat(6, id + 0.5f);
        ps.setDouble(7, id + 0.25);
        ps.setBoolean(8, id % 2 == 0);
        ps.setString(9, "row " + id);
        ps.setBigDecimal(10, new BigDecimal(id + ".125"));
        ps.setDate(11, Date.valueOf("2024-01-0" + id));
        ps.setTime(12, Time.valueOf("10:00:0" + id));
        ps.setTimestamp(13, Timestamp.valueOf("2024-01-02 03:04:05.00000000" + id));
        ps.setBytes(14, new byte[] {(byte) id, 7});
        ps.setBlob(15, new BlobImpl(new byte[] {(byte) id}));
        ps.setClob(16, new ClobImpl("clob " + id));
        // Each execution must report exactly one inserted row.
        assertEquals(1, ps.executeUpdate());
    }

    @Test
    void insertsWithEachTypeAndSelectsWithAParameter() throws Exception {
        try (Connection c = connect("")) {
            c.createStatement().executeUpdate("CREATE TABLE P(ID INT, BY TINYINT, SH SMALLINT, I INT, L BIGINT, F REAL,"
                    + " D DOUBLE, BO BOOLEAN, S VARCHAR(20), DEC DECIMAL(10,3), DA DATE, TI TIME, TS TIMESTAMP(9),"
                    + " BIN VARBINARY(4), BL BLOB, CL CLOB, N VARCHAR(5))");
            // Cleared after the CREATE, so only the prepare and the three executions are counted.
            server.received.clear();
            PreparedStatement ps = c.prepareStatement(INSERT);
            for (int id = 1; id <= 3; id++) {
                insert(ps, id);
            }
            // prepared once, run three times, with the prepare's request id in place of the SQL
            assertEquals(1, server.received.stream().filter(line -> line.startsWith("prepare")).count());
            assertEquals(3, server.received.stream().filter(line -> line.startsWith("execplan")).count());
            // No execution line carries the INSERT text, so each one is sent by request id alone.
            assertFalse(server.received.stream().anyMatch(line -> line.startsWith("execplan") && line.contains("INSERT")));

            PreparedStatement select = c.prepareStatement("SELECT * FROM P WHERE ID >= ? ORDER BY ID");
            // Column types are known from the prepare, before any parameter is set or the query
            // runs.
            assertEquals(Types.INTEGER, select.getMetaData().getColumnType(1));
            select.setInt(1, 2);
            ResultSet rs = select.executeQuery();
            for (int id = 2; id <= 3; id++) {
                assertTrue(rs.next());
                // asking for the parameter metadata leaves the result set open
                assertEquals(Types.INTEGER, select.getParameterMetaData().getParameterType(1));
                assertEquals(id, rs.getInt("ID"));
                assertEquals((byte) id, rs.getByte("BY"));
                assertEquals((short) (id * 100), rs.getShort("SH"));
                assertEquals(id * 1000, rs.getInt("I"));
                assertEquals(id * 10000000000L, rs.getLong("L"));
                assertEquals(id + 0.5f, rs.getFloat("F"));
                assertEquals(id + 0.25, rs.getDouble("D"));
                assertEquals(id % 2 == 0, rs.getBoolean("BO"));
                assertEquals("row " + id, rs.getString("S"));
                assertEquals(new BigDecimal(id + ".125"), rs.getBigDecimal("DEC"));
                assertEquals(Date.valueOf("2024-01-0" + id), rs.getDate("DA"));
                assertEquals(Time.valueOf("10:00:0" + id), rs.getTime("TI"));
                assertEquals(Timestamp.valueOf("2024-01-02 03:04:05.00000000" + id), rs.getTimestamp("TS"));
                assertArrayEquals(new byte[] {(byte) id, 7}, rs.getBytes("BIN"));
                assertArrayEquals(new byte[] {(byte) id}, rs.getBytes("BL"));
                assertEquals("clob " + id, rs.getString("CL"));
            }
            assertFalse(rs.next());

            // A fresh prepare of the INSERT, used only for its parameter metadata and never
            // executed.
            ParameterMetaData pmd = c.prepareStatement(INSERT).getParameterMetaData();
            assertEquals(16, pmd.getParameterCount());
            assertEquals(Types.VARCHAR, pmd.getParameterType(9));
            assertEquals(Types.TIMESTAMP, pmd.getParameterType(13));
        }
    }

    @Test
    void sendsTheSqlWhereTheServerHasNoPrepareOptimization() throws Exception {
        // The flag lives on the shared server, so the finally block restores it for the other
        // tests.
        server.supportPrepareOptimization = false;
        try (Connection c = connect("")) {
            server.received.clear();
            PreparedStatement ps = c.prepareStatement("SELECT ? + 1");
            ps.setInt(1, 41);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
            // With optimization off, the execution line carries the SQL text itself; the log is
            // printed on failure.
            assertTrue(server.received.stream().anyMatch(line -> line.startsWith("execplan SELECT ? + 1")),
                    server.received.toString());
        } finally {
            server.supportPrepareOptimization = true;
        }
    }

    @Test
    void refusesAnUnsetParameterAndRunsOnceItIsSet() throws Exception {
        // enableFastExec=true is on while the unset parameter is checked.
        try (Connection c = connect("enableFastExec=true")) {
            PreparedStatement ps = c.prepareStatement("SELECT CAST(? AS INT) * CAST(? AS INT)");
            ps.setInt(1, 6);
            // Parameter 2 has no value yet, so the query is refused with this code.
            SQLException ex = assertThrows(SQLException.class, ps::executeQuery);
            assertEquals(1900133, ex.getErrorCode());
            // The SQL has two markers, so index 3 is refused when set, not later at execution.
            assertThrows(SQLException.class, () -> ps.setInt(3, 1));
            ps.setInt(2, 7);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }
}
