/*
 * Answers the JDBC questions a client asks about a connection: what the server supports, what it
 * is called, its version, and what catalogs, schemas, tables, columns, procedures, keys and
 * indexes it holds. Most capability answers are fixed constants. The version answers are parsed
 * from the server product version string that the channel reports. The catalog methods build SQL
 * text against system views under /services/databases/system, filtered by the channel's data
 * source id, and run it on a new forward-only, read-only StatementImpl. A few methods build
 * in-memory ResultSetImpl objects from createMetaData column descriptions instead. The cached
 * major version decides extra timestamp columns and, through injectQueryOptions, the option block
 * placed after each query's leading SELECT.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.ProtocolException;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Implementation of DatabaseMetaData.
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData, JdbcMessageKeys
{
    /**
     * Returned by getDatabaseProductVersion when the channel reports no server product version;
     * the major and minor constants below are the matching fallbacks for the numeric version
     * getters.
     */
    private static final String COMPOSITE_SERVER_VERSION = "8.3";
    /**
     * getDatabaseMajorVersion stores this default before it reads the server string, so a null
     * server version leaves 8 cached, and 8 in turn switches on the parallel query option in
     * injectQueryOptions.
     */
    private static final int COMPOSITE_SERVER_MAJOR_VERSION = 8;
    /**
     * Used by getDatabaseMinorVersion only when the server version string is null; a non-null
     * string with no dot yields 0 instead of this value.
     */
    private static final int COMPOSITE_SERVER_MINOR_VERSION = 3;
    /**
     * Together with DRIVER_MINOR_VERSION this forms the "8.3" text that getDriverVersion assembles
     * from the two getters.
     */
    private static final int DRIVER_MAJOR_VERSION = 8;
    private static final int DRIVER_MINOR_VERSION = 3;
    /**
     * Reported by getJDBCMajorVersion and getJDBCMinorVersion, giving JDBC 4.0.
     */
    private static final int JDBC_MAJOR_VERSION = 4;
    private static final int JDBC_MINOR_VERSION = 0;

    /**
     * The owning connection. It supplies the channel, the driver options and the data source id
     * used by the catalog queries, it is passed to each StatementImpl created here, and
     * getConnection returns it.
     */
    private CompositeConnection connection;
    /**
     * Taken from the channel once, in the constructor. Every debug guard uses it, and each
     * ProtocolException handler logs through it before rethrowing.
     */
    private Logger logger;
    /**
     * Null until getDatabaseMajorVersion or supportsParallelQueries first fills it; after that it
     * is reused, so the version string is parsed once. It is volatile so a value written by one
     * thread is seen by others without locking.
     */
    private volatile Integer databaseMajorVersion;

    /**
     * The connection's channel must already exist, because the logger is read from it here; the
     * channel is fetched again by each query method rather than kept in a field.
     */
    public DatabaseMetaDataImpl(CompositeConnection connection) throws SQLException
    {
        this.connection = connection;
        logger = connection.getChannel().getLogger();
    }

    /**
     * Passes the Java signature of an unimplemented method to the connection for reporting. The
     * callers still return a placeholder afterwards, which is reached only if
     * connection.unsupported returns instead of throwing.
     */
    private void unsupported(String methodSig) throws SQLException
    {
        connection.unsupported(methodSig);
    }

    @Override
    public boolean allProceduresAreCallable() throws SQLException
    {
        // The guard keeps the log string from being built when debug logging is off. Almost every
        // method below uses the same guard.
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.allProceduresAreCallable()");
        }
        // The false returned below is only a placeholder for the case where unsupported returns
        // normally.
        unsupported("boolean allProceduresAreCallable()");
        return false;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.allTablesAreSelectable()");
        }
        unsupported("boolean allTablesAreSelectable()");
        return false;
    }

    @Override
    public String getURL() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getURL()");
        }
        // The URL and user name come from the connection's DriverOptions, not from the server, so
        // they reflect what the caller supplied when connecting.
        return connection.getOptions().getURL();
    }

    @Override
    public String getUserName() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getUserName()");
        }
        return connection.getOptions().getUser();
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.isReadOnly()");
        }
        // Always reported as writable; no option or server setting is consulted.
        return false;
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.nullsAreSortedHigh()");
        }
        return false;
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.nullsAreSortedLow()");
        }
        // Exactly one of the four null-ordering answers is true, namely this one: nulls sort low,
        // not high, and not fixed at the start or the end.
        return true;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.nullsAreSortedAtStart()");
        }
        return false;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.nullsAreSortedAtEnd()");
        }
        return false;
    }

    @Override
    public String getDatabaseProductName() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getDatabaseProductName()");
        }
        // The product name is a fixed string, unlike the product version below, which is read from
        // the channel.
        return "composite";
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getDatabaseProductVersion()");
        }
        // The server reports its version through the channel. When none was received, the constant
        // "8.3" is returned, the same fallback from which the numeric major and minor defaults are
        // taken.
        String serverProductVersion = connection.getChannel().getServerProductVersion();
        return (serverProductVersion != null) ? serverProductVersion : COMPOSITE_SERVER_VERSION;
    }

    @Override
    public String getDriverName() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getDriverName()");
        }
        return "CompositeDriver";
    }

    @Override
    public String getDriverVersion() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getDriverVersion()");
        }
        // Built from the two getters rather than from the constants, so each getter's debug line
        // is logged as well. With the current constants the result is "8.3".
        StringBuilder buf = new StringBuilder();
        buf.append(getDriverMajorVersion());
        buf.append(".");
        buf.append(getDriverMinorVersion());
        return buf.toString();
    }

    @Override
    public int getDriverMajorVersion()
    {
        // Neither driver version getter declares SQLException, matching the interface, so
        // getDriverVersion can call them without extra handling.
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getDriverMajorVersion()");
        }
        return DRIVER_MAJOR_VERSION;
    }

    @Override
    public int getDriverMinorVersion()
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getDriverMinorVersion()");
        }
        return DRIVER_MINOR_VERSION;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.usesLocalFiles()");
        }
        return false;
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.usesLocalFilePerTable()");
        }
        return false;
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsMixedCaseIdentifiers()");
        }
        // Together with storesMixedCaseIdentifiers returning true, this reports that unquoted
        // names are kept in the case given but compared without regard to case.
        return false;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.storesUpperCaseIdentifiers()");
        }
        return false;
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.storesLowerCaseIdentifiers()");
        }
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.storesMixedCaseIdentifiers()");
        }
        return true;
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsMixedCaseQuotedIdentifiers()");
        }
        // For quoted identifiers the mixed-case support answer is also false, while the stores
        // answers below report lower-case and mixed-case storage.
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.storesUpperCaseQuotedIdentifiers()");
        }
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.storesLowerCaseQuotedIdentifiers()");
        }
        return true;
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.storesMixedCaseQuotedIdentifiers()");
        }
        return true;
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getIdentifierQuoteString()");
        }
        // The double quote reported here is the same quote the catalog queries in this class use
        // to alias column names such as "PRECISION", "LENGTH" and "TYPE".
        return "\"";
    }

    @Override
    public String getSQLKeywords() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getSQLKeywords()");
        }
        // The keyword list comes from the channel, so it reflects whatever the server sent; no
        // list is held in the driver.
        return connection.getChannel().getSQLKeywords();
    }

    @Override
    public String getNumericFunctions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getNumericFunctions()");
        }
        // Comma-separated with no spaces and no trailing comma, the layout JDBC defines for these
        // lists. Every entry carries its comma except the last, and an added name must keep that
        // pattern.
        return
            "ABS,"+
            "ACOS,"+
            "ASIN,"+
            "ATAN,"+
            "ATAN2,"+
            "CBRT,"+
            "CEIL,"+
            "CEILING,"+
            "COS,"+
            "COT,"+
            "DEGREES,"+
            "EXP,"+
            "FACTORIAL,"+
            "FLOOR,"+
            "LN,"+
            "LOG,"+
            "MOD,"+
            "NUMERIC_LOG,"+
            "PI,"+
            "POW,"+
            "POWER,"+
            "RADIANS,"+
            "RANDOM,"+
            "ROUND,"+
            "SIGN,"+
            "SIN,"+
            "SQRT,"+
            "TAN";
    }

    @Override
    public String getStringFunctions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getStringFunctions()");
        }
        // Same comma-separated layout as getNumericFunctions; when adding a name after UPPER, put
        // a comma on UPPER and none on the new last entry.
        return
            "ASCII,"+
            "BTRIM,"+
            "CHARACTER_LENGTH,"+
            "CHAR_LENGTH,"+
            "CHR,"+
            "CONCAT,"+
            "DBL_MP,"+
            "DLE_DST,"+
            "FIND_IN_SET,"+
            "INITCAP,"+
            "LENGTH,"+
            "LE_DST,"+
            "LOWER,"+
            "LTRIM,"+
            "MATCHES,"+
            "NYSIIS,"+
            "POSITION,"+
            "PRI_MP,"+
            "REGEXP,"+
            "REGEXP_EXTRACT,"+
            "REGEXP_REPLACE,"+
            "REPEAT,"+
            "REPLACE,"+
            "REVERSE,"+
            "RLIKE,"+
            "RTRIM,"+
            "SCORE_MP,"+
            "SEC_MP,"+
            "SPACE,"+
            "STRPOS,"+
            "SUBSTRING,"+
            "TO_CANONICAL,"+
            "TRANSLATE,"+
            "TRIM,"+
            "TRIM,"+
            "UNICHR,"+
            "UNICODE,"+
            "UPPER";
    }

    @Override
    public String getSystemFunctions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getSystemFunctions()");
        }
        // The empty string reports that no system functions are listed, which is the JDBC form for
        // an empty list.
        return "";
    }

    @Override
    public String getTimeDateFunctions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getTimeDateFunctions()");
        }
        // Same comma-separated layout as the other function lists. One entry has a space before
        // its + operator, which does not change the resulting text.
        return
            "ADD_MONTHS,"+
            "CURRENT_DATE,"+
            "CURRENT_TIME,"+
            "CURRENT_TIMESTAMP,"+
            "CURRENT_TIMESTAMP,"+
            "DATEADD,"+
            "DATEDIFF,"+
            "DATENAME,"+
            "DATEPART,"+
            "DATETRUNC," +
            "DATE_ADD,"+
            "DATE_SUB,"+
            "DATE_TRUNC,"+
            "DAY,"+
            "DAYS_BETWEEN,"+
            "DBTIMEZONE,"+
            "EXTRACT,"+
            "FROM_UNIXTIME,"+
            "LAST_DAY,"+
            "MONTH,"+
            "MONTHS_BETWEEN,"+
            "NEXT_DAY,"+
            "TIMEOFDAY,"+
            "TIME_SLICE,"+
            "TRUNC,"+
            "TZCONVERTOR,"+
            "TZ_OFFSET,"+
            "UNIX_TIMESTAMP,"+
            "UTC_TO_TIMESTAMP,"+
            "YEAR";
    }

    @Override
    public String getSearchStringEscape() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getSearchStringEscape()");
        }
        // A single backslash (escaped in the Java literal). findSearchString writes the same
        // character in its ESCAPE clause, so a caller who escapes '%' or '_' with this string gets
        // a literal match in pattern arguments.
        return "\\";
    }

    @Override
    public String getExtraNameCharacters() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getExtraNameCharacters()");
        }
        // The two characters '$' and '#' are reported as usable in unquoted names beyond letters,
        // digits and underscore.
        return "$#";
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsAlterTableWithAddColumn()");
        }
        return false;
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsAlterTableWithDropColumn()");
        }
        return false;
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsColumnAliasing()");
        }
        return true;
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.nullPlusNonNullIsNull()");
        }
        return true;
    }

    @Override
    public boolean supportsConvert() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsConvert()");
        }
        // General CONVERT support is reported as present, but the two-argument overload below
        // cannot answer for a specific pair of types and goes to unsupported.
        return true;
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsConvert("+fromType+", "+toType+")");
        }
        // The false below is reached only if unsupported returns, so a caller cannot tell a real
        // "no" from this placeholder by the return value alone.
        unsupported("boolean supportsConvert(int fromType, int toType)");
        return false;
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsTableCorrelationNames()");
        }
        return true;
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsDifferentTableCorrelationNames()");
        }
        // Table correlation names are reported as supported, but they need not differ from the
        // table names they alias.
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsExpressionsInOrderBy()");
        }
        // ORDER BY is reported as limited to plain columns, and those columns must appear in the
        // select list.
        return false;
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsOrderByUnrelated()");
        }
        return false;
    }

    @Override
    public boolean supportsGroupBy() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsGroupBy()");
        }
        return true;
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsGroupByUnrelated()");
        }
        // GROUP BY may use columns outside the select list, but must list every select column,
        // because supportsGroupByBeyondSelect is false.
        return true;
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsGroupByBeyondSelect()");
        }
        return false;
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsLikeEscapeClause()");
        }
        return true;
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsMultipleResultSets()");
        }
        // Multiple result sets per execution are reported as supported, while
        // supportsMultipleOpenResults further down reports that they cannot be open at the same
        // time.
        return true;
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsMultipleTransactions()");
        }
        // Transactions are reported as limited to one open at a time across connections.
        return false;
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsNonNullableColumns()");
        }
        return true;
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsMinimumSQLGrammar()");
        }
        // Of the ODBC grammar levels only the minimum grammar is claimed, and none of the ANSI-92
        // levels below are claimed.
        return true;
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsCoreSQLGrammar()");
        }
        return false;
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsExtendedSQLGrammar()");
        }
        return false;
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsANSI92EntryLevelSQL()");
        }
        return false;
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsANSI92IntermediateSQL()");
        }
        return false;
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsANSI92FullSQL()");
        }
        return false;
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsIntegrityEnhancementFacility()");
        }
        return false;
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsOuterJoins()");
        }
        // Outer joins, including full outer joins, are reported as supported.
        return true;
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsFullOuterJoins()");
        }
        return true;
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsLimitedOuterJoins()");
        }
        return false;
    }

    @Override
    public String getSchemaTerm() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getSchemaTerm()");
        }
        // The three terms returned by getSchemaTerm, getProcedureTerm and getCatalogTerm are
        // lower-case words that tools may show to users.
        return "schema";
    }

    @Override
    public String getProcedureTerm() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getProcedureTerm()");
        }
        return "procedure";
    }

    @Override
    public String getCatalogTerm() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getCatalogTerm()");
        }
        return "catalog";
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.isCatalogAtStart()");
        }
        // Catalog names come first in qualified names and are joined by the "." returned from
        // getCatalogSeparator, as in catalog.schema.table.
        return true;
    }

    @Override
    public String getCatalogSeparator() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getCatalogSeparator()");
        }
        return ".";
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSchemasInDataManipulation()");
        }
        // Schema names are reported as usable in data manipulation and procedure calls, but not in
        // table, index or privilege definitions; the catalog answers further down follow the same
        // split.
        return true;
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSchemasInProcedureCalls()");
        }
        return true;
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSchemasInTableDefinitions()");
        }
        return false;
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSchemasInIndexDefinitions()");
        }
        return false;
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSchemasInPrivilegeDefinitions()");
        }
        return false;
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsCatalogsInDataManipulation()");
        }
        return true;
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsCatalogsInProcedureCalls()");
        }
        return true;
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsCatalogsInTableDefinitions()");
        }
        return false;
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsCatalogsInIndexDefinitions()");
        }
        return false;
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsCatalogsInPrivilegeDefinitions()");
        }
        return false;
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsPositionedDelete()");
        }
        // Positioned DELETE and UPDATE and SELECT FOR UPDATE are all reported as unsupported,
        // which matches the read-only result sets this driver creates.
        return false;
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsPositionedUpdate()");
        }
        return false;
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSelectForUpdate()");
        }
        return false;
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsStoredProcedures()");
        }
        // Stored procedures are reported as supported; getProcedures and getProcedureColumns read
        // their details from the server's system views.
        return true;
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSubqueriesInComparisons()");
        }
        // Subqueries are reported as usable in comparisons and IN lists, but not in EXISTS, in
        // quantified expressions, or as correlated subqueries.
        return true;
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSubqueriesInExists()");
        }
        return false;
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSubqueriesInIns()");
        }
        return true;
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSubqueriesInQuantifieds()");
        }
        return false;
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsCorrelatedSubqueries()");
        }
        return false;
    }

    @Override
    public boolean supportsUnion() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsUnion()");
        }
        return false;
    }

    @Override
    public boolean supportsUnionAll() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsUnionAll()");
        }
        return true;
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsOpenCursorsAcrossCommit()");
        }
        return false;
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsOpenCursorsAcrossRollback()");
        }
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsOpenStatementsAcrossCommit()");
        }
        return false;
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsOpenStatementsAcrossRollback()");
        }
        return false;
    }

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxBinaryLiteralLength()");
        }
        // Under the JDBC contract for these limits, 0 means no limit is known. The getters that
        // return a positive number (80, 255 or 60) report a fixed cap instead.
        return 0; // Unlimited
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxCharLiteralLength()");
        }
        return 0; // Unlimited
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxColumnNameLength()");
        }
        // Column names are capped at 80 characters, the same cap as schema, procedure and catalog
        // names; table names allow 255 and user names 60.
        return 80;
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxColumnsInGroupBy()");
        }
        return 0;  // Unlimited
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxColumnsInIndex()");
        }
        return 0;  // Unlimited
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxColumnsInOrderBy()");
        }
        return 0;  // Unlimited
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxColumnsInSelect()");
        }
        return 0;  // Unlimited
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxColumnsInTable()");
        }
        return 0;  // Unlimited
    }

    @Override
    public int getMaxConnections() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxConnections()");
        }
        return 0; // Unlimited
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxCursorNameLength()");
        }
        return 0; // Unlimited
    }

    @Override
    public int getMaxIndexLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxIndexLength()");
        }
        return 0;  // Unlimited
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxSchemaNameLength()");
        }
        return 80;
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxProcedureNameLength()");
        }
        return 80;
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxCatalogNameLength()");
        }
        return 80;
    }

    @Override
    public int getMaxRowSize() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxRowSize()");
        }
        return 0; // Unlimited
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.doesMaxRowSizeIncludeBlobs()");
        }
        return false;
    }

    @Override
    public int getMaxStatementLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxStatementLength()");
        }
        return 0; // Unlimited
    }

    @Override
    public int getMaxStatements() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxStatements()");
        }
        return 0; // Unlimited
    }

    @Override
    public int getMaxTableNameLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxTableNameLength()");
        }
        return 255;
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxTablesInSelect()");
        }
        return 0;  // Unlimited
    }

    @Override
    public int getMaxUserNameLength() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getMaxUserNameLength()");
        }
        return 60;
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getDefaultTransactionIsolation()");
        }
        // Read-uncommitted is both the default level and, per supportsTransactionIsolationLevel
        // below, the only level accepted, so the two answers agree.
        return Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    @Override
    public boolean supportsTransactions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsTransactions()");
        }
        // Transactions are reported as supported, with the isolation and scope limits set by the
        // neighbouring methods.
        return true;
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsTransactionIsolationLevel("+level+")");
        }
        // For example, TRANSACTION_READ_COMMITTED gives false and TRANSACTION_READ_UNCOMMITTED
        // gives true; no other level passes.
        return level == Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsDataDefinitionAndDataManipulationTransactions()");
        }
        return false;
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsDataManipulationTransactionsOnly()");
        }
        // Transactions are reported as covering data manipulation only, so the combined
        // DDL-and-DML answer above is false and DDL neither commits nor is ignored.
        return true;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.dataDefinitionCausesTransactionCommit()");
        }
        return false;
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.dataDefinitionIgnoredInTransactions()");
        }
        return false;
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern,
        String procedureNamePattern) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getProcedures("+catalog+", "+schemaPattern+", "+procedureNamePattern+")");
        }
        // Each catalog query runs on a new StatementImpl over the connection's channel, created
        // forward-only, read-only and closed at commit. These are the settings that
        // supportsResultSetType, supportsResultSetConcurrency and getResultSetHoldability report
        // as the only ones supported.
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);

        // The major version decides the column list. A value of 0, or of 7 and above, adds the two
        // timestamp columns; any other value leaves them out. With a server version of "6.2" the
        // result has nine columns; with "8.3" it has eleven.
        int majorVersion = getDatabaseMajorVersion();
        // newCols starts with a comma so it can follow SPECIFIC_NAME directly, and ends with a
        // space so the FROM that follows stays a separate word.
        String newCols = (majorVersion == 0 || majorVersion >= 7) ?
          ",procedure_creation_timestamp AS PROCEDURE_CREATION_TIMESTAMP, " +
          "procedure_modification_timestamp AS PROCEDURE_MODIFICATION_TIMESTAMP " :
          "";

        // The text ends with "datasource_id=" so that the channel's data source id can be appended
        // next; each filter added after it starts with " AND".
        StringBuilder sql = new StringBuilder(
          "SELECT catalog_name AS PROCEDURE_CAT, " +
          "schema_name AS PROCEDURE_SCHEM, " +
          "procedure_name AS PROCEDURE_NAME, " +
          "cast(null as VARCHAR) AS RESERVED4, " +
          "cast(null as VARCHAR) AS RESERVED5, " +
          "cast(null as VARCHAR) AS RESERVED6, " +
          "annotation AS REMARKS, " +
          "procedure_type AS PROCEDURE_TYPE, " +
          "procedure_name AS SPECIFIC_NAME "
          + newCols +
          "FROM /services/databases/system/ALL_PROCEDURES " +
          "WHERE datasource_id=");

        // connection options overrides for this query
        injectQueryOptions(sql, connection.getOptions());

        // Appended after injectQueryOptions without affecting it, because the options are inserted
        // at a fixed offset right after SELECT, whatever has been appended since.
        sql.append(channel.getDataSourceId());
        // Catalog rule shared by the query methods. An empty string selects rows with no catalog
        // (IS NULL), null adds no catalog filter, and any other value must match exactly after
        // quoteString doubles its quotes. Catalog names are never treated as LIKE patterns.
        if ("".equals(catalog))
        {
            sql.append(" AND catalog_name IS NULL");
        }
        else if (catalog != null)
        {
            sql.append(" AND catalog_name='");
            quoteString(catalog, sql);
            sql.append("'");
        }
        // Schema follows the same empty and null rule, but a non-empty value goes through
        // findSearchString: "S%" becomes a LIKE filter, while "SALES" becomes an equality test.
        if ("".equals(schemaPattern))
        {
            sql.append(" AND schema_name IS NULL");
        }
        else if (schemaPattern != null)
        {
            findSearchString("schema_name", schemaPattern, sql);
        }
        // An empty procedure name pattern is rejected rather than read as IS NULL. The message key
        // also becomes the vendor error code through Integer.parseInt, and the SQLState is left
        // empty.
        if ("".equals(procedureNamePattern))
        {
            throw new SQLException(
                msg("1904502", procedureNamePattern),
                "", Integer.parseInt("1904502"));
        }
        else if (procedureNamePattern != null)
        {
            findSearchString("procedure_name", procedureNamePattern, sql);
        }
        // Rows are sorted by data source, catalog, schema and name, using the aliased column names
        // from the select list.
        sql.append(" ORDER BY datasource_id, PROCEDURE_CAT, PROCEDURE_SCHEM, PROCEDURE_NAME");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        // The caller receives the result set from executeQuery; this class keeps no reference to
        // the statement that produced it.
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern,
        String procedureNamePattern, String columnNamePattern)
        throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getProcedureColumns("+catalog+", "+schemaPattern+", "+procedureNamePattern+", "+columnNamePattern+")");
        }
        // The layout follows getProcedures: a fresh forward-only, read-only statement and SQL
        // assembled in a StringBuilder, here over the ALL_PARAMETERS view.
        ClientChannelConnection channel = connection.getChannel();
        // The param mode option shapes both the COLUMN_TYPE expression and the direction filter
        // added near the end. Values other than "return", "omit" and "omitCursors" report
        // directions as stored and add no filter.
        String paramMode = connection.getOptions().getParamMode();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);
        StringBuilder sql = new StringBuilder(
          "SELECT catalog_name AS PROCEDURE_CAT, " +
          "schema_name AS PROCEDURE_SCHEM, " +
          "procedure_name AS PROCEDURE_NAME, " +
          "parameter_name AS COLUMN_NAME, ");

        // It is safe to call this before the rest of the select list is appended, because the
        // option block always goes in at offset 6, right after SELECT.
        injectQueryOptions(sql, connection.getOptions());

        // In "return" mode a stored direction of 4 (DatabaseMetaData.procedureColumnOut) is
        // reported as 5 (procedureColumnReturn). For example, rows with directions 1 and 4 get
        // COLUMN_TYPE 1 and 5.
        if ("return".equals(paramMode))
        {
            // Direction 4 is reported as COLUMN_TYPE 5
            sql.append("CASE " +
              " WHEN direction = 4 THEN CAST(5 as SMALLINT) " +
              " ELSE CAST(direction as SMALLINT) END as COLUMN_TYPE, ");
        }
        else
        {
            // In the other modes the stored direction is passed through unchanged as COLUMN_TYPE.
            sql.append("direction AS COLUMN_TYPE, ");
        }

        // PRECISION and LENGTH are aliased in double quotes, the identifier quote from
        // getIdentifierQuoteString. COLUMN_DEF and the SQL_* and CHAR_OCTET_LENGTH columns are
        // typed nulls, so they are present but always empty.
        sql.append("jdbc_data_type AS DATA_TYPE, " +
          "data_type AS TYPE_NAME, " +
          "parameter_precision AS \"PRECISION\", " +
          "parameter_length AS \"LENGTH\", " +
          "parameter_scale AS SCALE, " +
          "parameter_radix AS RADIX, " +
          "nullable AS NULLABLE, " +
          "annotation AS REMARKS, " +
          "cast(null as VARCHAR) AS COLUMN_DEF, " +
          "cast(null as SMALLINT) AS SQL_DATA_TYPE, " +
          "cast(null as SMALLINT) AS SQL_DATETIME_SUB, " +
          "cast(null as INTEGER) AS CHAR_OCTET_LENGTH, " +
          "ordinal_position AS ORDINAL_POSITION, " +
          "is_nullable AS IS_NULLABLE, " +
          "procedure_name AS SPECIFIC_NAME " +
          "FROM /services/databases/system/ALL_PARAMETERS " +
          "WHERE datasource_id=");
        // The catalog, schema and procedure filters follow the same empty, null and pattern rules
        // as getProcedures.
        sql.append(channel.getDataSourceId());
        if ("".equals(catalog))
        {
            sql.append(" AND catalog_name IS NULL");
        }
        else if (catalog != null)
        {
            sql.append(" AND catalog_name='");
            quoteString(catalog, sql);
            sql.append("'");
        }
        if ("".equals(schemaPattern))
        {
            sql.append(" AND schema_name IS NULL");
        }
        else if (schemaPattern != null)
        {
            findSearchString("schema_name", schemaPattern, sql);
        }
        if ("".equals(procedureNamePattern))
        {
            throw new SQLException(
                msg("1904502", procedureNamePattern),
                "", Integer.parseInt("1904502"));
        }
        else if (procedureNamePattern != null)
        {
            findSearchString("procedure_name", procedureNamePattern, sql);
        }
        // An empty column name pattern is rejected with its own message key, separate from the one
        // used for an empty procedure name.
        if ("".equals(columnNamePattern))
        {
            throw new SQLException(
                msg("1904500", columnNamePattern),
                "", Integer.parseInt("1904500"));
        }
        else if (columnNamePattern != null)
        {
            findSearchString("parameter_name", columnNamePattern, sql);
        }
        // "omit" drops rows whose direction is procedureColumnResult (3) or procedureColumnOut
        // (4). With stored directions 1, 3 and 4, only the row with direction 1 survives.
        if ("omit".equals(paramMode))
        {
            sql.append(" AND direction NOT IN(");
            sql.append(DatabaseMetaData.procedureColumnResult);
            sql.append(',');
            sql.append(DatabaseMetaData.procedureColumnOut);
            sql.append(')');
        }
        else if ("omitCursors".equals(paramMode))
        {
            // omit cursors from results
            sql.append(" AND DIRECTION <> ");
            // In "omitCursors" mode, rows with direction 3 are dropped, and rows with direction 4
            // are dropped only when their JDBC_DATA_TYPE is 1000 or more; a direction-4 row of
            // type 12 stays.
            sql.append(DatabaseMetaData.procedureColumnResult);
            sql.append(
                " AND NOT (DIRECTION = 4 AND JDBC_DATA_TYPE >= 1000)");
        }
        // In "return" mode the cursors are not removed
        sql.append(" ORDER BY datasource_id, PROCEDURE_CAT, PROCEDURE_SCHEM, " +
                   "PROCEDURE_NAME, PROCEDURE_ID, ORDINAL_POSITION");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern,
        String tableNamePattern, String[] types) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getTables("+catalog+", "+schemaPattern+", "+tableNamePattern+", "+types+")");
        }
        // Same statement setup as the other catalog queries, this time against the ALL_TABLES
        // view.
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);

        // The same version rule as getProcedures. Version 0 or 7 and above gives twelve columns,
        // with the two timestamp columns after REF_GENERATION; any other value gives ten.
        int majorVersion = getDatabaseMajorVersion();
        String newCols = (majorVersion == 0 || majorVersion >= 7) ?
          ", table_creation_timestamp AS TABLE_CREATION_TIMESTAMP, " +
          "table_modification_timestamp AS TABLE_MODIFICATION_TIMESTAMP " :
          "";

        // The TYPE_* and reference columns are typed nulls, present so the result has the column
        // names JDBC defines.
        StringBuilder sql = new StringBuilder(
          "SELECT catalog_name AS TABLE_CAT, " +
          "schema_name AS TABLE_SCHEM, " +
          "table_name AS TABLE_NAME, " +
          "table_type AS TABLE_TYPE, " +
          "annotation AS REMARKS, " +
          "cast(null as VARCHAR) AS TYPE_CAT, " +
          "cast(null as VARCHAR) AS TYPE_SCHEM, " +
          "cast(null as VARCHAR) AS TYPE_NAME, " +
          "cast(null as VARCHAR) AS SELF_REFERENCING_COL_NAME, " +
          "cast(null as VARCHAR) AS REF_GENERATION "
          + newCols +
          "FROM /services/databases/system/ALL_TABLES " +
          "WHERE datasource_id=");

        // connection options overrides for this query
        injectQueryOptions(sql, connection.getOptions());

        // The data source id ties the query to the connection's data source; the catalog and
        // schema filters below follow the shared empty, null and pattern rules.
        sql.append(channel.getDataSourceId());
        if ("".equals(catalog))
        {
            sql.append(" AND catalog_name IS NULL");
        }
        else if (catalog != null)
        {
            sql.append(" AND catalog_name='");
            quoteString(catalog, sql);
            sql.append("'");
        }
        if ("".equals(schemaPattern))
        {
            sql.append(" AND schema_name IS NULL");
        }
        else if (schemaPattern != null)
        {
            findSearchString("schema_name", schemaPattern, sql);
        }
        // As with procedure names, an empty table name pattern is rejected, not read as IS NULL;
        // null means any table.
        if ("".equals(tableNamePattern))
        {
            throw new SQLException(
                msg("1904501", tableNamePattern),
                "", Integer.parseInt("1904501"));
        }
        else if (tableNamePattern != null)
        {
            findSearchString("table_name", tableNamePattern, sql);
        }
        // An empty types array is rejected with its own message key, while a null array means all
        // table types.
        if (types != null && types.length < 1)
        {
            throw new SQLException(
                msg("1904503", null),
                "", Integer.parseInt("1904503"));
        }
        else if (types != null && types.length > 0)
        {
            // Each requested type is upper-cased and quoted, then joined with OR inside one
            // parenthesised group so it combines correctly with the earlier AND filters. {"table",
            // "view"} becomes " AND (table_type='TABLE' OR table_type='VIEW')".
            sql.append(" AND (");
            for (int i=0; i < types.length; i++)
            {
                sql.append("table_type='");
                // Upper-casing lets a caller pass the names from getTableTypes in any case; a null
                // element in the array would fail here with a NullPointerException.
                quoteString(types[i].toUpperCase(), sql);
                sql.append("'");
                // The separator is skipped after the last type, so a single type gives " AND
                // (table_type='TABLE')".
                if ((i+1)!=types.length)
                {
                    sql.append(" OR ");
                }
            }
            sql.append(")");
        }
        // TABLE_TYPE sorts before TABLE_NAME, so all tables of one type in a schema come out
        // together.
        sql.append(" ORDER BY datasource_id, TABLE_CAT, TABLE_SCHEM, TABLE_TYPE, TABLE_NAME");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getSchemas() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getSchemas()");
        }
        // The catalog and schema arguments of the two-argument overload further down are absent
        // here, so every schema of the data source is returned.
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);
        // TABLE_CATALOG is aliased to the name JDBC uses in getSchemas results; only schema name
        // and catalog are selected.
        StringBuilder sql = new StringBuilder(
          "SELECT schema_name AS TABLE_SCHEM, " +
          "catalog_name AS TABLE_CATALOG " +
          "FROM /services/databases/system/ALL_SCHEMAS " +
          "WHERE datasource_id=");
        injectQueryOptions(sql, connection.getOptions());
        sql.append(channel.getDataSourceId());
        // Sorted by schema name only, so schemas with the same name in different catalogs keep the
        // server's order between them.
        sql.append(" ORDER BY TABLE_SCHEM");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getCatalogs() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getCatalogs()");
        }
        // Lists every catalog of the data source; there are no arguments to filter on.
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);
        // The option block from injectQueryOptions is inserted after SELECT even though the WHERE
        // text has already been written.
        StringBuilder sql = new StringBuilder(
          "SELECT catalog_name AS TABLE_CAT " +
          "FROM /services/databases/system/ALL_CATALOGS WHERE datasource_id=");
        injectQueryOptions(sql, connection.getOptions());
        sql.append(channel.getDataSourceId());
        sql.append(" ORDER BY TABLE_CAT");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getTableTypes() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getTableTypes()");
        }
        // One VARCHAR column; createMetaData needs the names and types arrays to have the same
        // length.
        String[] columnNames =
        {
            "TABLE_TYPE",
        };
        int[] columnTypes =
        {
            Types.VARCHAR,
        };
        // Seven fixed type names in upper case. getTables upper-cases the types a caller requests,
        // so "view" matches the VIEW row given here.
        Object[][] rows =
        {
            { "TABLE" },
            { "VIEW" },
            { "SYSTEM TABLE" },
            { "GLOBAL TEMPORARY" },
            { "LOCAL TEMPORARY" },
            { "ALIAS" },
            { "SYNONYM" }
        };

        try
        {
            // Built in memory with no server round trip; the rows are passed to ResultSetImpl as
            // given.
            return new ResultSetImpl(createMetaData(columnNames, columnTypes), rows);
        }
        catch (ProtocolException ex)
        {
            // The ProtocolException can only come from the ResultSetImpl constructor, because
            // createMetaData throws nothing checked. It is logged, then rethrown as an
            // SQLException.
            logger.error(ex);
            // The SQLException keeps the protocol message and the error code from JdbcUtil, and
            // initCause keeps the original stack for callers who inspect getCause.
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern,
        String tableNamePattern, String columnNamePattern) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getColumns("+catalog+", "+schemaPattern+", "+tableNamePattern+", "+columnNamePattern+")");
        }
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);
        // COLUMN_SIZE and BUFFER_LENGTH both clamp column_length into -2147483548..2147483547
        // before the INTEGER cast, and DECIMAL_DIGITS clamps column_scale into -32768..32767
        // before the SMALLINT cast. A length of 5000000000 reports 2147483547, and a scale of
        // 40000 reports 32767. IS_AUTOINCREMENT is the empty string, which JDBC uses for
        // "unknown".
        StringBuilder sql = new StringBuilder(
          "SELECT catalog_name AS TABLE_CAT, " +
          "schema_name AS TABLE_SCHEM, " +
          "table_name AS TABLE_NAME, " +
          "column_name AS COLUMN_NAME, " +
          "CAST(jdbc_data_type AS SMALLINT) AS DATA_TYPE, " +
          "data_type AS TYPE_NAME, " +
          "CASE " +
          "  WHEN column_length > 2147483547 THEN CAST(2147483547 as INTEGER) " +
          "  WHEN column_length < -2147483548 THEN CAST(-2147483548 as INTEGER) " +
          "  ELSE CAST(column_length AS INTEGER) END AS COLUMN_SIZE, " +
          "CASE " +
          "  WHEN column_length > 2147483547 THEN CAST(2147483547 as INTEGER) " +
          "  WHEN column_length < -2147483548 THEN CAST(-2147483548 as INTEGER) " +
          "  ELSE CAST(column_length AS INTEGER) END AS BUFFER_LENGTH, " +
          "CASE " +
          "  WHEN column_scale > 32767 THEN CAST(32767 as SMALLINT) " +
          "  WHEN column_scale < -32768 THEN CAST(-32768 as SMALLINT) " +
          "  ELSE CAST(column_scale AS SMALLINT) END AS DECIMAL_DIGITS, " +
          "CAST(column_radix AS SMALLINT) AS NUM_PREC_RADIX, " +
          "nullable AS NULLABLE, " +
          "annotation AS REMARKS, " +
          "cast(null as VARCHAR) AS COLUMN_DEF, " +
          "cast(null as SMALLINT) AS SQL_DATA_TYPE, " +
          "cast(null as SMALLINT) AS SQL_DATETIME_SUB, " +
          "cast(null as INTEGER) AS CHAR_OCTET_LENGTH, " +
          "ordinal_position AS ORDINAL_POSITION, " +
          "is_nullable AS IS_NULLABLE, " +
          "cast(null as VARCHAR) AS SCOPE_CATALOG, " +
          "cast(null as VARCHAR) AS SCOPE_SCHEMA, " +
          "cast(null as VARCHAR) AS SCOPE_TABLE, " +
          "cast(null as SMALLINT) AS SOURCE_DATA_TYPE, " +
          "'' AS IS_AUTOINCREMENT " +
          "FROM /services/databases/system/ALL_COLUMNS " +
          "WHERE datasource_id=");
        // The catalog, schema, table and column filters below follow the shared rules: empty
        // catalog or schema means IS NULL, and empty table or column patterns are rejected.
        injectQueryOptions(sql, connection.getOptions());
        sql.append(channel.getDataSourceId());
        if ("".equals(catalog))
        {
            sql.append(" AND catalog_name IS NULL");
        }
        else if (catalog != null)
        {
            sql.append(" AND catalog_name='");
            quoteString(catalog, sql);
            sql.append("'");
        }
        if ("".equals(schemaPattern))
        {
            sql.append(" AND schema_name IS NULL");
        }
        else if (schemaPattern != null)
        {
            findSearchString("schema_name", schemaPattern, sql);
        }
        if ("".equals(tableNamePattern))
        {
            throw new SQLException(
                msg("1904501", tableNamePattern),
                "", Integer.parseInt("1904501"));
        }
        else if (tableNamePattern != null)
        {
            findSearchString("table_name", tableNamePattern, sql);
        }
        if ("".equals(columnNamePattern))
        {
            throw new SQLException(
                msg("1904500", columnNamePattern),
                "", Integer.parseInt("1904500"));
        }
        else if (columnNamePattern != null)
        {
            findSearchString("column_name", columnNamePattern, sql);
        }
        // Within a table, rows follow column_id, which is selected from the view but is not one of
        // the result columns.
        sql.append(" ORDER BY datasource_id, TABLE_CAT, TABLE_SCHEM, TABLE_NAME, column_id");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema,
        String table, String columnNamePattern) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getColumnPrivileges("+catalog+", "+schema+", "+table+", "+columnNamePattern+")");
        }
        // Always returns an empty table
        String[] columnNames =
        {
            "TABLE_CAT",
            "TABLE_SCHEM",
            "TABLE_NAME",
            "COLUMN_NAME",
            "GRANTOR",
            "GRANTEE",
            "PRIVILEGE",
            "IS_GRANTABLE",
        };
        // One entry per name is required, because createMetaData reads columnTypes[i] for each
        // name; a shorter types array would throw ArrayIndexOutOfBoundsException.
        int[] columnTypes =
        {
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
        };
        try
        {
            // The zero-length rows array gives a result set with the eight columns and no rows;
            // the arguments are used only in the debug line.
            return new ResultSetImpl(createMetaData(columnNames, columnTypes), new  Object[0][0]);
        }
        catch (ProtocolException ex)
        {
            logger.error(ex);
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern,
        String tableNamePattern) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getTablePrivileges("+catalog+", "+schemaPattern+", "+tableNamePattern+")");
        }
        // Always returns an empty table
        String[] columnNames =
        {
            "TABLE_CAT",
            "TABLE_SCHEM",
            "TABLE_NAME",
            "GRANTOR",
            "GRANTEE",
            "PRIVILEGE",
            "IS_GRANTABLE",
        };
        int[] columnTypes =
        {
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
        };
        try
        {
            // Same empty-result pattern as getColumnPrivileges, here with seven columns and no
            // PRIVILEGE details per column.
            return new ResultSetImpl(createMetaData(columnNames, columnTypes), new  Object[0][0]);
        }
        catch (ProtocolException ex)
        {
            logger.error(ex);
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema,
        String table, int scope, boolean nullable) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getBestRowIdentifier("+catalog+", "+schema+", "+table+", "+scope+", "+nullable+")");
        }
        // Always returns an empty table
        String[] columnNames =
        {
            "SCOPE",
            "COLUMN_NAME",
            "DATA_TYPE",
            "TYPE_NAME",
            "COLUMN_SIZE",
            "BUFFER_LENGTH",
            "DECIMAL_DIGITS",
            "PSEUDO_COLUMN",
        };
        // The SCOPE, DATA_TYPE, DECIMAL_DIGITS and PSEUDO_COLUMN types are SMALLINT, and the two
        // sizes are INTEGER; getVersionColumns below uses the identical layout.
        int[] columnTypes =
        {
            Types.SMALLINT,
            Types.VARCHAR,
            Types.SMALLINT,
            Types.VARCHAR,
            Types.INTEGER,
            Types.INTEGER,
            Types.SMALLINT,
            Types.SMALLINT,
        };
        try
        {
            // Returns no rows whatever the scope and nullable arguments are.
            return new ResultSetImpl(createMetaData(columnNames, columnTypes), new  Object[0][0]);
        }
        catch (ProtocolException ex)
        {
            logger.error(ex);
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema,
        String table) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getVersionColumns("+catalog+", "+schema+", "+table+")");
        }
        // Always returns an empty table
        String[] columnNames =
        {
            "SCOPE",
            "COLUMN_NAME",
            "DATA_TYPE",
            "TYPE_NAME",
            "COLUMN_SIZE",
            "BUFFER_LENGTH",
            "DECIMAL_DIGITS",
            "PSEUDO_COLUMN",
        };
        // Same eight columns and types as getBestRowIdentifier, and likewise always empty.
        int[] columnTypes =
        {
            Types.SMALLINT,
            Types.VARCHAR,
            Types.SMALLINT,
            Types.VARCHAR,
            Types.INTEGER,
            Types.INTEGER,
            Types.SMALLINT,
            Types.SMALLINT,
        };
        try
        {
            return new ResultSetImpl(createMetaData(columnNames, columnTypes), new  Object[0][0]);
        }
        catch (ProtocolException ex)
        {
            logger.error(ex);
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table)
        throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getPrimaryKeys("+catalog+", "+schema+", "+table+")");
        }
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);
        // Reads ALL_INDEXES restricted to primary key rows (filter added below), which is the
        // opposite of the filter getIndexInfo applies to the same view. KEY_SEQ comes from
        // ordinal_position and PK_NAME from index_name.
        StringBuilder sql = new StringBuilder(
          "SELECT catalog_name AS TABLE_CAT, " +
          "schema_name AS TABLE_SCHEM, " +
          "table_name AS TABLE_NAME, " +
          "column_name AS COLUMN_NAME, " +
          "ordinal_position AS KEY_SEQ, " +
          "index_name AS PK_NAME " +
          "FROM /services/databases/system/ALL_INDEXES " +
          "WHERE datasource_id=");
        injectQueryOptions(sql, connection.getOptions());
        sql.append(channel.getDataSourceId());
        // Catalog handling is the shared rule: empty means IS NULL, null means no filter,
        // otherwise an exact quoted match.
        if ("".equals(catalog))
        {
            sql.append(" AND catalog_name IS NULL");
        }
        else if (catalog != null)
        {
            sql.append(" AND catalog_name='");
            quoteString(catalog, sql);
            sql.append("'");
        }
        // Unlike the pattern methods, schema and table are exact names here. No LIKE is used, ""
        // means IS NULL and null means no filter, so "ORD%" matches only a table literally named
        // ORD%.
        if ("".equals(schema))
        {
            sql.append(" AND schema_name IS NULL");
        }
        else if (schema != null)
        {
            sql.append(" AND schema_name='");
            quoteString(schema, sql);
            sql.append("'");
        }
        // A null table is not rejected, so passing null returns primary keys for every table that
        // passes the other filters.
        if ("".equals(table))
        {
            sql.append(" AND table_name IS NULL");
        }
        else if (table != null)
        {
            sql.append(" AND table_name='");
            quoteString(table, sql);
            sql.append("'");
        }
        // Only index rows flagged as primary key are kept; each column of a composite key is its
        // own row, numbered by KEY_SEQ.
        sql.append(" AND is_primary_key <> 0");
        sql.append(" ORDER BY datasource_id, TABLE_CAT, TABLE_SCHEM, TABLE_NAME");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table)
        throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getImportedKeys("+catalog+", "+schema+", "+table+")");
        }
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);

        // UPDATE_RULE and DELETE_RULE are fixed at 3 (DatabaseMetaData.importedKeyNoAction) and
        // DEFERRABILITY at 5 (importedKeyInitiallyDeferred) for every row. The data source filter
        // uses fk_datasource_id, the foreign-key side's data source.
        StringBuilder sql = new StringBuilder(
          "SELECT " +
          "PK_CATALOG_NAME AS PKTABLE_CAT, " +
          "PK_SCHEMA_NAME AS PKTABLE_SCHEM, " +
          "PK_TABLE_NAME AS PKTABLE_NAME, " +
          "PK_COLUMN_NAME AS PKCOLUMN_NAME, " +
          "FK_CATALOG_NAME AS FKTABLE_CAT, " +
          "FK_SCHEMA_NAME AS FKTABLE_SCHEM, " +
          "FK_TABLE_NAME AS FKTABLE_NAME, " +
          "FK_COLUMN_NAME AS FKCOLUMN_NAME, " +
          "ORDINAL_POSITION AS KEY_SEQ, " +
          "CAST (3 AS SMALLINT) AS UPDATE_RULE, " +
          "CAST (3 AS SMALLINT) AS DELETE_RULE, " +
          "FK_NAME AS FK_NAME, " +
          "PK_NAME AS PK_NAME, " +
          "CAST (5 AS SMALLINT) AS DEFERRABILITY " +
          "FROM " +
          "/services/databases/system/ALL_FOREIGN_KEYS " +
          "WHERE fk_datasource_id=");

        // connection options overrides for this query
        injectQueryOptions(sql, connection.getOptions());

        // The option block is already in place at this point; the id completes the
        // "fk_datasource_id=" condition.
        sql.append(channel.getDataSourceId());

        // Imported keys are found from the foreign-key side: the given table is the one holding
        // the foreign key, and the rows describe the primary keys it refers to. Each argument
        // follows conditionallyExtendQuery's empty, null and exact-match rule.
        conditionallyExtendQuery(catalog, "FK_CATALOG_NAME", sql);
        conditionallyExtendQuery(schema, "FK_SCHEMA_NAME", sql);
        conditionallyExtendQuery(table, "FK_TABLE_NAME", sql);

        // Sorted by the referenced table and key sequence, so the columns of one foreign key come
        // out in order.
        sql.append(" ORDER BY fk_datasource_id, PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table)
        throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getExportedKeys("+catalog+", "+schema+", "+table+")");
        }
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);

        // The same select list and fixed rule values as getImportedKeys; only the filter side and
        // the sort differ.
        StringBuilder sql = new StringBuilder(
          "SELECT " +
          "PK_CATALOG_NAME AS PKTABLE_CAT, " +
          "PK_SCHEMA_NAME AS PKTABLE_SCHEM, " +
          "PK_TABLE_NAME AS PKTABLE_NAME, " +
          "PK_COLUMN_NAME AS PKCOLUMN_NAME, " +
          "FK_CATALOG_NAME AS FKTABLE_CAT, " +
          "FK_SCHEMA_NAME AS FKTABLE_SCHEM, " +
          "FK_TABLE_NAME AS FKTABLE_NAME, " +
          "FK_COLUMN_NAME AS FKCOLUMN_NAME, " +
          "ORDINAL_POSITION AS KEY_SEQ, " +
          "CAST (3 AS SMALLINT) AS UPDATE_RULE, " +
          "CAST (3 AS SMALLINT) AS DELETE_RULE, " +
          "FK_NAME AS FK_NAME, " +
          "PK_NAME AS PK_NAME, " +
          "CAST (5 AS SMALLINT) AS DEFERRABILITY " +
          "FROM " +
          "/services/databases/system/ALL_FOREIGN_KEYS " +
          "WHERE fk_datasource_id=");

        // connection options overrides for this query
        injectQueryOptions(sql, connection.getOptions());

        sql.append(channel.getDataSourceId());

        // Exported keys filter on the primary-key side, so the given table is the referenced one,
        // and each row names a table that refers to it.
        conditionallyExtendQuery(catalog, "PK_CATALOG_NAME", sql);
        conditionallyExtendQuery(schema, "PK_SCHEMA_NAME", sql);
        conditionallyExtendQuery(table, "PK_TABLE_NAME", sql);

        // Sorted by the referencing tables, the opposite side from getImportedKeys.
        sql.append(" ORDER BY fk_datasource_id, FKTABLE_CAT, FKTABLE_SCHEM, FKTABLE_NAME, KEY_SEQ");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getCrossReference(String primaryCatalog, String primarySchema,
        String primaryTable, String foreignCatalog, String foreignSchema,
        String foreignTable) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getCrossReference("+primaryCatalog+", "+primarySchema+", "+primaryTable+", "+foreignCatalog+", "+foreignSchema+", "+foreignTable+")");
        }
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);

        // The same select as the two key methods above, with both sides available for filtering.
        StringBuilder sql = new StringBuilder(
          "SELECT " +
          "PK_CATALOG_NAME AS PKTABLE_CAT, " +
          "PK_SCHEMA_NAME AS PKTABLE_SCHEM, " +
          "PK_TABLE_NAME AS PKTABLE_NAME, " +
          "PK_COLUMN_NAME AS PKCOLUMN_NAME, " +
          "FK_CATALOG_NAME AS FKTABLE_CAT, " +
          "FK_SCHEMA_NAME AS FKTABLE_SCHEM, " +
          "FK_TABLE_NAME AS FKTABLE_NAME, " +
          "FK_COLUMN_NAME AS FKCOLUMN_NAME, " +
          "ORDINAL_POSITION AS KEY_SEQ, " +
          "CAST (3 AS SMALLINT) AS UPDATE_RULE, " +
          "CAST (3 AS SMALLINT)  AS DELETE_RULE, " +
          "FK_NAME AS FK_NAME, " +
          "PK_NAME AS PK_NAME, " +
          "CAST (5 AS SMALLINT) AS DEFERRABILITY " +
          "FROM " +
          "/services/databases/system/ALL_FOREIGN_KEYS " +
          "WHERE fk_datasource_id=");

        // connection options overrides for this query
        injectQueryOptions(sql, connection.getOptions());

        sql.append(channel.getDataSourceId());

        // Both sides are filtered here, and any argument left null drops its filter. Passing only
        // the primary table therefore returns every foreign key that refers to it.
        conditionallyExtendQuery(primaryCatalog, "PK_CATALOG_NAME", sql);
        conditionallyExtendQuery(primarySchema, "PK_SCHEMA_NAME", sql);
        conditionallyExtendQuery(primaryTable, "PK_TABLE_NAME", sql);
        conditionallyExtendQuery(foreignCatalog, "FK_CATALOG_NAME", sql);
        conditionallyExtendQuery(foreignSchema, "FK_SCHEMA_NAME", sql);
        conditionallyExtendQuery(foreignTable, "FK_TABLE_NAME", sql);

        // Sorted like getImportedKeys, by the primary-key table and then the key sequence.
        sql.append(" ORDER BY fk_datasource_id, PKTABLE_CAT, PKTABLE_SCHEM, PKTABLE_NAME, KEY_SEQ");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getTypeInfo()");
        }

        // The eighteen names line up by position with columnTypes below, and each row built by
        // typeInfo holds its eighteen values in the same order, so a change to one list must be
        // mirrored in the other two.
        String[] columnNames =
        {
            "TYPE_NAME",
            "DATA_TYPE",
            "PRECISION",
            "LITERAL_PREFIX",
            "LITERAL_SUFFIX",
            "CREATE_PARAMS",
            "NULLABLE",
            "CASE_SENSITIVE",
            "SEARCHABLE",
            "UNSIGNED_ATTRIBUTE",
            "FIXED_PREC_SCALE",
            "AUTO_INCREMENT",
            "LOCAL_TYPE_NAME",
            "MINIMUM_SCALE",
            "MAXIMUM_SCALE",
            "SQL_DATA_TYPE",
            "SQL_DATETIME_SUB",
            "NUM_PREC_RADIX",
        };
        int[] columnTypes =
        {
            Types.VARCHAR,  // TYPE_NAME
            Types.INTEGER,  // DATA_TYPE
            Types.INTEGER,  // PRECISION
            Types.VARCHAR,  // LITERAL_PREFIX
            Types.VARCHAR,  // LITERAL_SUFFIX
            Types.VARCHAR,  // CREATE_PARAMS
            Types.SMALLINT,  // NULLABLE
            Types.BIT, // CASE_SENSITIVE
            Types.SMALLINT,  // SEARCHABLE
            Types.BIT, // UNSIGNED_ATTRIBUTE
            Types.BIT, // FIXED_PREC_SCALE
            Types.BIT, // AUTO_INCREMENT
            Types.VARCHAR,  // LOCAL_TYPE_NAME
            Types.SMALLINT, // MINIMUM_SCALE
            Types.SMALLINT, // MAXIMUM_SCALE
            Types.INTEGER,  // SQL_DATA_TYPE
            Types.INTEGER,  // SQL_DATETIME_SUB
            Types.INTEGER,  // NUM_PREC_RADIX
        };
        // PRECISION for each row comes from getTypeSize. CLOB, BLOB and the three binary types
        // fall to its default and report -1. The typeInfo flag marks the integer,
        // floating-point and DECIMAL types as auto-increment.
        Object[][] rows = new Object[][]
        {
            typeInfo("BOOLEAN", Types.BOOLEAN, null, false, typePredBasic),
            typeInfo("BIT", Types.BIT, null, false, typePredBasic),
            typeInfo("CLOB", Types.CLOB, null, false, typePredNone),
            typeInfo("BLOB", Types.BLOB, null, false, typePredNone),
            typeInfo("BINARY", Types.BINARY, "length", false, typePredBasic),
            typeInfo("VARBINARY", Types.VARBINARY, "length", false, typePredBasic),
            typeInfo("LONGVARBINARY", Types.LONGVARBINARY, "length", false, typePredBasic),
            typeInfo("TINYINT", Types.TINYINT, null, true),
            typeInfo("SMALLINT", Types.SMALLINT, null, true),
            typeInfo("INTEGER", Types.INTEGER, null, true),
            typeInfo("BIGINT", Types.BIGINT, null, true),
            typeInfo("REAL", Types.REAL, "precision", true, (short) -308, (short) 308),
            typeInfo("FLOAT", Types.FLOAT, "precision", true, (short) -308, (short) 308),
            typeInfo("DOUBLE", Types.DOUBLE, "precision", true, (short) -308, (short) 308),
            typeInfo("DECIMAL", Types.DECIMAL, "precision,scale", true, (short) -308, (short) 308),
            typeInfo("NUMERIC", Types.NUMERIC, "precision,scale", false, (short) -308, (short) 308),
            quoted(typeInfo("CHAR", Types.CHAR, "length", false)),
            quoted(typeInfo("VARCHAR", Types.VARCHAR, "length", false)),
            quoted(typeInfo("LONGVARCHAR", Types.LONGVARCHAR, "length", false)),
            dateQuoted(typeInfo("DATE", Types.DATE, null, false)),
            timeQuoted(typeInfo("TIME", Types.TIME, null, false)),
            timestampQuoted(typeInfo("TIMESTAMP", Types.TIMESTAMP, null, false)),

        };

        // Built entirely in memory; each row's boxed values must suit the column types declared
        // above.
        try
        {
            return new ResultSetImpl(createMetaData(columnNames, columnTypes), rows);
        }
        catch (ProtocolException ex)
        {
            logger.error(ex);
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    /**
     * The shorter overloads default the scales to 0 and SEARCHABLE to typeSearchable. Only the BOOLEAN,
     * BIT, LOB and binary rows pass typePredNone or typePredBasic explicitly.
     */
    private Object[] typeInfo(String name, int type, String createParams, boolean autoIncrement)
    {
        // For example, typeInfo("INTEGER", Types.INTEGER, null, true) gives PRECISION 10 from
        // getTypeSize, SEARCHABLE typeSearchable, scales of 0 and 0, and AUTO_INCREMENT true.
        return typeInfo(name, type, createParams, autoIncrement, (short) 0, (short) 0, typeSearchable);
    }

    private Object[] typeInfo(String name, int type, String createParams, boolean autoIncrement, int searchable)
    {
        // Used by the BOOLEAN, BIT, LOB and binary rows, which narrow SEARCHABLE to typePredBasic
        // or typePredNone; the scales are still 0.
        return typeInfo(name, type, createParams, autoIncrement, (short) 0, (short) 0, searchable);
    }


    private Object[] typeInfo(String typeName, int dataType, String createParams, boolean autoIncrement, short minScale, short maxScale)
    {
        // Used by the numeric rows that set MINIMUM_SCALE to -308 and MAXIMUM_SCALE to 308 while
        // keeping SEARCHABLE at typeSearchable.
        return typeInfo(typeName, dataType, createParams, autoIncrement, minScale, maxScale, typeSearchable);
    }

    private Object[] typeInfo(String typeName, int dataType, String createParams,
        boolean autoIncrement, short minScale, short maxScale, int searchable)
    {
        // Positions 3 and 4 (LITERAL_PREFIX and LITERAL_SUFFIX) start as null and are filled in
        // place by the quoting helpers. NULLABLE and SEARCHABLE are cast to short, and the scales
        // are already short, so they box to Short for the SMALLINT columns. DATA_TYPE, PRECISION,
        // the two SQL_* zeros and the radix box to Integer. LOCAL_TYPE_NAME repeats the type name.
        return new Object[]
        {
            typeName,
            dataType,
            getTypeSize(dataType),
            null,    // LITERAL PREFIX
            null,    // LITERAL SUFFIX
            createParams,
            (short) typeNullable,
            Boolean.FALSE,
            (short) searchable,
            Boolean.FALSE,
            Boolean.FALSE,
            autoIncrement,
            typeName,
            minScale,
            maxScale,
            0,
            0,
            10 // radix
        };
    }

    private Object[] quoted(Object[] typeInfo)
    {
        // Changes and returns the same array, so it can wrap a typeInfo call inline; a CHAR value
        // is then written as a literal between single quotes.
        typeInfo[3] = "'";  // LITERAL PREFIX
        typeInfo[4] = "'";  // LITERAL SUFFIX
        return typeInfo;
    }

    private Object[] dateQuoted(Object[] typeInfo)
    {
        // The prefix DATE' and suffix ' give literals of the form DATE'value', which the server
        // reads as typed date literals.
        typeInfo[3] = "DATE'";  // LITERAL PREFIX
        typeInfo[4] = "'";  // LITERAL SUFFIX
        return typeInfo;
    }

    private Object[] timeQuoted(Object[] typeInfo)
    {
        // Same pattern as dateQuoted, with the TIME keyword in front of the opening quote.
        typeInfo[3] = "TIME'";  // LITERAL PREFIX
        typeInfo[4] = "'";  // LITERAL SUFFIX
        return typeInfo;
    }

    private Object[] timestampQuoted(Object[] typeInfo)
    {
        // Same pattern again, with the TIMESTAMP keyword; only indexes 3 and 4 change.
        typeInfo[3] = "TIMESTAMP'";  // LITERAL PREFIX
        typeInfo[4] = "'";  // LITERAL SUFFIX
        return typeInfo;
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique,
        boolean approximate) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getIndexInfo("+catalog+", "+schema+", "+table+", "+unique+", "+approximate+")");
        }
        ClientChannelConnection channel = connection.getChannel();
        // Same statement setup as the other catalog queries; the SQL reads the ALL_INDEXES view
        // shared with getPrimaryKeys.
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);

        // Note: the "approximate" parameter is ignored.
        // Note: the "unique" parameter is handled later on
        StringBuilder sql = new StringBuilder(
          "SELECT catalog_name AS TABLE_CAT, " +
          "schema_name AS TABLE_SCHEM, " +
          "table_name AS TABLE_NAME, " +
          "CASE " +
          "  WHEN is_unique <> 0 THEN 0 " +
          "  ELSE 1 END AS NON_UNIQUE, " +
          "cast(null as VARCHAR) AS INDEX_QUALIFIER, " +
          "index_name AS INDEX_NAME, " +
          "CASE index_type " +
          "  WHEN 'STATISTIC' THEN 0 " +
          "  WHEN 'CLUSTERED' THEN 1 " +
          "  WHEN 'HASHED' THEN 2 " +
          "  ELSE 3 END AS \"TYPE\", " +
          "ordinal_position AS ORDINAL_POSITION, " +
          "column_name AS COLUMN_NAME, " +
          "sort_order AS ASC_OR_DESC, " +
          "0 AS CARDINALITY, " +
          "0 AS PAGES, " +
          "cast(null as VARCHAR) AS FILTER_CONDITION " +
          "FROM /services/databases/system/ALL_INDEXES " +
          "WHERE datasource_id=");

        // The select list maps is_unique to NON_UNIQUE (nonzero gives 0, zero gives 1) and
        // index_type to the JDBC codes: STATISTIC 0, CLUSTERED 1, HASHED 2 and anything else 3,
        // matching tableIndexStatistic, tableIndexClustered, tableIndexHashed and tableIndexOther.
        // CARDINALITY and PAGES are always 0.
        injectQueryOptions(sql, connection.getOptions());

        sql.append(channel.getDataSourceId());
        if ("".equals(catalog))
        {
            sql.append(" AND catalog_name IS NULL");
        }
        else if (catalog != null)
        {
            sql.append(" AND catalog_name='");
            quoteString(catalog, sql);
            sql.append("'");
        }
        if ("".equals(schema))
        {
            sql.append(" AND schema_name IS NULL");
        }
        else if (schema != null)
        {
            sql.append(" AND schema_name='");
            quoteString(schema, sql);
            sql.append("'");
        }
        if ("".equals(table))
        {
            sql.append(" AND table_name IS NULL");
        }
        else if (table != null)
        {
            sql.append(" AND table_name='");
            quoteString(table, sql);
            sql.append("'");
        }
        // When unique is true, only rows whose is_unique is nonzero remain, that is rows with
        // NON_UNIQUE 0. When it is false, unique and non-unique rows both come back.
        if (unique)
        {
            sql.append(" AND is_unique <> 0");
        }

        // Primary key indexes are excluded
        sql.append(" AND is_primary_key = 0");

        // Sorted by table only; the rows for one table keep the server's order of index and
        // ordinal position.
        sql.append(" ORDER BY datasource_id, TABLE_CAT, TABLE_SCHEM, TABLE_NAME");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsResultSetType("+type+")");
        }

        // Note: We only support the 'ResultSet.TYPE_FORWARD_ONLY' type

        return type == ResultSet.TYPE_FORWARD_ONLY;
    }


    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency)
        throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsResultSetConcurrency("+type+", "+concurrency+")");
        }
        // The only combination supported is TYPE_FORWARD_ONLY/CONCUR_READ_ONLY
        return type==ResultSet.TYPE_FORWARD_ONLY &&
               concurrency==ResultSet.CONCUR_READ_ONLY;
    }


    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.ownUpdatesAreVisible("+type+")");
        }
        // Only TYPE_FORWARD_ONLY reports its own updates as visible. The delete, insert, others'
        // visibility and detection methods below answer false for any type.
        if (ResultSet.TYPE_FORWARD_ONLY == type)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.ownDeletesAreVisible("+type+")");
        }

        // The type argument is only logged here and in the similar methods that follow.
        return false;
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.ownInsertsAreVisible("+type+")");
        }

        return false;
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.othersUpdatesAreVisible("+type+")");
        }

        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.othersDeletesAreVisible("+type+")");
        }

        return false;
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.othersInsertsAreVisible("+type+")");
        }

        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.updatesAreDetected("+type+")");
        }

        return false;
    }

    @Override
    public boolean deletesAreDetected(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.deletesAreDetected("+type+")");
        }

        return false;
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.insertsAreDetected("+type+")");
        }

        return false;
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsBatchUpdates()");
        }

        // Batch updates are reported as unsupported, alongside savepoints, named parameters,
        // multiple open results and generated keys below.
        return false;
    }

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern,
        String typeNamePattern, int[] types) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getUDTs("+catalog+", "+schemaPattern+", "+typeNamePattern+", "+types+")");
        }

        // Seven UDT columns with no rows; the arguments, including the types array, are used only
        // in the debug line.
        String[] columnNames =
        {
            "TYPE_CAT",
            "TYPE_SCHEM",
            "TYPE_NAME",
            "CLASS_NAME",
            "DATA_TYPE",
            "REMARKS",
            "BASE_TYPE",
        };
        int[] columnTypes =
        {
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.VARCHAR,
            Types.INTEGER, // DATA_TYPE
            Types.VARCHAR,
            Types.SMALLINT,
        };
        try
        {
            // The same empty-result construction as the privilege methods; the catch below handles
            // only the ResultSetImpl constructor.
            return new ResultSetImpl(createMetaData(columnNames, columnTypes), new Object[0][0]);
        }
        catch (ProtocolException ex)
        {
            logger.error(ex);
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getConnection()");
        }

        // The same instance given to the constructor, returned as a Connection.
        return connection;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsSavepoints()");
        }

        return false;
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsNamedParameters()");
        }

        return false;
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsMultipleOpenResults()");
        }

        return false;
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsGetGeneratedKeys()");
        }

        return false;
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern,
        String typeNamePattern) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getSuperTypes("+catalog+", "+schemaPattern+", "+typeNamePattern+")");
        }

        // getSuperTypes, getSuperTables and getAttributes throw directly with key 1947005, using
        // the method signature as the message parameter, instead of going through unsupported; the
        // vendor code is that same number.
        throw new SQLException(msg("1947005",
            "ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern)"),
            "", Integer.parseInt("1947005"));
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern,
        String typeNamePattern) throws SQLException
    {

        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getSuperTables("+catalog+", "+schemaPattern+", "+typeNamePattern+")");
        }

        // Same direct throw as getSuperTypes, differing only in the signature text.
        throw new SQLException(msg("1947005",
            "ResultSet getSuperTables(String catalog, String schemaPattern, String typeNamePattern)"),
            "", Integer.parseInt("1947005"));
    }


    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern,
        String typeNamePattern, String attributeNamePattern) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet. getAttributes("+catalog+", "+schemaPattern+", "+typeNamePattern+", "+attributeNamePattern+")");
        }

        // Same direct throw, with the four-argument signature as the message parameter.
        throw new SQLException(msg("1947005",
            "ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern)"),
            "", Integer.parseInt("1947005"));
    }


    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsResultSetHoldability("+holdability+")");
        }

        // The only holdability supported is CLOSE_CURSORS_AT_COMMIT
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }


    @Override
    public int getResultSetHoldability() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getResultSetHoldability()");
        }

        // The only holdability supported is CLOSE_CURSORS_AT_COMMIT
        return ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getDatabaseMajorVersion()");
        }

        // Once cached, the value is returned without reading the server version string again.
        if (databaseMajorVersion != null)
        {
            return databaseMajorVersion.intValue();
        }

        // Look in ServerProductVersion for major version
        databaseMajorVersion = COMPOSITE_SERVER_MAJOR_VERSION;
        // The default is stored before the string is read, so a null server version leaves 8.
        // "8.3.1" has its first dot at index 1, so "8" is parsed; "10" has no dot and parses whole
        // to 10. A string that does not start with digits makes Integer.parseInt throw
        // NumberFormatException to the caller.
        String serverProductVersion = connection.getChannel().getServerProductVersion();
        if (serverProductVersion != null)
        {
            // Only the text before the first dot counts, so any minor or patch parts never affect
            // the major number.
            int end = serverProductVersion.indexOf('.');
            if (end == -1)
            {
                databaseMajorVersion = Integer.parseInt(serverProductVersion);
            }
            else
            {
                databaseMajorVersion =
                  Integer.parseInt(serverProductVersion.substring(0, end));
            }
        }
        // The Integer is unboxed on return; it cannot be null here, because the default was
        // assigned above.
        return databaseMajorVersion;
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getDatabaseMinorVersion()");
        }

        // Look in ServerProductVersion for minor version
        int minorVersion = COMPOSITE_SERVER_MINOR_VERSION;
        // Not cached: the string is read and parsed on every call. "8.3.1" gives 3, "8.3" gives 3,
        // "8" gives 0, and null gives the default 3.
        String serverProductVersion = connection.getChannel().getServerProductVersion();
        if (serverProductVersion != null)
        {
            // start is the first dot and end the second, so the minor number is the text between
            // them, or everything after the first dot when there is no second one.
            int start = serverProductVersion.indexOf('.');
            // With no dot, start is -1 and this search begins at index 0, but the start == -1
            // branch is tested first, so end is not used in that case.
            int end = serverProductVersion.indexOf('.', start+1);
            if (start == -1)
            {
                // No minor version info
                minorVersion = 0;
            }
            else if (end == -1)
            {
                // Example: "8.3" has start 1 and end -1, so substring(2) gives "3".
                minorVersion = Integer.parseInt(serverProductVersion.substring(start+1));
            }
            else
            {
                // Example: "8.3.1" has start 1 and end 3, so substring(2, 3) gives "3".
                minorVersion = Integer.parseInt(serverProductVersion.substring(start+1, end));
            }
        }
        return minorVersion;
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getJDBCMajorVersion()");
        }

        return JDBC_MAJOR_VERSION;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getJDBCMinorVersion()");
        }
        return JDBC_MINOR_VERSION;
    }

    @Override
    public int getSQLStateType() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.getSQLStateType()");
        }
        unsupported("int getSQLStateType()");
        // sqlStateXOpen is returned only if unsupported returns normally.
        return sqlStateXOpen;
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.locatorsUpdateCopy()");
        }
        return false;
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("ResultSet.supportsStatementPooling()");
        }
        return false;
    }

    private static void conditionallyExtendQuery(String value, String columnName, StringBuilder buf)
    {
        // The same rule as the inline catalog handling: "" adds IS NULL, null adds nothing, and
        // anything else is an exact quoted match with no LIKE. For example, "ORDERS" with
        // FK_TABLE_NAME appends " AND FK_TABLE_NAME='ORDERS'".
        if ("".equals(value))
        {
            buf.append(" AND ");
            buf.append(columnName);
            buf.append(" IS NULL");
        }
        else if (value != null)
        {
            // The column name is inserted verbatim, so callers pass fixed column names from this
            // class and never caller data.
            buf.append(" AND ");
            buf.append(columnName);
            buf.append("='");
            quoteString(value, buf);
            buf.append("'");
        }
    }

    /* Appends the string to the buffer as the body of a SQL string literal */
    private static void quoteString(String s, StringBuilder buf)
    {
        /* Double every "'" */
        for (int i=0; i<s.length(); i += 1)
        {
            // Only the single quote is altered, so "O'Brien" becomes O''Brien. Backslashes, '%'
            // and '_' pass through unchanged, which lets a caller's escaped pattern reach the LIKE
            // ESCAPE clause intact. s must be non-null; every caller checks first.
            char c = s.charAt(i);
            // Doubling the quote keeps the value inside the surrounding literal, so a name
            // containing a quote cannot end the string early.
            if (c == '\'')
            {
                buf.append("''");
            }
            else
            {
                buf.append(c);
            }
        }
    }

    /* Appends an exact match or, for patterns with '%' or '_', a LIKE condition */
    private static void findSearchString(String column, String value, StringBuilder buf)
    {
        buf.append(" AND ");
        buf.append(column);
        // "ORDERS" becomes column='ORDERS', while "ORD%" becomes column LIKE 'ORD%' ESCAPE '\'.
        // "MY_TABLE" contains '_', so it also becomes a LIKE in which '_' matches any single
        // character unless the caller writes MY\_TABLE. value must be non-null; callers check
        // first.
        if (value.indexOf('%') != -1 || value.indexOf('_') != -1)
        {
            buf.append(" LIKE '");
            quoteString(value, buf);
            // The Java literal "' ESCAPE '\\'" writes ESCAPE '\' into the SQL, which closes the
            // pattern literal and names the backslash from getSearchStringEscape as the escape
            // character.
            buf.append("' ESCAPE '\\'");
        }
        else
        {
            buf.append("='");
            quoteString(value, buf);
            buf.append("'");
        }
    }

    /*
     * Create metadata for the java.sql.ResultSet
     *
     * @param columnNames String[] - Column labels
     * @param columnTypes int[] - column data types
     * @return Object[][] The metaData corresponding to the input params
     */
    static Object[][] createMetaData(String[] columnNames, int[] columnTypes)
    {
        // Builds one 18-element descriptor per column, in input order. The name goes at indexes 0
        // and 2 and the JDBC type at index 1; the catalog, schema and table are empty strings, and
        // the rest are zeros and eight FALSE flags. columnTypes must be at least as long as
        // columnNames.
        Object[][] metaData = new Object[columnNames.length][];
        for (int i=0; i<columnNames.length; i+=1)
        {
            // The String constructor gives each descriptor its own copy of the name at both name
            // positions.
            metaData[i] = new Object[]
            {
                new String(columnNames[i]),
                columnTypes[i],
                new String(columnNames[i]),
                0,
                "", // no catalog
                "", // no schema
                "", // no table
                0,
                0,
                0,
                Boolean.FALSE,
                Boolean.FALSE,
                Boolean.FALSE,
                Boolean.FALSE,
                Boolean.FALSE,
                Boolean.FALSE,
                Boolean.FALSE,
                Boolean.FALSE
              };
        }
        return metaData;
    }

    private static int getTypeSize(int type)
    {
        int size;
        // Supplies the PRECISION column of getTypeInfo. INTEGER gives 10, BIGINT 20, DECIMAL and
        // NUMERIC 22, FLOAT and DOUBLE 15, REAL 7, TIMESTAMP 24, and any type without a case gives
        // -1.
        switch(type)
        {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
                // All six character types, including the national ones with no getTypeInfo row,
                // share the largest int as their size.
                size = Integer.MAX_VALUE;
                break;
            case Types.BIT:
                size = 1;
                break;
            case Types.TINYINT:
                size = 3;
                break;
            case Types.BIGINT:
                size = 20;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                size = 22;
                break;
            case Types.INTEGER:
                size = 10;
                break;
            case Types.SMALLINT:
                size = 6;
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                size = 15;
                break;
            case Types.REAL:
                size = 7;
                break;
            case Types.BOOLEAN:
                size = 1;
                break;
            case Types.DATE:
                size = 10;
                break;
            case Types.TIME:
                size = 8;
                break;
            case Types.TIMESTAMP:
                size = 24;
                break;
            default: // Unknown types
                size = -1;
                break;
        }
        return size;
    }

    /**
     * Loaded once, when the class is initialised, from the bundle named by MESSAGES_BUNDLE in
     * JdbcMessageKeys; a missing bundle makes class initialisation fail with
     * MissingResourceException.
     */
    private static final ResourceBundle rb =
        ResourceBundle.getBundle(MESSAGES_BUNDLE);

    private static String msg(String key)
    {
        // ResourceBundle.getString throws MissingResourceException for a key the bundle lacks.
        return rb.getString(key);
    }

    private static String msg(String key, String param1)
    {
        // The bundle text is treated as a MessageFormat pattern, and param1 fills its {0}
        // placeholder.
        return MessageFormat.format(rb.getString(key), param1);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseMetadata.unwrap("+iface.getCanonicalName()+")");
        }
        try
        {
            // Class.cast throws ClassCastException when this object is not an instance of iface,
            // which becomes an SQLException with key 1900119 and the interface name. Asking for
            // DatabaseMetaData.class returns this object itself.
            return iface.cast(this);
        }
        catch (ClassCastException cce)
        {
            // As elsewhere, the message key doubles as the vendor error code, and the SQLState is
            // empty.
            throw new SQLException(
            msg("1900119", iface.getCanonicalName()),
            "", Integer.parseInt("1900119"));
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseMetadata.isWrapperFor("+iface.getCanonicalName()+")");
        }
        // No delegate is wrapped, so this is true exactly when this object itself is an instance
        // of iface, for example DatabaseMetaData or JdbcMessageKeys.
        return iface.isInstance(this);
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseMetaData.getRowIdLifetime()");
        }
        // null is returned only if unsupported returns normally.
        unsupported("RowIdLifetime getRowIdLifetime()");
        return null;
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseMetaData.getSchemas("+catalog+", "+schemaPattern+")");
        }
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);
        StringBuilder sql = new StringBuilder(
          "SELECT schema_name AS TABLE_SCHEM, " +
          "catalog_name AS TABLE_CATALOG " +
          "FROM /services/databases/system/ALL_SCHEMAS WHERE datasource_id=");
        injectQueryOptions(sql, connection.getOptions());
        sql.append(channel.getDataSourceId());
        // Unlike getSchemas(), this overload filters. The catalog must match exactly (empty means
        // IS NULL), while the schema goes through findSearchString, so "SYS%" becomes a LIKE
        // filter.
        if ("".equals(catalog))
        {
            sql.append(" AND catalog_name IS NULL");
        }
        else if (catalog != null)
        {
            sql.append(" AND catalog_name='");
            quoteString(catalog, sql);
            sql.append("'");
        }
        // An empty schema pattern selects schemas whose name is null; it is not rejected as the
        // table and procedure patterns are.
        if ("".equals(schemaPattern))
        {
            sql.append(" AND schema_name IS NULL");
        }
        else if (schemaPattern != null)
        {
            findSearchString("schema_name", schemaPattern, sql);
        }
        // Sorted by schema and then catalog, so equal schema names in different catalogs sort by
        // catalog.
        sql.append(" ORDER BY TABLE_SCHEM, TABLE_CATALOG");

        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException
    {
        // This method and autoCommitFailureClosesAllResultSets return constants without a debug
        // line, unlike most methods here.
        return true;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException
    {
        return false;
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseMetaData.getClientInfoProperties()");
        }
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);
        // Query that always yields an empty result with the expected columns
        StringBuilder sql = new StringBuilder(
          "SELECT NULL NAME, -1 MAX_LEN, NULL DEFAULT_VALUE,NULL DESCRIPTION " +
          "FROM /services/databases/system/ALL_TABLES WHERE 1=0");
        // WHERE 1=0 matches no rows, so only the four-column layout comes back; the column types
        // are whatever the server assigns to the NULL and -1 expressions.
        injectQueryOptions(sql, connection.getOptions());
        if (logger.isDebugEnabled())
        {
            logger.debug("sql="+sql.toString());
        }
        // Sent to the server even though the answer is always empty, so it costs a round trip.
        return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern,
        String functionNamePattern) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseMetaData.getFunctions("+catalog+", "+schemaPattern+", "+functionNamePattern+")");
        }
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);
        // Functions are read from the same ALL_PROCEDURES view as getProcedures, so each procedure
        // also appears as a function. FUNCTION_TYPE is fixed at 0,
        // DatabaseMetaData.functionResultUnknown.
        StringBuilder sql = new StringBuilder(
          "SELECT  catalog_name FUNCTION_CAT,  " +
          "schema_name FUNCTION_SCHEM,  " +
          "procedure_name FUNCTION_NAME,  " +
          "annotation REMARKS,  " +
          "0 FUNCTION_TYPE,  " +
          "procedure_name SPECIFIC_NAME  " +
          "FROM /services/databases/system/ALL_PROCEDURES " +
          " WHERE datasource_id=");
          // Catalog and schema follow the shared empty, null and pattern rules.
          injectQueryOptions(sql, connection.getOptions());
          sql.append(channel.getDataSourceId());
          if ("".equals(catalog))
          {
              sql.append(" AND catalog_name IS NULL");
          }
          else if (catalog != null)
          {
              sql.append(" AND catalog_name='");
              quoteString(catalog, sql);
              sql.append("'");
          }
          if ("".equals(schemaPattern))
          {
              sql.append(" AND schema_name IS NULL");
          }
          else if (schemaPattern != null)
          {
              findSearchString("schema_name", schemaPattern, sql);
          }
          // Unlike getProcedures, an empty name pattern is not rejected: it reaches
          // findSearchString and becomes an equality test against an empty literal. A null pattern
          // adds no name filter.
          if (functionNamePattern !=null)
          {
              findSearchString("procedure_name ", functionNamePattern, sql);
          }
          // Sorted by catalog, schema and name; there is no data source column to sort on here.
          sql.append(" ORDER BY FUNCTION_CAT, FUNCTION_SCHEM, FUNCTION_NAME");

          if (logger.isDebugEnabled())
          {
              logger.debug("sql="+sql.toString());
          }
          return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern,
        String functionNamePattern, String columnNamePattern) throws SQLException
    {
        if (logger.isDebugEnabled())
        {
            logger.debug("DatabaseMetaData.getFunctionColumns("+catalog+", "+schemaPattern+", "+functionNamePattern+", "+columnNamePattern+")");
        }
        ClientChannelConnection channel = connection.getChannel();
        StatementImpl stmt = new StatementImpl(connection, channel,
            ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY,
            ResultSet.CLOSE_CURSORS_AT_COMMIT);
        // Parameter direction is mapped onto the function column type
        StringBuilder sql = new StringBuilder(
          "SELECT P1.catalog_name FUNCTION_CAT,  " +
          "P1.schema_name FUNCTION_SCHEM,  " +
          "P1.procedure_name FUNCTION_NAME,  " +
          "P2.parameter_name COLUMN_NAME,  " +
          "CASE " +
          "  when P2.DIRECTION=0 then 0 " +
          "  when P2.DIRECTION=1 then 1 " +
          " when P2.DIRECTION=2 then 2 " +
          " when P2.DIRECTION=3 then 5 " +
          " when P2.DIRECTION=4 then 3 " +
          " when P2.DIRECTION=5 then 4 " +
          " else 0 " +
          " END COLUMN_TYPE,  " +
          "P2.jdbc_data_type DATA_TYPE,  " +
          "P2.data_type TYPE_NAME,  " +
          "P2.PARAMETER_PRECISION \"PRECISION\",  " +
          "P2.parameter_length LENGTH,  " +
          "P2.parameter_scale SCALE,  " +
          "P2.parameter_radix RADIX,  " +
          "P2.nullable NULLABLE,  " +
          "P2.ANNOTATION REMARKS,  " +
          "P2.PARAMETER_LENGTH CHAR_OCTET_LENGTH,  " +
          "P2.ORDINAL_POSITION ORDINAL_POSITION,  " +
          "P2.IS_NULLABLE IS_NULLABLE,  " +
          "P1.procedure_name SPECIFIC_NAME  " +
          " FROM /services/databases/system/ALL_PROCEDURES P1,  " +
          " /services/databases/system/ALL_PARAMETERS P2 " +
          " WHERE (P1.PROCEDURE_ID=P2.PROCEDURE_ID) AND P1.datasource_id=");
          // The join pairs each procedure with its parameters on PROCEDURE_ID. COLUMN_TYPE keeps
          // 0, 1 and 2, turns 3 into 5, 4 into 3 and 5 into 4, and any other value into 0. So an
          // out parameter (procedureColumnOut, 4) reports functionColumnOut (3), and a return
          // value (procedureColumnReturn, 5) reports functionReturn (4). CHAR_OCTET_LENGTH repeats
          // parameter_length.
          injectQueryOptions(sql, connection.getOptions());
          sql.append(channel.getDataSourceId());
          // The filters name P1 explicitly because ALL_PARAMETERS also has catalog_name,
          // schema_name and procedure_name columns, as getProcedureColumns shows.
          if ("".equals(catalog))
          {
              sql.append(" AND P1.catalog_name IS NULL");
          }
          else if (catalog != null)
          {
              sql.append(" AND P1.catalog_name='");
              quoteString(catalog, sql);
              sql.append("'");
          }
          if ("".equals(schemaPattern))
          {
              sql.append(" AND P1.schema_name IS NULL");
          }
          else if (schemaPattern != null)
          {
              findSearchString("P1.schema_name", schemaPattern, sql);
          }
          // A null function pattern adds no filter, and an empty one becomes an equality test, as
          // in getFunctions.
          if (functionNamePattern !=null)
          {
              findSearchString("P1.procedure_name", functionNamePattern, sql);
          }
          // A null column pattern returns every parameter of the matched functions; an empty one
          // is not rejected here, unlike in getProcedureColumns.
          if (columnNamePattern !=null)
          {
              findSearchString("P2.parameter_name", columnNamePattern, sql);
          }
          // Sorted by catalog and schema only, so functions within a schema, and the parameters of
          // each function, keep the server's order.
          sql.append(" ORDER BY FUNCTION_CAT, FUNCTION_SCHEM");

          if (logger.isDebugEnabled())
          {
              logger.debug("sql="+sql.toString());
          }
          return stmt.executeQuery(sql.toString());
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern,
        String tableNamePattern, String columnNamePattern) throws SQLException
    {
        // All four arguments are ignored; no SQL is sent to the server.
        try
        {
            // Both the metadata and the rows are empty, so the returned result set has no columns
            // at all. This method does not log its call.
            return new ResultSetImpl(new Object[0][0], new  Object[0][0]);
        }
        catch (ProtocolException ex)
        {
            logger.error(ex);
            SQLException sqlEx = new SQLException(ex.getMessage(), "", JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException
    {
        // A constant answer, with no debug line.
        return false;
    }

    /**
     * Injects query options into the SQL right after the leading SELECT
     * keyword: the parallel option where supported and, for case sensitive
     * metadata, case sensitivity without ignoring trailing spaces.
     */
    private void injectQueryOptions(StringBuilder sql, DriverOptions driverOptions)
      throws SQLException
    {
        // Parallel option for server version 8 or later, or an unknown version
        StringBuilder options = supportsParallelQueries() ?
            new StringBuilder("{option parallel=1") : null;
        // Possible outcomes: both options on give "{option
        // parallel=1,case_sensitive,ignore_trailing_spaces=\"false\"}", parallel alone gives
        // "{option parallel=1}", case sensitivity alone gives "{option
        // case_sensitive,ignore_trailing_spaces=\"false\"}", and neither leaves the SQL unchanged.
        if (driverOptions.isDatabaseMetadataCaseSensitive())
        {
            if (options == null)
            {
                options = new StringBuilder("{option ");
            }
            else
            {
                options.append(",");
            }
            options.append("case_sensitive,ignore_trailing_spaces=\"false\"");
        }
        // With neither option active, options stays null and the SQL is left untouched.
        if (options != null)
        {
            options.append("}");
            // Offset 6 is the length of "SELECT", so the block lands directly after the keyword:
            // "SELECT catalog_name ..." becomes "SELECT{option parallel=1} catalog_name ...".
            // Every caller's SQL begins with SELECT, which this offset depends on.
            sql.insert(6, options);
        }
    }

    private boolean supportsParallelQueries() throws SQLException
    {
        // Shares the cache with getDatabaseMajorVersion. The call goes through that method, so it
        // also logs its debug line and may throw NumberFormatException for an unparsable version
        // string.
        if (databaseMajorVersion == null)
        {
            databaseMajorVersion = getDatabaseMajorVersion();
        }
        // Examples: "7.5" gives 7, so no parallel option; "8.3" gives 8 and a null version gives
        // the default 8, both true; a parsed 0 or a negative number also gives true.
        return databaseMajorVersion >= 8 || databaseMajorVersion <= 0;
    }
}
