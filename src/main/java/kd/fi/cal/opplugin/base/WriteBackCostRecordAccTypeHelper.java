package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Writes base-data settings back to the cost records ({@code cal_costrecord_subentity}, entries
 * in {@code t_cal_calcostrecordentry}) of one cost account, calc range and set of materials.
 */
public class WriteBackCostRecordAccTypeHelper {

    /** Cost record entries of a cost account (header) in a calc range for one material. */
    private static final String ENTRY_FILTER = " where fcalrangeid = ? and fmaterialid = ?"
            + " and fid in (select fid from t_cal_calcostrecord where fcostaccountid = ?)";

    /**
     * Writes the calc range onto the cost records of its cost account whose divide-basis fields
     * (those that the range's divide basis lists) hold the values of one of the range's entries. A
     * basis field that an entry leaves empty matches any value.
     */
    public static void writeBackByCalRangeBasisField(DynamicObject calRange) {
        // For example, ",material,lot," gives the fields "material" and "lot".
        String[] fields = CommonUtils.trimComma(calRange.getDynamicObject("dividebasis").getString("dividebasis")).split(",");
        List<Object[]> params = new ArrayList<>();
        for (DynamicObject entry : calRange.getDynamicObjectCollection("entry")) {
            QFilter filter = new QFilter("costaccount", "=", calRange.getLong("costaccount.id"));
            for (String field : fields) {
                Object value = entry.get(field);
                // Base data is compared by its id.
                value = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
                // An empty value adds no condition, so that field matches any value.
                if (value != null && !"".equals(value)) {
                    filter.and(field, "=", value);
                }
            }
            // One row per cost record entry; an entry matched by two of the range's entries is
            // updated twice with the same range.
            for (DynamicObject row : QueryServiceHelper.query("cal_costrecord_subentity", "entry.id", filter.toArray())) {
                params.add(new Object[] {calRange.getPkValue(), row.getLong("entry.id")});
            }
        }
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set fcalrangeid = ? where fentryid = ?", params);
    }

    /** Clears the calc range from the cost records that carry it. */
    public static void writeBack4CalRangeId(DynamicObject calRange) {
        // Clears the range in the cost records of every cost account, not only the range's own.
        DB.update(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set fcalrangeid = 0 where fcalrangeid = ?",
                new Object[] {calRange.getPkValue()});
    }

    /** Sets the account type (valuation method) of the materials' cost records. */
    public static void writeBack4AccountTypeChanged(long costAccountId, long calRangeId, Set<Long> materialIds,
            String accountType) {
        // A null account type is stored as "".
        writeBack("faccounttype", accountType == null ? "" : accountType, costAccountId, calRangeId, materialIds);
    }

    /** Sets the calc dimension of the materials' cost records; null or 0 clears it. */
    public static void writeBack4CaldimensionChanged(long costAccountId, long calRangeId, Set<Long> materialIds,
            Long caldimensionId) {
        // 0 stands for no dimension.
        writeBack("fcaldimensionid", caldimensionId == null ? 0L : caldimensionId, costAccountId, calRangeId,
                materialIds);
    }

    private static void writeBack(String column, Object value, long costAccountId, long calRangeId,
            Set<Long> materialIds) {
        // With no materials, no update is run.
        if (materialIds == null || materialIds.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(materialIds.size());
        for (Long materialId : materialIds) {
            // Order follows the placeholders: the value, then the range, material and cost account
            // of ENTRY_FILTER.
            params.add(new Object[] {value, calRangeId, materialId, costAccountId});
        }
        // The column name is put into the SQL text; only the fixed names of the two callers above
        // reach it.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_calcostrecordentry set " + column + " = ?" + ENTRY_FILTER, params);
    }
}
