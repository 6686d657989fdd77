/*
 * STAND-IN: part of the server stand-in (see StandInServer): the SQL that the driver sends is made
 * fit for H2 here.
 */
package standin;

import java.util.regex.Pattern;

final class SystemTables {

    private static final Pattern OPTION_BLOCK = Pattern.compile("\\{option[^}]*\\}");

    private SystemTables() {
    }

    /**
     * The SQL for H2: without the {option ...} block of the driver's metadata queries.
     */
    static String rewrite(String sql, int dataSourceId) {
        return OPTION_BLOCK.matcher(sql).replaceAll(" ");
    }
}
