package kd.fi.cal.business.datacheck;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads the scope of a data check from an inspection plan (cal_datacheck_plan).
 */
public class DataCheckParamParser {
    /** The plan's multi-basedata fields that scope a check; each is named as the business objects name it. */
    private static final String[] SCOPE_FIELDS = {"costaccount", "calorg", "material", "warehouse"};

    /** The plan's cost accounts, orgs, materials and warehouses, and its start and end dates. */
    public static DataCheckParam parse(DynamicObject plan) {
        DataCheckParam param = new DataCheckParam();
        for (String field : SCOPE_FIELDS) {
            // The LinkedHashSet keeps the plan's order and stores an id picked twice only once.
            Set<Long> ids = new LinkedHashSet<>();
            for (DynamicObject row : plan.getDynamicObjectCollection(field)) {
                ids.add(row.getLong("fbasedataid_id"));
            }
            // Every field is put, even when it has no rows. An empty set then keeps all ids, not
            // none.
            param.getScope().put(field, ids);
        }
        // Either date may be null, which leaves that end of the range open.
        param.setStartDate(plan.getDate("startDate"));
        param.setEndDate(plan.getDate("endDate"));
        return param;
    }
}
