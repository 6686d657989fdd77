/*
 * Runs JDBC escape-syntax procedure calls through the driver against the test server. The cases
 * are a scalar return read as an output parameter, a procedure that returns rows, and an unknown
 * procedure. Each test defines its procedure from Java source with CREATE ALIAS before calling it.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.junit.jupiter.api.Test;

class CallableStatementTest extends StandInTest {

    @Test
    void callsAProcedureWithTwoInputsAndAnOutput() throws Exception {
        try (Connection c = connect("")) {
            // IF NOT EXISTS lets the alias already exist from an earlier run on the same server.
            c.createStatement().execute("CREATE ALIAS IF NOT EXISTS ADD_TWO AS 'int add(int a, int b) { return a + b; }'");
            CallableStatement cs = c.prepareCall("{? = call ADD_TWO(?, ?)}");
            cs.registerOutParameter(1, Types.INTEGER);
            cs.setInt(2, 30);
            cs.setInt(3, 12);
            cs.execute();
            // 30 + 12.
            assertEquals(42, cs.getInt(1));
            assertFalse(cs.wasNull());
            // Parameter 2 is an input only, so reading it as output must fail.
            assertThrows(SQLException.class, () -> cs.getInt(2));
            // The return marker counts as a parameter, giving three.
            assertEquals(3, cs.getParameterMetaData().getParameterCount());
        }
    }

    @Test
    void givesTheRowsThatAProcedureReturns() throws Exception {
        try (Connection c = connect("")) {
            // The Java method takes the connection as its first argument, so the call has one
            // marker, for n.
            c.createStatement().execute("CREATE ALIAS IF NOT EXISTS FIRST_N AS 'ResultSet firstN(Connection conn, int n)"
                    + " throws SQLException { return conn.createStatement().executeQuery(\"SELECT X FROM SYSTEM_RANGE(1, \" + n + \")\"); }'");
            CallableStatement cs = c.prepareCall("{call FIRST_N(?)}");
            cs.setInt(1, 3);
            ResultSet rs = cs.executeQuery();
            for (int i = 1; i <= 3; i++) {
                assertTrue(rs.next());
                // Rows come back from 1 to n in order.
                assertEquals(i, rs.getInt(1));
            }
            assertFalse(rs.next());
        }
    }

    @Test
    void refusesAnUnknownProcedureAndStaysUsable() throws Exception {
        try (Connection c = connect("")) {
            CallableStatement cs = c.prepareCall("{call NO_SUCH_PROCEDURE(?)}");
            cs.setInt(1, 1);
            SQLException ex = assertThrows(SQLException.class, cs::execute);
            assertTrue(ex.getMessage().contains("NO_SUCH_PROCEDURE"), ex.getMessage());
            // A plain query on the same connection after the failure shows that the error left the
            // session usable.
            ResultSet rs = c.createStatement().executeQuery("SELECT 5");
            assertTrue(rs.next());
            assertEquals(5, rs.getInt(1));
        }
    }
}
