/*
 * Builds a small schema in the data source "meta" through the driver: two tables joined by a
 * foreign key, a descending index and a function alias. It then checks the driver's
 * DatabaseMetaData against what H2 reports over a direct in-memory connection to the same name. It
 * also checks pattern, type, schema and catalog filters, and the refusal of empty patterns.
 * createSchema must run first. column() flattens any metadata result set into strings joined with
 * "|", so whole answers can be compared as lists.
 */
package cs.jdbc.driver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The metadata that the driver reads from the stand-in is compared with what H2, which holds the
 * data source "meta" in this JVM, reports of itself.
 */
class MetaDataTest extends StandInTest {

    /**
     * Direct H2 connection that supplies the expected values; it is opened after the schema exists
     * and is shared by the tests.
     */
    private static Connection h2;

    @BeforeAll
    static void createSchema() throws Exception {
        try (Connection c = connect("meta", "")) {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE DEPT(ID INT PRIMARY KEY, NAME VARCHAR(20))");
            st.executeUpdate("CREATE TABLE EMP(ID INT PRIMARY KEY, DEPT_ID INT REFERENCES DEPT(ID), SALARY DECIMAL(8,2))");
            st.executeUpdate("CREATE INDEX EMP_SALARY ON EMP(SALARY DESC)");
            // The alias gives TRIPLE a single int parameter, which the procedure and function
            // checks expect to appear as P1.
            st.executeUpdate("CREATE ALIAS TRIPLE AS 'int triple(int value) { return 3 * value; }'");
        }
        h2 = DriverManager.getConnection("jdbc:h2:mem:meta", "sa", "");
    }

    /**
     * Reads rs to its end and, for each row, joins the named columns with "|". For example, labels
     * TABLE_NAME and TABLE_TYPE on the EMP row give "EMP|TABLE". A SQL NULL appends "null". An
     * empty result gives an empty list, and the result set is left consumed.
     */
    private static List<String> column(ResultSet rs, String... labels) throws SQLException {
        List<String> values = new ArrayList<String>();
        while (rs.next()) {
            StringBuilder row = new StringBuilder();
            for (String label : labels) {
                row.append(row.length() > 0 ? "|" : "").append(rs.getString(label));
            }
            values.add(row.toString());
        }
        return values;
    }

