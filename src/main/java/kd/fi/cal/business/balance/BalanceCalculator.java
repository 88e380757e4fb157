package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The inventory balance of the old balance model ({@code cal_balance}): one row per cost account,
 * dimensions and period (periodyear * 100 + periodnumber). This is the smallest real form of the
 * balance calculator that cost adjust bills need: auditing adds each entry's adjustamt to the
 * period-in and period-end actual cost of its row, created when missing; the reverse takes it off.
 */
public class BalanceCalculator {
    private static final String BALANCE = "cal_balance";

    public void updateBalance4CostAdjust(Object[] entryIds) {
        // diffOnly is false, so entries of every difftype count, actual-cost ones included.
        BalanceRows.applyCostAdjust(BALANCE, entryIds, BigDecimal.ONE, "periodinactualcost",
            "periodendactualcost", false);
    }

    public void updateBalance4CostAdjustDel(Object[] entryIds) {
        // Same entries as the audit update with the sign reversed, so it takes off exactly what
        // auditing added.
        BalanceRows.applyCostAdjust(BALANCE, entryIds, BigDecimal.ONE.negate(), "periodinactualcost",
            "periodendactualcost", false);
    }

    /**
     * One row per balance row and cost adjust entry of the bills that falls into it: fields
     * {@code balanceid}, {@code costadjustbillid} and {@code entryid}.
     */
    public DataSet getCostAdjustsBalance(Object[] billIds) {
        // Columns: balanceid, costadjustbillid, entryid, in that order, as appended below.
        DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(new RowMeta(new Field[] {
            new Field("balanceid", DataType.LongType), new Field("costadjustbillid", DataType.LongType),
            new Field("entryid", DataType.LongType)}));
        DynamicObject[] bills = BusinessDataServiceHelper.load(BalanceRows.longs(billIds).toArray(),
            EntityMetadataCache.getDataEntityType(BalanceRows.COST_ADJUST_BILL));
        // Periods are in the old-model form, year * 100 + number. Bills without a period give 0.
        List<Long> periods = new ArrayList<>();
        for (DynamicObject bill : bills) {
            periods.add(BalanceRows.oldModelPeriod(bill));
        }
        // Loads the rows of all the bills' cost accounts and periods once, before the entries are
        // matched.
        BalanceRows rows = new BalanceRows(BALANCE, bills, periods);
        for (DynamicObject bill : bills) {
            long period = BalanceRows.oldModelPeriod(bill);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                // Uses find, not get, so entries without a stored row are left out. No row is
                // created or saved.
                DynamicObject row = rows.find(bill, entry, period);
                if (row != null) {
                    builder.append(new Object[] {row.getPkValue(), bill.getPkValue(), entry.getPkValue()});
                }
            }
        }
        return builder.build();
    }
}
