package kd.fi.cal.common.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Calc range, valuation method and calc dimension of balance rows of the new model ({@code cal_bal}).
 * The rows are handed to the bill helpers as the entries of one bill per cost account: the range is
 * the one whose divide basis values the row has ({@link CostAdjustBillOpHelper}), the valuation
 * method that of the range's account type setting ({@link AccountType4CostAdjustHelper}).
 */
public class AccountTypeHelperNew {

    private final DynamicObject[] datas;
    private final boolean coverDimVal;

    /** With {@code coverDimVal}, the dimensions outside the range's calc dimension are covered too. */
    public AccountTypeHelperNew(DynamicObject[] datas, Boolean coverDimVal) {
        this.datas = datas;
        // A null flag means no covering.
        this.coverDimVal = Boolean.TRUE.equals(coverDimVal);
    }

    /**
     * Sets each row's {@code calrange}, {@code accounttype} and {@code caldimension} (the range's);
     * when covering, every dimension field that is neither the material nor one of the calc
     * dimension's fields is emptied, so the row stands for its calc dimension. Rows of a range
     * without a calc dimension keep their values. The rows are changed in memory.
     */
    public void handleCalRangeAccountType4NewBal() {
        Map<Long, DynamicObject> bills = new LinkedHashMap<>(16);
        for (DynamicObject row : datas) {
            // One header per cost account, in first-seen order, so the bill helpers read the
            // account from the header and the rows as its entries.
            DynamicObject bill = bills.computeIfAbsent(row.getLong("costaccount"), id -> {
                DynamicObject b = new DynamicObject(null);
                b.set("costaccount", row.get("costaccount"));
                b.set("entryentity", new DynamicObjectCollection());
                return b;
            });
            bill.getDynamicObjectCollection("entryentity").add(row);
        }
        DynamicObject[] billArray = bills.values().toArray(new DynamicObject[0]);
        // Ranges first: the accounttype step skips rows without a range.
        new CostAdjustBillOpHelper(billArray).handleBillCalRange(billArray);
        new AccountType4CostAdjustHelper(billArray).handleCalRangeAccountType();

        Set<Long> rangeIds = new HashSet<>(16);
        for (DynamicObject row : datas) {
            rangeIds.add(row.getLong("calrange"));
        }
        // Calc dimension fields of every range found, in one look-up.
        Map<Long, String> rangeDims = MustInputDimHelper.getCalrangeDimensions(rangeIds);
        for (DynamicObject row : datas) {
            DynamicObject range = row.getDynamicObject("calrange");
            // A row without a range gets a null calc dimension.
            row.set("caldimension", range == null ? null : range.getLong("caldimension"));
            String dims = rangeDims.get(row.getLong("calrange"));
            // Without covering, or when the range has no calc dimension fields, the row keeps
            // every dimension value.
            if (!coverDimVal || dims == null) {
                continue;
            }
            Set<String> kept = CommonUtils.splitComma(dims);
            // Asked without cost element fields, so costelement and costsubelement are never
            // emptied here.
            for (String dim : CalBalanceModelHelper.getDimFieldList(Boolean.FALSE)) {
                // Material is always kept, even when the calc dimension leaves it out.
                if (!"material".equals(dim) && !kept.contains(dim)) {
                    row.set(dim, null);
                }
            }
        }
    }
}
