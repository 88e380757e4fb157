// Stand-in for the host platform's string helpers.
package kd.bos.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static String join(Object[] items, String separator) {
        StringBuilder s = new StringBuilder();
        for (Object item : items) {
            s.append(s.length() == 0 ? "" : separator).append(item);
        }
        return s.toString();
    }

    /** The items one after another, with no separator. */
    public static String join(Object... items) {
        return join(items, "");
    }
}
