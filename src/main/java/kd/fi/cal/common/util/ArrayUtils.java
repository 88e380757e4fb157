package kd.fi.cal.common.util;

import java.util.Arrays;

/**
 * Array helpers of the cost-accounting module.
 */
public class ArrayUtils {
    /** The first array followed by the rest, in an array of the first one's type. */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int length = first.length;
        for (T[] array : rest) {
            length += array.length;
        }
        // copyOf keeps the runtime type of first, so the result can be cast back. With no rest
        // arrays it is just a copy of first.
        T[] result = Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] array : rest) {
            // A null array in rest throws here.
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
