package kd.fi.cal.business.fallprice;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Helpers of the price-drop (fall price) settings and bills.
 */
public class FallPriceHelper {

    /** The item values of a multi-select combo value such as ",a,b,"; empty for null or "". */
    public static Set<String> getDropdownList(String mulComboValue) {
        Set<String> items = new LinkedHashSet<>(16);
        if (mulComboValue == null) {
            return items;
        }
        // For ",a, b,,a," the set is [a, b]: blank parts are dropped, items are trimmed and
        // repeats are kept once.
        for (String item : mulComboValue.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
