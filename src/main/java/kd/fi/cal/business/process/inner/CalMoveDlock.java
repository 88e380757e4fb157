package kd.fi.cal.business.process.inner;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalDLockHelper;

/**
 * The locks of the in-time cost move: one per cost account and material that the bills touch
 * ("fi-cal-calmove-" + account + "-" + material), so two operations never move the same
 * material's cost at once. Keys are taken in sorted order.
 */
public class CalMoveDlock {
    private static final String KEY_PREFIX = "fi-cal-calmove-";

    /** Locks the keys of the cost adjust bills' entries; the map gives each lock by its key. */
    public Map<String, DLock> addLockBatchByCostAdjust(Set<Long> billIds) {
        return addLockBatch("cal_costadjust_subentity", billIds);
    }

    /** Locks the keys of the opening bills' entries; the map gives each lock by its key. */
    public Map<String, DLock> addLockBatchByInitCalBill(Set<Long> billIds) {
        return addLockBatch("cal_initbill", billIds);
    }

    /** Closes the locks when the current transaction ends. */
    public void releaseLockAfterTxEnd(List<DLock> locks) {
        CalDLockHelper.releaseLockAfterTxEnd(locks);
    }

    /** Locks the keys of the bills' entries (header costaccount, entry material) of the entity. */
    protected Map<String, DLock> addLockBatch(String entity, Set<Long> billIds) {
        // The TreeSet drops repeated account-material pairs and sorts the keys, so callers take
        // shared keys in the same order and do not deadlock on one another.
        Set<String> keys = new TreeSet<>();
        // Null or empty ids take no locks and return an empty map.
        if (billIds != null && !billIds.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entity,
                "costaccount,entryentity.material material", new QFilter("id", "in", billIds).toArray())) {
                keys.add(KEY_PREFIX + row.getLong("costaccount") + "-" + row.getLong("material"));
            }
        }
        // The map keeps the sorted order in which the locks were taken.
        Map<String, DLock> locks = new LinkedHashMap<>(16);
        for (String key : keys) {
            DLock lock = DLock.createReentrant(key, "fi-cal-calmove");
            // Waits until the key is free; each key is locked before the next is tried.
            lock.lock();
            locks.put(key, lock);
        }
        return locks;
    }
}
