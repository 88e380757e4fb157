package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * The dimensions that a calc bill's entries must fill in: the divide basis of the cost account,
 * the standard cost difference dimensions of the costing org, and the calc dimension of a range.
 * Each is a comma-separated list of entry field keys, such as "warehouse,location".
 */
public class MustInputDimHelper {

    /** The cal app parameter of a costing org that lists its standard cost difference dimensions. */
    public static final String DIFF_DIMENSION_PARAM = "diffdimension";

    /** The fields of each cost account's divide basis; every account asked for gets a set. */
    public static Map<Long, Set<String>> getAccountDivideDims(Set<Long> accountIds) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        if (accountIds == null || accountIds.isEmpty()) {
            return result;
        }
        for (Long accountId : accountIds) {
            // Each asked account gets an empty set first, so callers never meet null for one of
            // them.
            result.put(accountId, new LinkedHashSet<>());
        }
        QFilter filter = new QFilter("id", "in", accountIds);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costaccount", "id,dividebasis.dividebasis dims", filter.toArray())) {
            // The filter returns only asked ids, so get finds a set. Several rows for one account
            // add into the same set; duplicates drop and the first-seen order is kept.
            result.get(row.getLong("id")).addAll(CommonUtils.splitComma(row.getString("dims")));
        }
        return result;
    }

    /** The standard cost difference dimensions of each costing org; orgs without any are absent. */
    public static Map<Long, Set<String>> getOrgAndDiffDims(Set<Long> orgIds) {
        Map<Long, Set<String>> result = new HashMap<>(16);
        // Only null returns early; an empty set simply loops over nothing.
        if (orgIds == null) {
            return result;
        }
        for (Long orgId : orgIds) {
            // An absent or "false" parameter comes back as Boolean.FALSE, and "true" as
            // Boolean.TRUE.
            Object dims = ParamsHelper.getAppParam(orgId, DIFF_DIMENSION_PARAM);
            // Anything that is not a String, including those Booleans, is passed on as null.
            Set<String> fields = CommonUtils.splitComma(dims instanceof String ? (String) dims : null);
            if (!fields.isEmpty()) {
                result.put(orgId, fields);
            }
        }
        return result;
    }

    /** The calc dimension fields of each range, as stored; ranges without a calc dimension are absent. */
    public static Map<Long, String> getCalrangeDimensions(Set<Long> calrangeIds) {
        Map<Long, String> result = new HashMap<>(16);
        if (calrangeIds == null || calrangeIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("id", "in", calrangeIds);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_calrange", "id,caldimension.caldimension dims", filter.toArray())) {
            String dims = row.getString("dims");
            // A value that is blank or only commas, such as " , ", counts as none. A kept value is
            // stored untrimmed.
            if (dims != null && !CommonUtils.trimComma(dims.trim()).isEmpty()) {
                result.put(row.getLong("id"), dims);
            }
        }
        return result;
    }
}
