package kd.fi.cal.business.helper;

import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * The domain balance: balances kept per business domain besides the cost account's own. This
 * form keeps only its switch, a database parameter.
 */
public class DomainBalHelper {

    /** The database parameter that keeps domain balances. */
    private static final String DOMAIN_BAL = "domain_bal";

    /** Stops keeping domain balances. */
    public void disableDomainBal() {
        // The value is written as the text "false", and the third argument is left null.
        CalDbParamServiceHelper.updateParam(DOMAIN_BAL, "false", null);
    }
}
