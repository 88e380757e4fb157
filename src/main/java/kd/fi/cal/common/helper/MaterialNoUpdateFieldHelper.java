package kd.fi.cal.common.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * The entry fields that costing may not update for a material, as its inventory info
 * ({@code bd_materialinventoryinfo}, field {@code noupdatecalfields}) lists them per storage org.
 */
public class MaterialNoUpdateFieldHelper {

    /**
     * The inventory info id of each storage org and material of the bills' entries, keyed
     * "orgId#materialId". The org's own record wins over a shared one.
     */
    public Map<String, Long> getStorageOrgMaterialAndInvInfoMap(DynamicObject[] bills) {
        Map<Long, Set<Long>> orgMaterials = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                long orgId = entry.getLong("storageorgunit.id");
                long materialId = entry.getLong("material.id");
                // Entries lacking a storage org or a material are skipped.
                if (orgId != 0L && materialId != 0L) {
                    orgMaterials.computeIfAbsent(orgId, k -> new HashSet<>(16)).add(materialId);
                }
            }
        }
        Map<String, Long> result = new HashMap<>(16);
        // This runs one query per storage org, with all of that org's materials.
        for (Map.Entry<Long, Set<Long>> e : orgMaterials.entrySet()) {
            Long orgId = e.getKey();
            QFilter filter = new QFilter("masterid", "in", e.getValue());
            for (DynamicObject info : BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", orgId, filter, "id,masterid,createorg")) {
                String key = orgId + "#" + info.getLong("masterid");
                // The org's own record always replaces the slot, while a shared record only fills
                // an empty one. So the own record wins whichever comes first; among shared
                // records, the first read wins.
                if (orgId == info.getLong("createorg") || !result.containsKey(key)) {
                    result.put(key, info.getLong("id"));
                }
            }
        }
        return result;
    }

    /**
     * The no-update fields of each inventory info id, comma-joined, keeping only the fields that
     * the entry {@code entryKey} of {@code entityKey} has. Ids without such fields are absent.
     */
    public Map<Object, String> getSDBNoUpdateInfoMap(Map<String, Long> unionKeyAndInvInfoId, String entityKey, String entryKey) {
        Map<Object, String> result = new HashMap<>(16);
        // Several keys may share one info id, and the set collapses them to one.
        Set<Long> ids = new HashSet<>(unionKeyAndInvInfoId.values());
        // Null ids are dropped so the in-filter holds only ids.
        ids.remove(null);
        if (ids.isEmpty()) {
            return result;
        }
        // An unknown entryKey gives a null type. Then no field is kept and the map comes back
        // empty.
        DynamicObjectType entryType = EntityMetadataCache.getDataEntityType(entityKey).getEntryTypes().get(entryKey);
        QFilter filter = new QFilter("id", "in", ids);
        for (DynamicObject info : QueryServiceHelper.query("bd_materialinventoryinfo", "id,noupdatecalfields", filter.toArray())) {
            StringJoiner kept = new StringJoiner(",");
            for (String field : CommonUtils.splitComma(info.getString("noupdatecalfields"))) {
                if (entryType != null && entryType.getProperty(field) != null) {
                    kept.add(field);
                }
            }
            // Ids whose fields all dropped out stay absent rather than mapping to "".
            if (kept.length() > 0) {
                result.put(info.getLong("id"), kept.toString());
            }
        }
        return result;
    }
}
