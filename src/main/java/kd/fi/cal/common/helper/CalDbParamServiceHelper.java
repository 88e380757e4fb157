package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The module's database parameters: records of {@code cal_dbparam} with {@code key}, {@code value}
 * and {@code org} (0 for a system-wide value).
 */
public class CalDbParamServiceHelper {

    private static final String ENTITY = "cal_dbparam";

    /** The system-wide value of the key, or null when no record has it. */
    private static String getString(String key) {
        // Only the org 0 record is read, so org-specific values never reach getString or
        // getBoolean.
        QFilter filter = new QFilter("key", "=", key).and("org", "=", 0L);
        DynamicObject param = QueryServiceHelper.queryOne(ENTITY, "value", filter.toArray());
        return param == null ? null : param.getString("value");
    }

    /** True when the value is "true" or "1"; an absent parameter is off. Never null. */
    public static Boolean getBoolean(String key) {
        String value = getString(key);
        // Surrounding spaces are ignored: "TRUE" and " 1 " are on, "yes" or "2" are off.
        return value != null && ("true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim()));
    }

    /** The orgs (as text, "0" for the system-wide record) that give the key a value, with that value. */
    public static Map<String, String> getKeyOrgValueMap(String key) {
        Map<String, String> values = new HashMap<>(16);
        // Every org's record, the system-wide one under "0"; records with an empty value are left
        // out, so that org reads as absent.
        for (DynamicObject param : QueryServiceHelper.query(ENTITY, "org,value", new QFilter("key", "=", key).toArray())) {
            String value = param.getString("value");
            if (StringUtils.isNotEmpty(value)) {
                values.put(param.getString("org"), value);
            }
        }
        return values;
    }

    /** Stores the value of the key for the org (null for the system-wide value), adding the record if absent. */
    public static void updateParam(String key, String value, Long orgId) {
        // A null org maps to 0, the system-wide record.
        long org = orgId == null ? 0L : orgId;
        DynamicObject param = BusinessDataServiceHelper.loadSingle(ENTITY, "id,key,value,org",
                new QFilter("key", "=", key).and("org", "=", org).toArray());
        // Only one record per key and org: a second call updates the value instead of adding.
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            param.set("key", key);
            param.set("org", org);
        }
        param.set("value", value);
        SaveServiceHelper.save(new DynamicObject[] {param});
    }
}