    @Test
    void answersEachMetadataQueryWithWhatH2Holds() throws Exception {
        DatabaseMetaData expected = h2.getMetaData();
        try (Connection c = connect("meta", "")) {
            DatabaseMetaData dm = c.getMetaData();
            // An exact list, so PUBLIC must hold only these two tables, in this order.
            assertEquals(Arrays.asList("DEPT|TABLE", "EMP|TABLE"), column(dm.getTables(null, "PUBLIC", null, null), "TABLE_NAME", "TABLE_TYPE"));
            // Names, types and ordinal positions must match H2 row for row, in the same order.
            assertEquals(column(expected.getColumns(null, "PUBLIC", "EMP", null), "COLUMN_NAME", "DATA_TYPE", "ORDINAL_POSITION"),
                    column(dm.getColumns(null, "PUBLIC", "EMP", null), "COLUMN_NAME", "DATA_TYPE", "ORDINAL_POSITION"));
            assertEquals(column(expected.getSchemas(), "TABLE_SCHEM"), column(dm.getSchemas(), "TABLE_SCHEM"));
            assertEquals(column(expected.getCatalogs(), "TABLE_CAT"), column(dm.getCatalogs(), "TABLE_CAT"));
            assertEquals(Arrays.asList("ID|1"), column(dm.getPrimaryKeys(null, "PUBLIC", "EMP"), "COLUMN_NAME", "KEY_SEQ"));
            String[] key = {"PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "FK_NAME"};
            List<String> fk = column(expected.getImportedKeys(null, "PUBLIC", "EMP"), key);
            // Exactly one expected foreign-key row, so the three comparisons below cannot pass on
            // two empty lists.
            assertEquals(1, fk.size());
            assertEquals(fk, column(dm.getImportedKeys(null, "PUBLIC", "EMP"), key));
            // The same key must be seen from the referenced side and as a cross reference between
            // the two tables.
            assertEquals(fk, column(dm.getExportedKeys(null, "PUBLIC", "DEPT"), key));
            assertEquals(fk, column(dm.getCrossReference(null, "PUBLIC", "DEPT", null, "PUBLIC", "EMP"), key));
            List<String> indexes = column(expected.getIndexInfo(null, "PUBLIC", "EMP", false, false), "INDEX_NAME", "COLUMN_NAME", "ASC_OR_DESC");
            // H2 lists the primary key's own index, with names starting PRIMARY_KEY; it is removed
            // because the driver's answer leaves it out.
            indexes.removeIf(row -> row.startsWith("PRIMARY_KEY"));
            // Guards against an empty expectation; D marks the descending index column.
            assertTrue(indexes.contains("EMP_SALARY|SALARY|D"), indexes.toString());
            assertEquals(indexes, column(dm.getIndexInfo(null, "PUBLIC", "EMP", false, false), "INDEX_NAME", "COLUMN_NAME", "ASC_OR_DESC"));
            assertEquals(Arrays.asList("TRIPLE"), column(dm.getProcedures(null, "PUBLIC", "TRIPLE"), "PROCEDURE_NAME"));
            // COLUMN_TYPE 1 is DatabaseMetaData.procedureColumnIn and DATA_TYPE 4 is
            // Types.INTEGER.
            assertEquals(Arrays.asList("TRIPLE|P1|1|4"), column(dm.getProcedureColumns(null, "PUBLIC", "TRIPLE", null),
                    "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE"));
            assertEquals(Arrays.asList("TRIPLE"), column(dm.getFunctions(null, "PUBLIC", "TRIPLE"), "FUNCTION_NAME"));
            assertEquals(Arrays.asList("TRIPLE|P1"), column(dm.getFunctionColumns(null, "PUBLIC", "TRIPLE", null), "FUNCTION_NAME", "COLUMN_NAME"));
            ResultSet info = dm.getClientInfoProperties();
            // Client info properties come back as an empty result whose second column is labelled
            // MAX_LEN.
            assertEquals("MAX_LEN", info.getMetaData().getColumnLabel(2));
            assertFalse(info.next());
            assertTrue(column(dm.getTypeInfo(), "TYPE_NAME").size() > 10);
            assertEquals(7, column(dm.getTableTypes(), "TABLE_TYPE").size());
            assertEquals("8.3.0", dm.getDatabaseProductVersion());
        }
    }

    @Test
    void filtersByPatternTypeSchemaAndCatalog() throws Exception {
        try (Connection c = connect("meta", "")) {
            DatabaseMetaData dm = c.getMetaData();
            // "_" matches exactly one character, so E_P finds EMP only, and the lower-case type
            // "table" still matches TABLE.
            assertEquals(Arrays.asList("EMP"), column(dm.getTables(null, null, "E_P", new String[] {"table"}), "TABLE_NAME"));
            // No views exist, so the pattern E% finds nothing of that type.
            assertEquals(0, column(dm.getTables(null, null, "E%", new String[] {"view"}), "TABLE_NAME").size());
            // An empty catalog asks for tables without a catalog, and these tables belong to META.
            assertEquals(0, column(dm.getTables("", null, "EMP", null), "TABLE_NAME").size());
            // The catalog META and the schema pattern PUB% together select the same table.
            assertEquals(Arrays.asList("EMP"), column(dm.getTables("META", "PUB%", "EMP", null), "TABLE_NAME"));
            assertEquals(Arrays.asList("SALARY"), column(dm.getColumns(null, "PUBLIC", "EMP", "SAL%"), "COLUMN_NAME"));
            assertEquals(Arrays.asList("PUBLIC"), column(dm.getSchemas("META", "PUB%"), "TABLE_SCHEM"));
            // DEPT references no other table, so it imports no keys.
            assertEquals(0, column(dm.getImportedKeys(null, "PUBLIC", "DEPT"), "FK_NAME").size());
            // EMP has no unique index but its primary key, which getIndexInfo leaves out
            assertEquals(0, column(dm.getIndexInfo(null, "PUBLIC", "EMP", true, false), "INDEX_NAME").size());
        }
    }

    @Test
    void refusesEmptyNamePatterns() throws Exception {
        try (Connection c = connect("meta", "")) {
            DatabaseMetaData dm = c.getMetaData();
            // Each empty pattern has its own error code, and an empty types array is refused,
            // whereas null types means any type.
            assertEquals(1904501, assertThrows(SQLException.class, () -> dm.getTables(null, null, "", null)).getErrorCode());
            assertEquals(1904500, assertThrows(SQLException.class, () -> dm.getColumns(null, null, "EMP", "")).getErrorCode());
            assertEquals(1904502, assertThrows(SQLException.class, () -> dm.getProcedures(null, null, "")).getErrorCode());
            assertEquals(1904503, assertThrows(SQLException.class, () -> dm.getTables(null, null, "EMP", new String[0])).getErrorCode());
        }
    }
}
