package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Merged diff bills ({@code cal_costdiffgroupbill}): one merged bill holds the standard cost
 * difference bills whose entries name it in {@code groupdiffbillid}. Merging is switched on by the
 * common setting ({@code isgroupdiff}); vouchers are tracked in {@code ai_daptracker}.
 */
public class CalDiffGroupBillHelper {
    private static final String GROUP_BILL = "cal_costdiffgroupbill";

    /** Whether diff bills are merged, as the common setting stores it; never null. */
    public Boolean getIsgroupdiff() {
        // Reads the stored setting on every call.
        return CommonSettingHelper.getSettingObj().getBoolean("isgroupdiff");
    }

    /**
     * The diff bills (keys of {@code diffBillGroupBillMap}, each with its merged bill ids) that sit
     * under one of {@code groupBillIds} that has a voucher.
     */
    public static Set<Long> getHasVoucherDiffBill(Set<Long> groupBillIds, Map<Long, Set<Long>> diffBillGroupBillMap) {
        Set<Long> voucherGroupIds = new HashSet<>(16);
        QFilter filter = new QFilter("sourcebillid", "in", groupBillIds);
        // A merged bill counts as vouchered when any tracker row names it as its source bill.
        for (DynamicObject tracker : QueryServiceHelper.query("ai_daptracker", "sourcebillid", filter.toArray())) {
            voucherGroupIds.add(tracker.getLong("sourcebillid"));
        }
        Set<Long> diffBillIds = new HashSet<>(16);
        for (Map.Entry<Long, Set<Long>> entry : diffBillGroupBillMap.entrySet()) {
            // A diff bill under several merged bills counts when any one of them has a voucher.
            for (Long groupBillId : entry.getValue()) {
                if (voucherGroupIds.contains(groupBillId)) {
                    diffBillIds.add(entry.getKey());
                }
            }
        }
        return diffBillIds;
    }

    /** Deletes the merged bills of these ids that belong to these cost accounts. */
    public static void deleteGroupDiffBill(Set<Long> groupBillIds, Set<Long> costAccountIds) {
        // Null or empty ids delete nothing; costAccountIds limits the delete to those accounts.
        if (groupBillIds == null || groupBillIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", groupBillIds).and("costaccount", "in", costAccountIds);
        DeleteServiceHelper.delete(GROUP_BILL, filter.toArray());
    }
}
