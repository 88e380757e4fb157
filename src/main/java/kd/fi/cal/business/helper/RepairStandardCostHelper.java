package kd.fi.cal.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * Repair of the standard cost balance ({@code cal_standcost_bal}: one row per balance dimensions,
 * cost element and sub-element, with the period-end quantity and standard cost amount). The balance
 * rows give the amounts and quantities, the audited material cost info of the calc org
 * ({@code cal_matcostinfo}, one entry per element with its unit {@code standardcost}) gives the unit
 * standard costs; where quantity times unit cost differs from the stored amount, a standard cost
 * difference bill ({@code cal_stdcostdiffbill}) is written. This is the smallest real form of the
 * repair.
 */
public class RepairStandardCostHelper {

    private static final String BALANCE = "cal_standcost_bal";
    /**
     * Amounts are rounded half up to 2 places before they are compared. For example, 3 × 1.005 =
     * 3.015 becomes 3.02.
     */
    private static final int AMOUNT_SCALE = 2;

    /**
     * getMatCostInfoDataSet filters by this org, not by its own calorgId argument. createDiffBill
     * writes its own argument to the bill.
     */
    private final Long calorgId;
    /** The repaired period, as {@link #getBalanceDataSet} was given it; the diff bill is booked in it. */
    private DynamicObject period;

    public RepairStandardCostHelper(Long calorgId) {
        this.calorgId = calorgId;
    }

    /**
     * The standard cost balance rows of the materials valid in the period, as {@code calrange, id,}
     * the balance dimensions{@code , costelement, costsubelement, periodendqty, unitstandardcost,
     * periodendstandardcost}; the balance keeps no unit cost, so {@code unitstandardcost} is 0 here.
     * Empty id sets do not restrict; null when there is no material to repair.
     */
    public DataSet getBalanceDataSet(Long costAccountId, DynamicObject period, Set<Long> calrangeIds,
            Set<Long> materialIds, Set<Long> storageOrgIds, Long calorgId, String calType, Set<Long> ownerIds,
            Set<Long> warehouseIds) {
        // With no materials this returns before period is recorded, so the field keeps whatever
        // period was set earlier.
        if (materialIds == null || materialIds.isEmpty()) {
            return null;
        }
        this.period = period;
        // Periods compare as year * 100 + number, so period 12 of a year sorts below period 1 of
        // the next year.
        int periodNumber = period.getInt("periodyear") * 100 + period.getInt("periodnumber");
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        // A balance row holds from its period up to, but not including, its endperiod, so this
        // picks the row valid in the period.
        filter.and("period", "<=", periodNumber);
        filter.and("endperiod", ">", periodNumber);
        filter.and("material", "in", materialIds);
        andIn(filter, "calrange", calrangeIds);
        andIn(filter, "storageorgunit", storageOrgIds);
        andIn(filter, "owner", ownerIds);
        andIn(filter, "warehouse", warehouseIds);
        // The dimension list is taken without cost elements; the element columns are added
        // explicitly. unitstandardcost is a constant 0.0 column, so the rows built from this meta
        // have a slot for it.
        String fields = "calrange,id," + String.join(",", CalBalanceModelHelper.getDimFieldList(Boolean.FALSE))
                + ",costelement,costsubelement,periodendqty,0.0 unitstandardcost,periodendstandardcost";
        return QueryServiceHelper.queryDataSet(getClass().getName(), BALANCE, fields, filter.toArray(), null);
    }

    private static void andIn(QFilter filter, String field, Set<Long> ids) {
        if (ids != null && !ids.isEmpty()) {
            filter.and(field, "in", ids);
        }
    }

    /**
     * For each balance key (the {@code groupFields} of a balance row) of a material with cost info,
     * one row per element of that info: the balance's columns, with id 0, the element, the unit
     * standard cost, and no amount or quantity.
     */
    public DataSet getMatCostInfoDataSet(Long calorgId, Set<Long> materialIds, DynamicObject period,
            Long costAccountId, Set<Long> storageOrgIds, String calType, DataSet balance, String groupFields) {
        QFilter filter = new QFilter("calorg", "=", this.calorgId);
        filter.and("material", "in", materialIds);
        // Only audited (status C) cost info counts.
        filter.and("status", "=", "C");
        Map<Long, List<Object[]>> costs = new HashMap<>(16);
        for (DynamicObject info : QueryServiceHelper.query("cal_matcostinfo", "material,entryentity.costelement costelement,"
                + "entryentity.costsubelement costsubelement,entryentity.standardcost standardcost", filter.toArray())) {
            // A material keeps one line per cost info entry, in query order.
            costs.computeIfAbsent(info.getLong("material"), k -> new ArrayList<>(8)).add(new Object[]{
                info.getLong("costelement"), info.getLong("costsubelement"), info.getBigDecimal("standardcost")});
        }
        RowMeta meta = balance.getRowMeta();
        String[] keys = groupFields.split(",");
        Set<String> seen = new HashSet<>(16);
        DataSetBuilder rows = Algo.create(getClass().getName()).createDataSetBuilder(meta);
        for (Row row : balance) {
            List<Object[]> lines = costs.get(row.getLong("material"));
            // Materials without audited cost info get no rows. Each key is expanded only once,
            // even though the balance has a row per element for it.
            if (lines == null || !seen.add(key(row, keys))) {
                continue;
            }
            for (Object[] line : lines) {
                Object[] values = new Object[meta.getFieldCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(i);
                }
                // Every column is copied from the balance row and then overwritten. The id is 0
                // because this row is not stored.
                values[meta.getFieldIndex("id")] = 0L;
                values[meta.getFieldIndex("costelement")] = line[0];
                values[meta.getFieldIndex("costsubelement")] = line[1];
                values[meta.getFieldIndex("unitstandardcost")] = line[2];
                // Amount and quantity are zero; the cost info contributes only the unit cost.
                values[meta.getFieldIndex("periodendstandardcost")] = BigDecimal.ZERO;
                values[meta.getFieldIndex("periodendqty")] = BigDecimal.ZERO;
                rows.append(values);
            }
        }
        return rows.build();
    }

