package kd.fi.cal.common.helper;

import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * Which bill group model the module runs.
 */
public class AcctGroupModelHelper {

    /** True when the database parameter BIZGROUP_MODEL is on; absent means the old model. */
    public static boolean isNewGroupModel() {
        // Read from the database on every call; nothing is cached here.
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.BIZGROUP_MODEL);
    }
}
