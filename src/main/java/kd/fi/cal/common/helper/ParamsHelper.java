package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Parameters of the cost-accounting app, set per accounting org (records of {@code bos_sysparameter}
 * with app {@value #CAL_APP_ID}).
 */
public class ParamsHelper {

    /** The app id under which the cost-accounting app's parameters are kept. */
    public static final String CAL_APP_ID = "cal";

    /**
     * The app parameter of the org. A "true"/"false" value gives a Boolean; an absent parameter is
     * a switch that is off, so it gives {@code Boolean.FALSE}.
     */
    public static Object getAppParam(Long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(CAL_APP_ID, "10", orgId, 0L, key);
        // Values are compared trimmed and without regard to case, so " TRUE " also gives
        // Boolean.TRUE.
        if (value == null || "false".equalsIgnoreCase(value.toString().trim())) {
            return Boolean.FALSE;
        }
        // Other values come back unchanged, not trimmed.
        return "true".equalsIgnoreCase(value.toString().trim()) ? Boolean.TRUE : value;
    }

    /**
     * Whether the calc policy of the cost account carries cost by element
     * ({@code calbycostelement}); false for an unknown account.
     */
    public static boolean getCostElementByCostAccount(long costAccountId) {
        // This runs one query per call.
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount",
                "calpolicy.calbycostelement calbycostelement", new QFilter("id", "=", costAccountId).toArray());
        return account != null && account.getBoolean("calbycostelement");
    }
}
