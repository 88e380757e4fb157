package kd.fi.cal.business.balance;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Opening balances of the old balance model ({@code cal_balance}) from opening bills. Opening data
 * is kept in rows of period 0, one per cost account and dimensions. Auditing adds each entry's
 * quantity and amounts to the row of its dimensions, created when absent; unauditing takes them
 * off again. This is the smallest real form of the balance update that opening bills need.
 */
public class InitBillOldBalanceCalculator {

    private static final String BALANCE = "cal_balance";

    /** The entry field, then the balance fields it adds to. */
    private static final String[][] AMOUNT_FIELDS = {
            {"baseqty", "periodbeginqty", "periodendqty"},
            {"amount", "periodbeginactualcost", "periodendactualcost"},
            {"yearinqty", "yearinqty"},
            {"yearincost", "yearinactualcost"},
            {"yearissueqty", "yearissueqty"},
            {"yearissuecost", "yearissueactualcost"}};

    public void updateAudit(DynamicObject[] bills) {
        update(bills, BigDecimal.ONE);
    }

    public void updateUnAudit(DynamicObject[] bills) {
        update(bills, BigDecimal.ONE.negate());
    }

    private void update(DynamicObject[] bills, BigDecimal sign) {
        if (bills == null || bills.length == 0) {
            return;
        }
        // Opening data lives only in period 0 rows.
        BalanceRows rows = new BalanceRows(BALANCE, bills, Collections.singleton(0L));
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObject balance = rows.get(bill, entry, 0L);
                for (String[] fields : AMOUNT_FIELDS) {
                    // Entry value times sign goes to every balance field after the first element
                    // of the pair list.
                    rows.add(balance, entry.getBigDecimal(fields[0]).multiply(sign),
                            Arrays.copyOfRange(fields, 1, fields.length));
                }
            }
        }
        rows.save();
    }
}
