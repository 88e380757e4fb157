package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
 * The stored rows of one balance entity that bill entries fall into, by period and by the cost
 * account and dimensions of {@link CalBalanceModelHelper#getDimKey}. A missing row is created with
 * the bill's cost account and org and the entry's dimensions; changed rows are saved together.
 */
final class BalanceRows {
    /**
     * Cost adjust bills are loaded through this entity, whose entries are read as entryentity.
     */
    static final String COST_ADJUST_BILL = "cal_costadjust_subentity";

    private final String entity;
    private final Map<String, DynamicObject> rows = new HashMap<>(16);
    /**
     * A set, so a row added to many times is saved once. Insertion order keeps the save order
     * stable.
     */
    private final Set<DynamicObject> changed = new LinkedHashSet<>(16);

    /** The rows of the entity that pass the filter. */
    BalanceRows(String entity, QFilter filter) {
        this.entity = entity;
        for (DynamicObject row : BusinessDataServiceHelper.load(entity, fields(entity), filter.toArray())) {
            // The stored row serves as both bill and entry for getDimKey, since it carries the
            // cost account and dimensions itself. This key must match the one find and get build
            // from bill and entry; otherwise stored rows are missed and duplicates created.
            rows.put(row.getLong("period") + "@" + CalBalanceModelHelper.getDimKey(row, row), row);
        }
    }

    /** The rows of the bills' cost accounts in the given periods. */
    BalanceRows(String entity, DynamicObject[] bills, Collection<?> periods) {
        this(entity, new QFilter("costaccount", "in", costAccountIds(bills)).and("period", "in", periods));
    }

    /** Every field of the entity and of its entries, as the rows and bills read them. */
    private static String fields(String entity) {
        // Every field is loaded so that getDimKey, get and add can read any field of a row.
        return String.join(",", MetadataServiceHelper.getDataEntityType(entity).getAllFields().keySet());
    }

    private static Set<Long> costAccountIds(DynamicObject[] bills) {
        Set<Long> ids = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            ids.add(bill.getLong("costaccount.id"));
        }
        return ids;
    }

    /** The row of the entry's dimensions in the period, or null. */
    DynamicObject find(DynamicObject bill, DynamicObject entry, long period) {
        return rows.get(period + "@" + CalBalanceModelHelper.getDimKey(bill, entry));
    }

    /** The row of the entry's dimensions in the period; a new one when none is stored. */
    DynamicObject get(DynamicObject bill, DynamicObject entry, long period) {
        String key = period + "@" + CalBalanceModelHelper.getDimKey(bill, entry);
        DynamicObject row = rows.get(key);
        // The new row goes into the map, so later entries with the same dimensions and period
        // reuse it. It is stored only through save().
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(entity);
            row.set("costaccount", bill.getLong("costaccount.id"));
            row.set("calorg", bill.getLong("calorg.id"));
            row.set("period", period);
            for (String dim : CalBalanceModelHelper.getDimField()) {
                // A dimension is read from the entry when the entry type has it, otherwise from
                // the bill. References are stored by primary key.
                Object value = entry.getDataEntityType().getProperty(dim) != null ? entry.get(dim) : bill.get(dim);
                row.set(dim, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.put(key, row);
        }
        return row;
    }

    /** The stored row of a dimension key (as {@code getDimKey} gives it) in the period, or null. */
    DynamicObject find(String dimKey, long period) {
        return rows.get(period + "@" + dimKey);
    }

    /** Adds the amount to each field of the row. */
    void add(DynamicObject row, BigDecimal amount, String... fields) {
        for (String field : fields) {
            // Adds to whatever the field already holds. A negative amount takes off.
            row.set(field, row.getBigDecimal(field).add(amount));
        }
        changed.add(row);
    }

    void save() {
        // Nothing is saved when no row was changed.
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
    }

    /** The period of a bill in the old model: periodyear * 100 + periodnumber, 0 without a period. */
    static long oldModelPeriod(DynamicObject bill) {
        DynamicObject period = bill.getDynamicObject("period");
        // Example: periodnumber 7 of year Y gives Y * 100 + 7, so periods order by year, then
        // number, while numbers stay below 100.
        return period == null ? 0L : period.getInt("periodyear") * 100L + period.getInt("periodnumber");
    }

    /** The ids as longs. */
    static Set<Long> longs(Object[] ids) {
        Set<Long> set = new HashSet<>(16);
        if (ids != null) {
            for (Object id : ids) {
                if (id != null) {
                    // Any id whose text is a long is accepted. Nulls are skipped and duplicates
                    // collapse. Non-numeric text throws NumberFormatException.
                    set.add(Long.valueOf(id.toString()));
                }
            }
        }
        return set;
    }

    /**
     * The old model's update by cost adjust entries: adds the sign times each entry's adjustamt to
     * the in and end fields of the balance row of its period and dimensions. With
     * {@code diffOnly}, the entries of actual-cost bills (difftype "B") are left out.
     */
    static void applyCostAdjust(String entity, Object[] entryIds, BigDecimal sign, String inField,
        String endField, boolean diffOnly) {
        Set<Long> ids = longs(entryIds);
        if (ids.isEmpty()) {
            return;
        }
        // Whole bills are loaded, including entries outside ids, so each entry is checked against
        // ids below.
        DynamicObject[] bills = BusinessDataServiceHelper.load(COST_ADJUST_BILL, fields(COST_ADJUST_BILL),
            new QFilter("entryentity.id", "in", ids).toArray());
        List<Long> periods = new ArrayList<>();
        for (DynamicObject bill : bills) {
            periods.add(oldModelPeriod(bill));
        }
        BalanceRows rows = new BalanceRows(entity, bills, periods);
        for (DynamicObject bill : bills) {
            if (diffOnly && CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(bill.getString("difftype"))) {
                continue;
            }
            long period = oldModelPeriod(bill);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                if (ids.contains(entry.getLong("id"))) {
                    // Example: adjustamt 50 with sign -1 takes 50 off both inField and endField.
                    rows.add(rows.get(bill, entry, period), entry.getBigDecimal("adjustamt").multiply(sign),
                        inField, endField);
                }
            }
        }
        rows.save();
    }
}
