package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * The balance of the new balance model ({@code cal_bal}): one row per cost account, dimensions
 * ({@code keycol}) and period, with detail rows in {@code cal_bal_sp} (t_cal_bal_sp) that tell which
 * bill, entry and cost-element row ({@code entryid}) brought which amount; {@code cal_bal_tp}
 * (t_cal_bal_tp) has the same columns and is reversed the same way. This is the smallest real form
 * of the balance operations: {@link #invokeBalOp} adds the bills' amounts to the rows of their
 * period and writes one detail row per cost-element row of each entry (per entry when it has none);
 * {@link #invokeBalReverseOp} writes reversing detail rows for what the bills still hold and takes
 * those amounts off the rows again.
 */
public class BalanceOpInvoker {
    private static final String BALANCE = "cal_bal";
    /**
     * Index 0 (cal_bal_sp) is the only one written by invokeBalOp. The reversal reads and writes
     * both.
     */
    private static final String[] DETAILS = {"cal_bal_sp", "cal_bal_tp"};
    /**
     * The order matters: detail() fills the first seven fields from a key array in this order, and
     * the reversal builds its key in this order too.
     */
    private static final String DETAIL_FIELDS =
        "keycol,period,billid,billentryid,entryid,costelement,costsubelement,baseqty,actualcost";

    /**
     * Opening bills read amount fields and post to the balance differently from the other bill
     * entities.
     */
    private static final String INIT_BILL = "cal_initbill";

    private String entity;

    /** The bill entity whose bills the operations read. */
    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** Adds the bills' amounts to the balance; {@code entryIds} limits it to those entries (null: all). */
    public void invokeBalOp(Set<Long> billIds, Set<Long> entryIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(),
            EntityMetadataCache.getDataEntityType(entity));
        Set<Long> periods = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            periods.add(bill.getLong("period"));
        }
        // All rows the bills can touch are loaded up front. Entries with the same dimensions and
        // period then add to the same row instance.
        BalanceRows rows = new BalanceRows(BALANCE, bills, periods);
        List<DynamicObject> details = new ArrayList<>(16);
        for (DynamicObject bill : bills) {
            long period = bill.getLong("period");
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (entryIds != null && !entryIds.contains(entry.getLong("id"))) {
                    continue;
                }
                String key = CalBalanceModelHelper.getDimKey(bill, entry);
                DynamicObject balance = rows.get(bill, entry, period);
                balance.set("keycol", key);
                // The array is reused for every cost-element row. Its values are handed to
                // detail() one by one, so later changes do not alter rows already built.
                Object[] detailKey = {key, period, bill.getPkValue(), entry.getPkValue(), null, null, null};
                BigDecimal total = BigDecimal.ZERO;
                for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
                    detailKey[4] = sub.getPkValue();
                    detailKey[5] = sub.getLong("costelement");
                    detailKey[6] = sub.getLong("costsubelement");
                    // Opening bills carry sub_amount, other bills sub_adjustamt.
                    BigDecimal amount = sub.getBigDecimal(INIT_BILL.equals(entity) ? "sub_amount" : "sub_adjustamt");
                    details.add(detail(DETAILS[0], detailKey, amount));
                    total = total.add(amount);
                }
                // Still null only when the entry has no cost-element rows. One detail row then
                // holds the whole entry amount.
                if (detailKey[4] == null) {
                    detailKey[4] = entry.getPkValue();
                    total = entry.getBigDecimal(INIT_BILL.equals(entity) ? "amount" : "adjustamt");
                    details.add(detail(DETAILS[0], detailKey, total));
                }
                // Example: cost-element rows of 30 and 70 add 100 to actualcost_in and
                // actualcost_bal. For an opening bill the 100 goes to actualcost_bal only.
                rows.add(balance, total, costFields());
                if (INIT_BILL.equals(entity)) {
                    // An opening entry's quantity rides on its last detail row, so the reversal takes it off once.
                    details.get(details.size() - 1).set("baseqty", entry.getBigDecimal("baseqty"));
                    rows.add(balance, entry.getBigDecimal("baseqty"), "baseqty_bal");
                }
            }
        }
        // Balance rows are saved before the detail rows.
        rows.save();
        SaveServiceHelper.save(details.toArray(new DynamicObject[0]));
    }

    /**
     * Reverses what the bills' detail rows still hold: a reversing detail row per cost-element row
     * and the amounts taken off the balance rows. {@code entryIds} limits it to those entries (null:
     * all).
     */
    public void invokeBalReverseOp(Set<Long> billIds, Set<Long> entryIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        // Key: detail entity, then keycol, period, billid, billentryid, entryid, costelement,
        // costsubelement. Value: {net baseqty, net actualcost}. Insertion order keeps the
        // reversing rows in query order.
        Map<List<Object>, BigDecimal[]> nets = new LinkedHashMap<>(16);
        Set<Long> periods = new HashSet<>(16);
        for (String detailEntity : DETAILS) {
            // The bill entity is part of the filter because bill ids of different entities share
            // these tables.
            QFilter filter = new QFilter("billentity", "=", entity).and("billid", "in", billIds);
            if (entryIds != null) {
                filter.and("billentryid", "in", entryIds);
            }
            for (DynamicObject row : QueryServiceHelper.query(detailEntity, DETAIL_FIELDS, filter.toArray())) {
                List<Object> key = new ArrayList<>(8);
                key.add(detailEntity);
                for (String field : DETAIL_FIELDS.split(",")) {
                    // Amounts are left out of the key so that a row and its earlier reversal fall
                    // under one key and net out.
                    if (!field.equals("baseqty") && !field.equals("actualcost")) {
                        key.add(row.get(field));
                    }
                }
                BigDecimal[] net = nets.computeIfAbsent(key, k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
                net[0] = net[0].add(row.getBigDecimal("baseqty"));
                net[1] = net[1].add(row.getBigDecimal("actualcost"));
                periods.add(row.getLong("period"));
            }
        }
        // Only period is filtered on, across all cost accounts, because the detail key carries
        // just keycol and period.
        BalanceRows rows = new BalanceRows(BALANCE, new QFilter("period", "in", periods));
        List<DynamicObject> reversing = new ArrayList<>(16);
        for (Map.Entry<List<Object>, BigDecimal[]> net : nets.entrySet()) {
            BigDecimal[] amounts = net.getValue();
            // A net of zero means the entry was already reversed or never posted, so no new
            // reversing row is written. Example: a row of 100 and an earlier reversing row of -100
            // are skipped.
            if (amounts[0].signum() == 0 && amounts[1].signum() == 0) {
                continue;
            }
            List<Object> key = net.getKey();
            // key.get(0) is the detail entity. The remaining seven values fill keycol to
            // costsubelement.
            DynamicObject detail = detail((String) key.get(0), key.subList(1, key.size()).toArray(), amounts[1].negate());
            detail.set("baseqty", amounts[0].negate());
            reversing.add(detail);
            // With no stored balance row the reversing detail row is still written, but no balance
            // changes.
            DynamicObject balance = rows.find((String) key.get(1), ((Number) key.get(2)).longValue());
            if (balance != null) {
                rows.add(balance, amounts[0].negate(), "baseqty_bal");
                rows.add(balance, amounts[1].negate(), costFields());
            }
        }
        rows.save();
        SaveServiceHelper.save(reversing.toArray(new DynamicObject[0]));
    }

    /** The balance fields a bill's amount goes to: an opening bill's only to the balance itself. */
    private String[] costFields() {
        // Opening bills add only to the balance itself. Other bills also add to the period-in
        // cost.
        return INIT_BILL.equals(entity) ? new String[] {"actualcost_bal"} : new String[] {"actualcost_in", "actualcost_bal"};
    }

    /** A detail row: {keycol, period, billid, billentryid, entryid, costelement, costsubelement}. */
    private DynamicObject detail(String detailEntity, Object[] key, BigDecimal amount) {
        DynamicObject detail = BusinessDataServiceHelper.newDynamicObject(detailEntity);
        String[] fields = DETAIL_FIELDS.split(",");
        // key.length is seven at most, so baseqty and actualcost are never taken from the key.
        for (int i = 0; i < key.length; i++) {
            detail.set(fields[i], key[i]);
        }
        detail.set("billentity", entity);
        detail.set("actualcost", amount);
        return detail;
    }
}
