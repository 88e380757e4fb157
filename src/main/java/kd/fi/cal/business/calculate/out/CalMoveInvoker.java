package kd.fi.cal.business.calculate.out;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The in-time cost move of bills, kept as move records ({@code cal_calmoverecord}): one per bill
 * entry and move type, "move" for the moving-average calculation and "fifo" for the first-in
 * first-out layers, with the cost the entry moves. This is the smallest real form of the move
 * engine: flag "1" applies the move of the bills (their records are written anew), "0" reverses
 * it (their records are removed).
 */
public class CalMoveInvoker {
    private static final String MOVE_RECORD = "cal_calmoverecord";

    /**
     * Passes account 0, so bills of every cost account are written.
     */
    public void doCalAdjBill(Long[] billIds, String entity, String flag) {
        move(billIds, entity, flag, "move", 0L);
    }

    public void doCalAdjBillFifo(Long[] billIds, String entity, String flag, long costAccountId) {
        move(billIds, entity, flag, "fifo", costAccountId);
    }

    public void doCalInitBill(Long[] billIds, String entity, String flag, long costAccountId) {
        move(billIds, entity, flag, "move", costAccountId);
    }

    public void doCalInitBillFifo(Long[] billIds, String entity, String flag, long costAccountId) {
        move(billIds, entity, flag, "fifo", costAccountId);
    }

    /** Removes the bills' move records of the type and, for flag "1", writes them from the bills. */
    private void move(Long[] billIds, String entity, String flag, String moveType, long costAccountId) {
        // Null or empty ids do nothing; nothing is removed.
        if (billIds == null || billIds.length == 0) {
            return;
        }
        QFilter filter = new QFilter("billentity", "=", entity).and("billid", "in", billIds)
            .and("movetype", "=", moveType);
        // Removal runs for any flag and is not limited by costAccountId. Writing again with flag
        // "1" therefore replaces records rather than duplicating them.
        DeleteServiceHelper.delete(MOVE_RECORD, filter.toArray());
        // Any flag but "1", null included, only removes.
        if (!"1".equals(flag)) {
            return;
        }
        List<DynamicObject> records = new ArrayList<>(16);
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds, EntityMetadataCache.getDataEntityType(entity))) {
            long accountId = bill.getLong("costaccount.id");
            // 0 means no account limit. Otherwise bills of other accounts get no new records.
            if (costAccountId != 0L && accountId != costAccountId) {
                continue;
            }
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject(MOVE_RECORD);
                record.set("billentity", entity);
                record.set("billid", bill.getPkValue());
                record.set("entryid", entry.getPkValue());
                record.set("movetype", moveType);
                record.set("costaccount", accountId);
                record.set("period", bill.getLong("period"));
                record.set("material", entry.getLong("material.id"));
                // Opening bills carry amount, other bills adjustamt.
                record.set("actualcost", entry.getBigDecimal("cal_initbill".equals(entity) ? "amount" : "adjustamt"));
                records.add(record);
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
