package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Fills the period and the calc ranges of cost adjust (and standard cost difference) bills.
 * A calc range ({@code cal_bd_calrange}, audited and enabled) of the bill's cost account holds in its
 * entry rows the values of the account's divide basis fields; an entry belongs to the first range
 * with a row whose values all equal the entry's (read on the entry, or on the bill header).
 */
public class CostAdjustBillOpHelper {
    private static final String CALRANGE = "cal_bd_calrange";

    /** The range rows of each cost account: range id and the divide basis values of one row. */
    private final Map<Long, List<Object[]>> accountRangeRows = new HashMap<>(16);
    /**
     * Per cost account, the divide basis fields that the range entry also has, in the order their
     * values sit in the rows (row[i + 1]).
     */
    private final Map<Long, List<String>> accountDims = new HashMap<>(16);

    /** Loads the calc ranges of the bills' cost accounts. */
    public CostAdjustBillOpHelper(DynamicObject[] bills) {
        Set<Long> accountIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            accountIds.add(bill.getLong("costaccount.id"));
        }
        loadRanges(accountIds);
    }

    /** Sets each bill's period: the period that holds its book date, for its cost account. */
    public void handleBillPeriod(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            DynamicObject period = PeriodHelper.getPeriodByDate(bill.getDate("bookdate"), bill.getLong("costaccount.id"));
            // A book date that no period holds clears the bill's period.
            bill.set("period", period == null ? null : period.getPkValue());
        }
    }

    /**
     * Sets each entry's calc range, or clears it when no range of the bill's cost account matches.
     * The bills are those given to the constructor, whose cost accounts' ranges it loaded.
     */
    public void handleBillCalRange(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            long accountId = bill.getLong("costaccount.id");
            List<String> dims = accountDims.get(accountId);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                Object rangeId = null;
                // Rows are in range id order and the first match wins, so an entry that fits
                // several ranges goes to the lowest id.
                for (Object[] row : accountRangeRows.get(accountId)) {
                    boolean match = true;
                    // Stops at the first unequal field; with no divide fields every row matches
                    // and the first range is taken.
                    for (int i = 0; i < dims.size() && match; i++) {
                        String dim = dims.get(i);
                        // A field the entry lacks is read on the bill header.
                        Object value = entry.getDataEntityType().getProperty(dim) != null ? entry.get(dim) : bill.get(dim);
                        // Compared by id, with null and 0 both empty: an empty range value matches
                        // only an empty entry value, never any value.
                        match = CalBalanceModelHelper.getDimValueKey(value).equals(CalBalanceModelHelper.getDimValueKey(row[i + 1]));
                    }
                    if (match) {
                        rangeId = row[0];
                        break;
                    }
                }
                // Null clears a range set earlier.
                entry.set("calrange", rangeId);
            }
        }
    }

    private void loadRanges(Set<Long> accountIds) {
        // No cost accounts means no query.
        if (accountIds.isEmpty()) {
            return;
        }
        DynamicObjectType rangeEntry = EntityMetadataCache.getDataEntityType(CALRANGE).getEntryTypes().get("entry");
        Map<Long, Set<String>> divideDims = MustInputDimHelper.getAccountDivideDims(accountIds);
        for (Long accountId : accountIds) {
            List<String> dims = new ArrayList<>(16);
            StringBuilder select = new StringBuilder("id");
            for (String dim : divideDims.get(accountId)) {
                // Divide fields the range entry lacks are left out, so they never restrict the
                // match.
                if (rangeEntry.getProperty(dim) != null) {
                    dims.add(dim);
                    // Each entry field is aliased by its own name, e.g. ",entry.warehouse
                    // warehouse".
                    select.append(",entry.").append(dim).append(' ').append(dim);
                }
            }
            QFilter filter = new QFilter("costaccount", "=", accountId);
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            List<Object[]> rows = new ArrayList<>(16);
            // One row per range entry, so a range with several entries gives several rows; ordered
            // by range id.
            for (DynamicObject range : QueryServiceHelper.query(CALRANGE, select.toString(), filter.toArray(), "id")) {
                Object[] row = new Object[dims.size() + 1];
                // row[0] is the range id; row[1..] hold the values in dims order.
                row[0] = range.getLong("id");
                for (int i = 0; i < dims.size(); i++) {
                    row[i + 1] = range.get(dims.get(i));
                }
                rows.add(row);
            }
            accountRangeRows.put(accountId, rows);
            accountDims.put(accountId, dims);
        }
    }
}
