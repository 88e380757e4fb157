package kd.fi.cal.common.util;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * SQL text helpers of the cost-accounting module.
 */
public class DBUtil {
    /** The ids as an SQL list with its parentheses, "(1,2,3)"; "(0)" for none, which matches no id. */
    public static String getInStringFromSet2(Set<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            // Keeps the "in (...)" clause valid SQL when there are no ids.
            return "(0)";
        }
        // A null element fails on unboxing.
        return ids.stream().map(id -> Long.toString(id)).collect(Collectors.joining(",", "(", ")"));
    }
}