    /**
     * Compares each merged row (per key, element and sub-element: the stored amount and the unit
     * standard cost) with the key's period-end quantity in the balance, and writes one saved
     * standard cost difference bill, dated at the period begin, with an entry per key and a
     * sub-entry per element whose amount differs. Keys of materials without cost info are left out.
     */
    public void createDiffBill(DataSet balance, DataSet merged, Long calorgId, Long costAccountId, Date bookDate,
            String groupFields) {
        String[] keys = groupFields.split(",");
        Map<String, BigDecimal> qtys = new HashMap<>(16);
        for (Row row : balance) {
            qtys.merge(key(row, keys), row.getBigDecimal("periodendqty"), BigDecimal::max);
        }
        Map<String, List<Row>> byKey = new LinkedHashMap<>(16);
        for (Row row : merged) {
            byKey.computeIfAbsent(key(row, keys), k -> new ArrayList<>(8)).add(row);
        }
        DynamicObject bill = null;
        for (Map.Entry<String, List<Row>> group : byKey.entrySet()) {
            // A key whose rows all have a zero unit cost (no cost info) is skipped, so its stored
            // amounts are left alone.
            if (group.getValue().stream().allMatch(r -> r.getBigDecimal("unitstandardcost").signum() == 0)) {
                continue;
            }
            // A key missing from the balance counts as quantity 0.
            BigDecimal qty = qtys.getOrDefault(group.getKey(), BigDecimal.ZERO);
            DynamicObject entry = null;
            BigDecimal total = BigDecimal.ZERO;
            for (Row row : group.getValue()) {
                // For example, qty 10 × unit 1.234 = 12.34; with 12.00 stored, the diff is 0.34.
                BigDecimal diff = qty.multiply(row.getBigDecimal("unitstandardcost"))
                        .setScale(AMOUNT_SCALE, RoundingMode.HALF_UP).subtract(row.getBigDecimal("periodendstandardcost"));
                // Equal amounts add nothing. The bill and the entry are created only at the first
                // row that differs, so no empty bill or entry is saved.
                if (diff.signum() == 0) {
                    continue;
                }
                if (bill == null) {
                    bill = newBill(calorgId, costAccountId, bookDate);
                    // The period is the one getBalanceDataSet last received, so that method must
                    // run first.
                    bill.set("period", period);
                }
                if (entry == null) {
                    entry = bill.getDynamicObjectCollection("entryentity").addNew();
                    for (String field : keys) {
                        // Key fields that the entry does not have are skipped.
                        if (entry.getDataEntityType().getProperty(field) != null) {
                            entry.set(field, row.get(field));
                        }
                    }
                    entry.set("accounttype", AccountTypeEnum.STANDARDCOST.getValue());
                    entry.set("entrystatus", "A");
                }
                DynamicObject sub = entry.getDynamicObjectCollection("subentryentity").addNew();
                sub.set("costelement", row.getLong("costelement"));
                sub.set("costsubelement", row.getLong("costsubelement"));
                sub.set("sub_adjustamt", diff);
                total = total.add(diff);
            }
            if (entry != null) {
                // The entry's amount is the sum of its sub-entries' differences.
                entry.set("adjustamt", total);
            }
        }
        if (bill != null) {
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    private static DynamicObject newBill(Long calorgId, Long costAccountId, Date bookDate) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        // For account 42 the number is SCDR-42- followed by the current yyyyMMddHHmmss.
        bill.set("billno", String.format("SCDR-%d-%tY%<tm%<td%<tH%<tM%<tS", costAccountId, TimeServiceHelper.now()));
        bill.set("billstatus", "A");
        bill.set("calorg", calorgId);
        bill.set("costaccount", costAccountId);
        bill.set("bookdate", bookDate);
        bill.set("bizdate", bookDate);
        bill.set("createtype", CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue());
        return bill;
    }

    private static String key(Row row, String[] fields) {
        StringBuilder key = new StringBuilder();
        for (String field : fields) {
            // Every value is followed by '|', e.g. "1|2|", and a null value appears as "null".
            key.append(row.get(field)).append('|');
        }
        return key.toString();
    }
}
