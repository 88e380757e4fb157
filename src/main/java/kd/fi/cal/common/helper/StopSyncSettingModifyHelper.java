package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The per-org "stop sync" setting ({@code cal_stopsyncsetting}): while it is on, the bills of the
 * calc org are not synchronised into cost records, so that a write-back to the cost records works
 * on a fixed set of records. Operations switch it on before such work and off afterwards.
 */
public class StopSyncSettingModifyHelper {

    private static final String ENTITY = "cal_stopsyncsetting";

    /**
     * Switches the setting of each calc org on ({@code isStop} true) or off, creating the org's
     * setting record when it has none. This form keeps the setting per org: the narrower scopes
     * (cost accounts, storage orgs, warehouses) are not kept, and every caller passes null for them.
     *
     * @param entityNumbers the bill entities whose sync stops; empty means every bill
     */
    public void modifySetting(Set<Long> calOrgIds, Set<Long> costAccountIds, Set<Long> storageOrgIds,
            Set<Long> warehouseIds, Set<String> entityNumbers, boolean isStop, Date modifyTime) {
        // With no calc org given, nothing is loaded and nothing is saved.
        if (calOrgIds == null || calOrgIds.isEmpty()) {
            return;
        }
        Map<Long, DynamicObject> settings = new HashMap<>(calOrgIds.size());
        for (DynamicObject setting : BusinessDataServiceHelper.load(ENTITY, "id,calorg,isstop,entities,modifytime",
                new QFilter("calorg", "in", calOrgIds).toArray())) {
            // Keyed by org id; if two records share an org, the last one loaded is the one
            // updated.
            settings.put(setting.getLong("calorg.id"), setting);
        }
        List<DynamicObject> changed = new ArrayList<>(calOrgIds.size());
        for (Long calOrgId : calOrgIds) {
            DynamicObject setting = settings.get(calOrgId);
            // An org without a record gets a new one, so each given org is saved with the new
            // state.
            if (setting == null) {
                setting = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                setting.set("calorg", calOrgId);
            }
            setting.set("isstop", isStop);
            // Null stores "", which means every bill; the stored order of the numbers is the set's
            // iteration order.
            setting.set("entities", entityNumbers == null ? "" : String.join(",", entityNumbers));
            setting.set("modifytime", modifyTime);
            changed.add(setting);
        }
        // Existing and new records are saved together in one call.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
