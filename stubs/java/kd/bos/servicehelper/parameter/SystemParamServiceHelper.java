// Stand-in for the host platform's parameter service: parameters are rows of the stand-in entity
// bos_sysparameter (app, org, acctbook, key, value) in the store. Returns null when absent.
package kd.bos.servicehelper.parameter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    public static Object getAppParameter(String appId, String viewType, Long orgId, Long acctBookId, String key) {
        QFilter filter = new QFilter("app", "=", appId).and("org", "=", orgId == null ? 0L : orgId).and("key", "=", key);
        if (acctBookId != null && acctBookId != 0L) {
            filter.and("acctbook", "=", acctBookId);
        }
        DynamicObject row = QueryServiceHelper.queryOne("bos_sysparameter", "value", filter.toArray());
        return row == null ? null : row.getString("value");
    }
}
