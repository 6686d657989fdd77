/*
 * STAND-IN: part of the server stand-in (see StandInServer): the SQL that the driver sends is made
 * fit for H2 here. The server's system tables that DatabaseMetaDataImpl queries
 * (/services/databases/system/ALL_...) are served from H2's own INFORMATION_SCHEMA, with the id of
 * the session's data source, which init puts in the session variable @DATASOURCE_ID.
 */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SystemTables {

    static final String SET_DATASOURCE_ID = "SET @DATASOURCE_ID = ?";

    private static final Pattern OPTION_BLOCK = Pattern.compile("\\{option[^}]*\\}");
    private static final Pattern SYSTEM_TABLE =
            Pattern.compile("/services/databases/system/(ALL_\\w+)(\\s+(?!WHERE\\b|ORDER\\b)(\\w+))?", Pattern.CASE_INSENSITIVE);

    /** The java.sql.Types code of an H2 data type name, as H2's own metadata gives it. */
    private static String jdbcType(String typeName) {
        return "CASE " + typeName
                + " WHEN 'CHARACTER' THEN 1 WHEN 'CHARACTER VARYING' THEN 12 WHEN 'VARCHAR_IGNORECASE' THEN 12"
                + " WHEN 'CHARACTER LARGE OBJECT' THEN 2005 WHEN 'BINARY' THEN -2 WHEN 'BINARY VARYING' THEN -3"
                + " WHEN 'BINARY LARGE OBJECT' THEN 2004 WHEN 'BOOLEAN' THEN 16 WHEN 'TINYINT' THEN -6"
                + " WHEN 'SMALLINT' THEN 5 WHEN 'INTEGER' THEN 4 WHEN 'BIGINT' THEN -5 WHEN 'NUMERIC' THEN 2"
                + " WHEN 'DECIMAL' THEN 3 WHEN 'DECFLOAT' THEN 2 WHEN 'REAL' THEN 7 WHEN 'FLOAT' THEN 6"
                + " WHEN 'DOUBLE PRECISION' THEN 8 WHEN 'DATE' THEN 91 WHEN 'TIME' THEN 92 WHEN 'TIMESTAMP' THEN 93"
                + " WHEN 'TIME WITH TIME ZONE' THEN 2013 WHEN 'TIMESTAMP WITH TIME ZONE' THEN 2014"
                + " WHEN 'JAVA_OBJECT' THEN 2000 ELSE 1111 END";
    }

    private static final Map<String, String> TABLES = new HashMap<String, String>();

    static {
        TABLES.put("ALL_TABLES", "SELECT @DATASOURCE_ID AS datasource_id, TABLE_CATALOG AS catalog_name,"
                + " TABLE_SCHEMA AS schema_name, TABLE_NAME AS table_name,"
                + " CASE WHEN TABLE_SCHEMA = 'INFORMATION_SCHEMA' THEN 'SYSTEM TABLE'"
                + " WHEN TABLE_TYPE = 'BASE TABLE' THEN 'TABLE' ELSE TABLE_TYPE END AS table_type,"
                + " REMARKS AS annotation, CAST(NULL AS TIMESTAMP) AS table_creation_timestamp,"
                + " CAST(NULL AS TIMESTAMP) AS table_modification_timestamp FROM INFORMATION_SCHEMA.TABLES");
        TABLES.put("ALL_COLUMNS", "SELECT @DATASOURCE_ID AS datasource_id, TABLE_CATALOG AS catalog_name,"
                + " TABLE_SCHEMA AS schema_name, TABLE_NAME AS table_name, COLUMN_NAME AS column_name, "
                + jdbcType("COALESCE(DECLARED_DATA_TYPE, DATA_TYPE)") + " AS jdbc_data_type, DATA_TYPE AS data_type,"
                + " COALESCE(CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, DATETIME_PRECISION) AS column_length,"
                + " NUMERIC_SCALE AS column_scale, NUMERIC_PRECISION_RADIX AS column_radix,"
                + " CASE IS_NULLABLE WHEN 'YES' THEN 1 ELSE 0 END AS nullable, REMARKS AS annotation,"
                + " ORDINAL_POSITION AS ordinal_position, IS_NULLABLE AS is_nullable, ORDINAL_POSITION AS column_id"
                + " FROM INFORMATION_SCHEMA.COLUMNS");
        TABLES.put("ALL_SCHEMAS", "SELECT @DATASOURCE_ID AS datasource_id, SCHEMA_NAME AS schema_name,"
                + " CATALOG_NAME AS catalog_name FROM INFORMATION_SCHEMA.SCHEMATA");
        TABLES.put("ALL_CATALOGS", "SELECT DISTINCT @DATASOURCE_ID AS datasource_id, CATALOG_NAME AS catalog_name"
                + " FROM INFORMATION_SCHEMA.SCHEMATA");
        TABLES.put("ALL_PROCEDURES", "SELECT @DATASOURCE_ID AS datasource_id, ROUTINE_CATALOG AS catalog_name,"
                + " ROUTINE_SCHEMA AS schema_name, ROUTINE_NAME AS procedure_name, REMARKS AS annotation,"
                + " CASE WHEN DATA_TYPE IS NULL THEN 1 ELSE 2 END AS procedure_type,"
                + " CAST(NULL AS TIMESTAMP) AS procedure_creation_timestamp,"
                + " CAST(NULL AS TIMESTAMP) AS procedure_modification_timestamp, SPECIFIC_NAME AS procedure_id"
                + " FROM INFORMATION_SCHEMA.ROUTINES");
        TABLES.put("ALL_PARAMETERS", "SELECT @DATASOURCE_ID AS datasource_id, R.ROUTINE_CATALOG AS catalog_name,"
                + " R.ROUTINE_SCHEMA AS schema_name, R.ROUTINE_NAME AS procedure_name, P.PARAMETER_NAME AS parameter_name,"
                + " CASE P.PARAMETER_MODE WHEN 'IN' THEN 1 WHEN 'INOUT' THEN 2 WHEN 'OUT' THEN 4 ELSE 0 END AS direction, "
                + jdbcType("P.DATA_TYPE") + " AS jdbc_data_type, P.DATA_TYPE AS data_type,"
                + " P.NUMERIC_PRECISION AS parameter_precision, P.CHARACTER_MAXIMUM_LENGTH AS parameter_length,"
                + " P.NUMERIC_SCALE AS parameter_scale, P.NUMERIC_PRECISION_RADIX AS parameter_radix, 2 AS nullable,"
                + " CAST(NULL AS VARCHAR) AS annotation, P.ORDINAL_POSITION AS ordinal_position, '' AS is_nullable,"
                + " P.SPECIFIC_NAME AS procedure_id FROM INFORMATION_SCHEMA.PARAMETERS P"
                + " JOIN INFORMATION_SCHEMA.ROUTINES R ON P.SPECIFIC_SCHEMA = R.SPECIFIC_SCHEMA AND P.SPECIFIC_NAME = R.SPECIFIC_NAME");
        TABLES.put("ALL_INDEXES", "SELECT @DATASOURCE_ID AS datasource_id, I.TABLE_CATALOG AS catalog_name,"
                + " I.TABLE_SCHEMA AS schema_name, I.TABLE_NAME AS table_name, C.COLUMN_NAME AS column_name,"
                + " C.ORDINAL_POSITION AS ordinal_position, I.INDEX_NAME AS index_name,"
                + " CASE I.INDEX_TYPE_NAME WHEN 'PRIMARY KEY' THEN 1 ELSE 0 END AS is_primary_key,"
                + " CASE WHEN C.IS_UNIQUE THEN 1 ELSE 0 END AS is_unique, 'OTHER' AS index_type,"
                + " CASE C.ORDERING_SPECIFICATION WHEN 'DESC' THEN 'D' ELSE 'A' END AS sort_order"
                + " FROM INFORMATION_SCHEMA.INDEXES I JOIN INFORMATION_SCHEMA.INDEX_COLUMNS C"
                + " ON I.INDEX_SCHEMA = C.INDEX_SCHEMA AND I.INDEX_NAME = C.INDEX_NAME");
        TABLES.put("ALL_FOREIGN_KEYS", "SELECT @DATASOURCE_ID AS fk_datasource_id, KP.TABLE_CATALOG AS PK_CATALOG_NAME,"
                + " KP.TABLE_SCHEMA AS PK_SCHEMA_NAME, KP.TABLE_NAME AS PK_TABLE_NAME, KP.COLUMN_NAME AS PK_COLUMN_NAME,"
                + " KF.TABLE_CATALOG AS FK_CATALOG_NAME, KF.TABLE_SCHEMA AS FK_SCHEMA_NAME, KF.TABLE_NAME AS FK_TABLE_NAME,"
                + " KF.COLUMN_NAME AS FK_COLUMN_NAME, KF.ORDINAL_POSITION AS ORDINAL_POSITION,"
                + " RC.CONSTRAINT_NAME AS FK_NAME, RC.UNIQUE_CONSTRAINT_NAME AS PK_NAME"
                + " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS RC"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KF"
                + " ON KF.CONSTRAINT_SCHEMA = RC.CONSTRAINT_SCHEMA AND KF.CONSTRAINT_NAME = RC.CONSTRAINT_NAME"
                + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE KP ON KP.CONSTRAINT_SCHEMA = RC.UNIQUE_CONSTRAINT_SCHEMA"
                + " AND KP.CONSTRAINT_NAME = RC.UNIQUE_CONSTRAINT_NAME AND KP.ORDINAL_POSITION = KF.POSITION_IN_UNIQUE_CONSTRAINT");
    }

    private SystemTables() {
    }

    /**
     * The SQL for H2: without the {option ...} block of the driver's metadata queries, and with each
     * system table in the form of a query over H2's catalog.
     */
    static String rewrite(String sql) {
        Matcher m = SYSTEM_TABLE.matcher(OPTION_BLOCK.matcher(sql).replaceAll(" "));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String table = TABLES.get(m.group(1).toUpperCase());
            if (table == null) {
                continue;
            }
            String alias = m.group(3) != null ? m.group(3) : m.group(1);
            m.appendReplacement(out, Matcher.quoteReplacement("(" + table + ") " + alias));
        }
        m.appendTail(out);
        return out.toString();
    }
}
