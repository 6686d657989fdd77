package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class QueryTest extends StandInTest {

    @Test
    void createsInsertsAndSelects() throws Exception {
        try (Connection c = connect("")) {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE PEOPLE(ID INT PRIMARY KEY, NAME VARCHAR(20))");
            assertEquals(1, st.executeUpdate("INSERT INTO PEOPLE VALUES(1, 'Ann')"));
            ResultSet rs = st.executeQuery("SELECT ID, NAME FROM PEOPLE");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt("ID"));
            assertEquals("Ann", rs.getString(2));
            assertFalse(rs.next());
        }
    }

    /** 1,200 rows in pages of 100, with a repeated string and a null in every row. */
    private static void readsAllRowsInOrder(String query) throws Exception {
        try (Connection c = connect(query)) {
            ResultSet rs = c.createStatement().executeQuery(
                    "SELECT X, 'same', CAST(NULL AS VARCHAR), 'v' || X FROM SYSTEM_RANGE(1, 1200) ORDER BY X");
            for (int i = 1; i <= 1200; i++) {
                assertTrue(rs.next(), "row " + i);
                assertEquals(i, rs.getLong(1));
                assertEquals("same", rs.getString(2));
                assertNull(rs.getString(3));
                assertEquals("v" + i, rs.getString(4));
            }
            // Exactly 1,200 rows, with no extra row after the last page.
            assertFalse(rs.next());
        }
    }

    @Test
    void pagesWithGetrowsOrFlood() throws Exception {
        server.received.clear();
        readsAllRowsInOrder("fetchRows=100&enableFlood=false");
        // 1,200 rows in pages of 100 make 12 pages, but only 11 getrows lines are expected, so the
        // first page arrives with the query.
        assertEquals(11, server.received.stream().filter(line -> line.startsWith("getrows")).count());
        server.received.clear();
        readsAllRowsInOrder("fetchRows=100");
        // With flood left at its default, the same rows arrive without a single getrows request.
        assertEquals(0, server.received.stream().filter(line -> line.startsWith("getrows")).count());
        // a result set closed before its last page cancels the cursor on the server
        try (Connection c = connect("fetchRows=100&enableFlood=false")) {
            // Only the first of 12 pages is read before the close.
            ResultSet rs = c.createStatement().executeQuery("SELECT X FROM SYSTEM_RANGE(1, 1200)");
            assertTrue(rs.next());
            rs.close();
            // The cancel line is expected in the log as soon as close returns.
            assertTrue(server.received.stream().anyMatch(line -> line.startsWith("cancel ")));
        }
    }

    @Test
    void readsEachTypeBack() throws Exception {
        try (Connection c = connect("")) {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE TYPES(I INT, B BIGINT, D DECIMAL(12,3), F DOUBLE, BO BOOLEAN, V VARCHAR(10),"
                    + " DA DATE, TI TIME, TS TIMESTAMP(9), VB VARBINARY(4), BL BLOB, CL CLOB, N INT)");
            st.executeUpdate("INSERT INTO TYPES VALUES(-5, 9000000000, 123.450, 2.5, TRUE, 'text', DATE '2024-02-29',"
                    + " TIME '13:14:15', TIMESTAMP '2024-02-29 13:14:15.123456789', X'0102', X'FF00', 'clob text', NULL)");
            ResultSet rs = st.executeQuery("SELECT * FROM TYPES");
            assertTrue(rs.next());
            // getObject gives an Integer for INT and a Long for BIGINT. The BigDecimal keeps scale
            // 3, and its equals would fail for 123.45.
            assertEquals(-5, rs.getObject("I"));
            assertEquals(9000000000L, rs.getObject(2));
            assertEquals(new BigDecimal("123.450"), rs.getObject(3));
            assertEquals(2.5, rs.getDouble(4));
            assertEquals(true, rs.getBoolean(5));
            assertEquals("text", rs.getString(6));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate(7));
            assertEquals(Time.valueOf("13:14:15"), rs.getTime(8));
            assertEquals(Timestamp.valueOf("2024-02-29 13:14:15.123456789"), rs.getTimestamp(9));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes(10));
            // Byte is signed in Java, so the blob's first byte reads back as -1.
            assertArrayEquals(new byte[] {-1, 0}, rs.getBytes("BL"));
            // getSubString counts from 1, so (1, 9) is the whole nine-character text.
            assertEquals("clob text", rs.getClob(12).getSubString(1, 9));
            // wasNull refers to the last column read, the clob.
            assertFalse(rs.wasNull());
            // A SQL NULL reads as 0 from getInt, so only wasNull tells it apart from a stored
            // zero.
            assertEquals(0, rs.getInt(13));
            assertTrue(rs.wasNull());
            assertNull(rs.getObject("N"));
            ResultSetMetaData md = rs.getMetaData();
            assertEquals(13, md.getColumnCount());
            int[] types = {Types.INTEGER, Types.BIGINT, Types.DECIMAL, Types.DOUBLE, Types.BOOLEAN, Types.VARCHAR,
                Types.DATE, Types.TIME, Types.TIMESTAMP, Types.VARBINARY, Types.BLOB, Types.CLOB, Types.INTEGER};
            String[] names = {"I", "B", "D", "F", "BO", "V", "DA", "TI", "TS", "VB", "BL", "CL", "N"};
            for (int i = 0; i < types.length; i++) {
                assertEquals(names[i], md.getColumnName(i + 1));
                assertEquals(types[i], md.getColumnType(i + 1), names[i]);
            }
            // Scale 3 comes from DECIMAL(12,3).
            assertEquals(3, md.getScale(3));
            // a value that is not a number cannot be read as one
            assertThrows(SQLException.class, () -> rs.getInt(6));
            // An unknown label fails instead of returning null.
            assertThrows(SQLException.class, () -> rs.getString("NO_SUCH_COLUMN"));
        }
    }

    @Test
    void capsRowsAndFetchesMetadataLeftOut() throws Exception {
        // nometadata=true lets results arrive without column metadata, so getMetaData must fetch
        // it; enableFastExec shows up as exec2 requests.
        try (Connection c = connect("enableFastExec=true&nometadata=true")) {
            Statement st = c.createStatement();
            // The range has 50 rows, but the cap must stop reading at 7.
            st.setMaxRows(7);
            server.received.clear();
            ResultSet rs = st.executeQuery("SELECT X AS NUM FROM SYSTEM_RANGE(1, 50)");
            int n = 0;
            while (rs.next()) {
                n++;
            }
            assertEquals(7, n);
            // The label is the alias NUM, which only the separately fetched metadata can supply.
            assertEquals("NUM", rs.getMetaData().getColumnLabel(1));
            assertTrue(server.received.stream().anyMatch(line -> line.startsWith("exec2")));
            assertTrue(server.received.stream().anyMatch(line -> line.startsWith("getmetadata")));
        }
    }

    @Test
    void reportsRejectedSqlAndStaysUsable() throws Exception {
        try (Connection c = connect("")) {
            Statement st = c.createStatement();
            SQLException ex = assertThrows(SQLException.class, () -> st.executeQuery("SELECT * FROM NO_SUCH_TABLE"));
            assertTrue(ex.getMessage().contains("NO_SUCH_TABLE"), ex.getMessage());
            // the vendor code is H2's, which its message carries as [code-build]
            assertTrue(ex.getErrorCode() >= 42000 && ex.getMessage().contains("[" + ex.getErrorCode() + "-"), ex.getMessage());
            // executeQuery refuses SQL that produces no result set.
            assertThrows(SQLException.class, () -> st.executeQuery("DROP TABLE IF EXISTS NOTHING_HERE"));
            // The connection stays usable after both failures.
            ResultSet rs = st.executeQuery("SELECT 1");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertFalse(c.isClosed());
        }
    }
}
