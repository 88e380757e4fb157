package kd.fi.cal.business.balance;

import java.math.BigDecimal;

/**
 * The purchase price difference balance of the old balance model ({@code cal_purpricediff}): one
 * row per cost account, dimensions and period (periodyear * 100 + periodnumber), holding the cost
 * differences of standard-cost materials. This is the smallest real form of the calculator: the
 * entries of cost adjust bills that are not actual-cost adjustments (difftype other than "B") add
 * their adjustamt to the period-in and period-end difference of their row; the reverse takes it off.
 */
public class PurPriceDiffCalculator {
    private static final String BALANCE = "cal_purpricediff";

    public void updatePurPriceDiff4CostAdjust(Object[] entryIds) {
        // diffOnly is true, so entries of actual-cost bills (difftype "B") never reach this
        // balance.
        BalanceRows.applyCostAdjust(BALANCE, entryIds, BigDecimal.ONE, "periodindiff", "periodenddiff", true);
    }

    public void updatePurPriceDiff4CostAdjustDel(Object[] entryIds) {
        BalanceRows.applyCostAdjust(BALANCE, entryIds, BigDecimal.ONE.negate(), "periodindiff", "periodenddiff",
            true);
    }
}
