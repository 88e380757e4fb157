package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The cost type ({@code cal_bd_costtype}) that a bill's standard costs are read in.
 */
public class CostTypeHelper {

    /**
     * Bill id to cost type id: the cost type of the first of the given header fields whose value
     * has one (the cost account's {@code costtype}); bills without one are absent.
     */
    public static Map<Long, Long> getCostTypeByBill(DynamicObject[] bills, String[] fields) {
        Map<Long, Long> costTypes = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            // Fields are tried in the given order, and the first one with a nonzero costtype wins.
            for (String field : fields) {
                DynamicObject value = bill.getDynamicObject(field);
                // The property check skips values whose entity type has no costtype. A costtype of
                // 0 counts as none.
                if (value != null && value.getDataEntityType().getProperty("costtype") != null
                    && value.getLong("costtype") != 0L) {
                    costTypes.put(bill.getLong("id"), value.getLong("costtype"));
                    break;
                }
            }
        }
        return costTypes;
    }
}
