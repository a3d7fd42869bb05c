package rennovel.dbgen.util;

public class Utils {

// Makes a value safe inside an SQL string literal: a single quote is doubled
    public static String CheckForQuotes(String sValue) {
        return sValue.replace("'", "''");
    }

    public static String Quote(String sValue) {
        return "'" + sValue + "'";
    }
}
