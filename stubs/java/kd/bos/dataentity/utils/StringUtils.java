// Stand-in for the host platform's string helpers (the data-entity package's copy): the same as
// kd.bos.util.StringUtils, with the members only this one has.
package kd.bos.dataentity.utils;

public class StringUtils extends kd.bos.util.StringUtils {
    /** True for null or a blank text; any other object is not blank. */
    public static boolean isBlank(Object o) {
        return o == null || (o instanceof String && isBlank((String) o));
    }
}
