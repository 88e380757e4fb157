package kd.fi.cal.common.util;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.db.DBRoute;

/**
 * Small shared helpers of the cost-accounting module.
 */
public class CommonUtils {
    private static final DBRoute CAL_ROUTE = new DBRoute("cal");

    /** The database route of the cost-accounting tables. */
    public static DBRoute getCalDBRouteKey() {
        return CAL_ROUTE;
    }

    /** Strips the leading and trailing commas of a comma-separated list; null stays null. */
    public static String trimComma(String value) {
        if (value == null) {
            return null;
        }
        int begin = 0;
        int end = value.length();
        // For example, ",a,,b,," becomes "a,,b": inner commas stay, and an all-comma string
        // becomes "".
        while (begin < end && value.charAt(begin) == ',') {
            begin++;
        }
        while (end > begin && value.charAt(end - 1) == ',') {
            end--;
        }
        return value.substring(begin, end);
    }

    /** True when both sets hold the same elements (two nulls are equal). */
    public static boolean isSetEqual(Set<String> a, Set<String> b) {
        // Set.equals compares contents whatever the set class or order; a null set and an empty
        // one are not equal.
        return Objects.equals(a, b);
    }

    /** The trimmed, non-empty items of a comma-separated list, in order and without repeats; empty for null. */
    public static Set<String> splitComma(String value) {
        Set<String> items = new LinkedHashSet<>();
        if (value != null) {
            // Blank items, such as the gap in "a,,b", are dropped, and each item is trimmed before
            // the repeat check.
            for (String item : value.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }
}
