package kd.fi.cal.business.autosort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Rebuilds the sort results ({@code cal_sortresult}) of cost accounts. The real class is a large
 * sorting engine; this is its smallest real form: the stored sort results of the given cost
 * accounts are removed and rebuilt from their stored cost records ({@code cal_costrecord_subentity}
 * entries). Each cost record entry gets one result row, numbered per cost account, calc range and
 * material in the order of book date, bill and entry.
 */
public class AutoSortHelperNew {

    /**
     * Sort results are written to this entity and removed from it by cost account.
     */
    private static final String RESULT_ENTITY = "cal_sortresult";

    /**
     * Rebuilds the sort results of the given cost accounts. Null or empty ids do nothing, and
     * nothing is deleted.
     */
    public void rebuildAllSortResultByCostAccounts(Set<Long> costAccountIds, String desc) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return;
        }
        // Deleting first means a rerun replaces the results instead of adding to them. An account
        // with no cost records ends up with no results.
        DeleteServiceHelper.delete(RESULT_ENTITY, new QFilter("costaccount", "in", costAccountIds).toArray());

        List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query("cal_costrecord_subentity",
                "id,bookdate,costaccount,entry.id as entryid,entry.calrange as calrange,entry.material as material",
                new QFilter("costaccount", "in", costAccountIds).toArray()));
        // The order is book date (missing dates first), then cost record id, then entry id. It
        // sets the sequence that sortno counts in.
        rows.sort(Comparator.comparing((DynamicObject r) -> r.getDate("bookdate"),
                Comparator.nullsFirst(Comparator.naturalOrder()))
                .thenComparingLong(r -> r.getLong("id"))
                .thenComparingLong(r -> r.getLong("entryid")));

        // Counter per "costaccount-calrange-material" group, holding the last sortno given out in
        // that group.
        Map<String, Integer> sortNos = new HashMap<>(16);
        // One timestamp is shared by every row of the rebuild.
        Date now = TimeServiceHelper.now();
        List<DynamicObject> results = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String group = row.getLong("costaccount") + "-" + row.getLong("calrange") + "-" + row.getLong("material");
            // Numbering restarts at 1 in each group. For example, three entries of one account,
            // range and material get 1, 2 and 3, and the next entry of another material gets 1.
            int sortNo = sortNos.merge(group, 1, Integer::sum);
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY);
            result.set("costaccount", row.getLong("costaccount"));
            result.set("calrange", row.getLong("calrange"));
            result.set("material", row.getLong("material"));
            result.set("costrecordid", row.getLong("id"));
            result.set("costrecordentryid", row.getLong("entryid"));
            result.set("sortno", sortNo);
            result.set("description", desc);
            result.set("createtime", now);
            results.add(result);
        }
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
    }
}
