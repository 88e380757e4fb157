package kd.fi.cal.business.balance.recal;

import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * Balance recalculation. The real class runs the recalculation engine; this is its smallest real
 * form for its callers: the switch of the period change engine, the database parameter that the
 * engine reads before it recalculates balances on a change of the accounting period.
 */
public class CalBalRecalHandle {

    /** The database parameter that switches the period change engine on. */
    private static final String PERIOD_CHANGE_ENGINE = "period_change_engine";

    /** Switches the period change engine on (true) or off. */
    public static void periodChangeEngine(Boolean start) {
        // A null start switches the engine off; the stored value is always "true" or "false".
        CalDbParamServiceHelper.updateParam(PERIOD_CHANGE_ENGINE, String.valueOf(Boolean.TRUE.equals(start)), null);
    }
}
