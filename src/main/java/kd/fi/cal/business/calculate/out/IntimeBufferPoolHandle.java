package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.process.inner.QueueTypeHelper;

/**
 * The in-time calculation buffer pool ({@code cal_intimebufferpool}): bill entries wait there, with
 * the action to calculate, until the in-time calculation takes them. This is the smallest real form
 * of the pool: {@link #insertIntoPool} writes one pool row per entry of the in-time queue
 * ({@link QueueTypeHelper}); the other entries are not queued and are reported by bill, so the
 * caller updates their balance at once.
 */
public class IntimeBufferPoolHandle {
    private static final String POOL = "cal_intimebufferpool";

    private final DynamicObject[] bills;
    private final String entityKey;
    private final String action;
    private final boolean isDeleteBill;
    private final Map<Long, Set<Long>> noInPoolBillEntryIdMap = new HashMap<>(16);
    private final Set<Long> billids = new HashSet<>(16);

    public IntimeBufferPoolHandle(DynamicObject[] bills, String entityKey, String action, boolean isDeleteBill) {
        this.bills = bills;
        this.entityKey = entityKey;
        this.action = action;
        this.isDeleteBill = isDeleteBill;
    }

    public void insertIntoPool() {
        List<DynamicObject> rows = new ArrayList<>(16);
        // One timestamp for every row of this call.
        Date now = new Date();
        for (DynamicObject bill : bills) {
            Long billId = bill.getLong("id");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Entries outside the in-time queue are recorded by bill for the caller and get no
                // pool row.
                if (!QueueTypeHelper.INTIME.equals(QueueTypeHelper.getQueueType(entry))) {
                    noInPoolBillEntryIdMap.computeIfAbsent(billId, k -> new HashSet<>(16)).add(entry.getLong("id"));
                    continue;
                }
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(POOL);
                row.set("billentity", entityKey);
                row.set("billid", billId);
                row.set("billno", bill.getString("billno"));
                row.set("entryid", entry.getLong("id"));
                row.set("costaccount", bill.getLong("costaccount.id"));
                row.set("material", entry.getLong("material.id"));
                row.set("queuetype", QueueTypeHelper.INTIME);
                row.set("action", action);
                row.set("isdeletebill", isDeleteBill);
                row.set("createtime", now);
                rows.add(row);
                // Only bills with at least one pooled entry are listed. A bill can also appear in
                // the not-queued map.
                billids.add(billId);
            }
        }
        // Saves nothing new when no entry was queued.
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Bill id to the ids of its entries that were not queued. */
    public Map<Long, Set<Long>> getNoInPoolBillEntryIdMap() {
        // The live map, filled by insertIntoPool. It is empty before that call and grows with each
        // further call.
        return noInPoolBillEntryIdMap;
    }

    /** The ids of the bills that have entries in the pool. */
    public Set<Long> getBillids() {
        return billids;
    }
}
