package kd.fi.cal.business.process.inner;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * The in-time calculation queue of bill entries (entry field {@code queuetype}): entries valued at
 * standard cost keep a fixed cost and go to no queue ({@link #NONE}); every other entry is
 * calculated in time ({@link #INTIME}).
 */
public class QueueTypeHelper {
    public static final String INTIME = "1";
    public static final String NONE = "0";

    /** The queue type the entry has, or the one its valuation method gives when it has none. */
    public static String getQueueType(DynamicObject entry) {
        String queueType = entry.getString("queuetype");
        // An empty queue type counts as none, so the valuation method decides.
        if (StringUtils.isNotEmpty(queueType)) {
            return queueType;
        }
        return byAccountType(entry);
    }

    private static String byAccountType(DynamicObject entry) {
        // The constant is on the left, so an entry without an accounttype goes to INTIME.
        return AccountTypeEnum.STANDARDCOST.getValue().equals(entry.getString("accounttype")) ? NONE : INTIME;
    }

    /**
     * Sets the queue type of the cost adjust bills' entries from their valuation method. With
     * {@code onlyEmpty}, entries that have one keep it; {@code entryIds} limits it to those entries
     * (null: all).
     */
    public static void assingQueueType4CostAdjust(DynamicObject[] bills, boolean onlyEmpty, Set<Long> entryIds) {
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // A null entryIds means every entry; an empty set matches none.
                if (entryIds != null && !entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                // With onlyEmpty a stored queue type is kept; otherwise it is always recomputed
                // from accounttype.
                entry.set("queuetype", onlyEmpty ? getQueueType(entry) : byAccountType(entry));
            }
        }
    }
}
