package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The valuation method ({@code accounttype}) of cost adjust entries by their calc range: the
 * audited, enabled account type setting of the range ({@code cal_bd_accounttype}) for the entry's
 * material, else for its material group, else the range's own valuation method.
 */
public class AccountType4CostAdjustHelper {
    private final DynamicObject[] bills;

    public AccountType4CostAdjustHelper(DynamicObject[] bills) {
        this.bills = bills;
    }

    /** Sets the calc range of every opening bill entry, then the accounttype of those that have one. */
    public void handleCalRangeAccType4InitBill() {
        // Ranges are set first, since the accounttype step skips entries without a range.
        new CostAdjustBillOpHelper(bills).handleBillCalRange(bills);
        handleCalRangeAccountType();
    }

    /** Sets the accounttype of every entry that has a calc range. */
    public void handleCalRangeAccountType() {
        Set<Long> rangeIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                rangeIds.add(entry.getLong("calrange.id"));
            }
        }
        QFilter filter = new QFilter("calrange", "in", rangeIds).and("enable", "=", "1").and("status", "=", "C");
        Map<String, String> settings = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_accounttype",
            "calrange,entry.material material,entry.materialgroup materialgroup,entry.accounttype accounttype",
            filter.toArray())) {
            // Material rows are keyed by material, the others by material group: range 5 with
            // material 88 gives "5|m88", with group 3 "5|g3". A later row with the same key
            // replaces an earlier one.
            String key = row.getLong("calrange") + (row.getLong("material") != 0L ? "|m" + row.getLong("material")
                : "|g" + row.getLong("materialgroup"));
            settings.put(key, row.getString("accounttype"));
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject range = entry.getDynamicObject("calrange");
                if (range == null) {
                    continue;
                }
                // A material setting wins over a material group setting; with neither, the range's
                // own accounttype is used.
                String accountType = settings.get(range.getPkValue() + "|m" + entry.getLong("material.id"));
                if (accountType == null) {
                    accountType = settings.get(range.getPkValue() + "|g" + entry.getLong("material.group.id"));
                }
                // Entries in a range with no matching setting still get the range's value, so
                // accounttype is always set here.
                entry.set("accounttype", accountType != null ? accountType : range.getString("accounttype"));
            }
        }
    }
}
