package kd.fi.cal.common.helper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Material look-ups of the module.
 */
public class MaterialHelper {

    /**
     * The ids of every material ({@code bd_material}) whose group is the group of this long number
     * or one of its sub-groups (long numbers joined by ".").
     */
    public static Collection<Long> getAllMaterialByMaterialGroup(String groupLongNumber) {
        Set<Long> materialIds = new HashSet<>(16);
        // A null or empty number returns an empty set without a query.
        if (StringUtils.isEmpty(groupLongNumber)) {
            return materialIds;
        }
        QFilter filter = new QFilter("group.longnumber", "=", groupLongNumber);
        // The "." keeps groups that only share a prefix out. For example, "01.%" matches 01.02 but
        // not 010.
        filter.or("group.longnumber", "like", groupLongNumber + ".%");
        for (DynamicObject row : QueryServiceHelper.query("bd_material", "id", filter.toArray())) {
            materialIds.add(row.getLong("id"));
        }
        return materialIds;
    }

    /**
     * The enabled, audited inventory infos ({@code bd_materialinventoryinfo}) of the materials that
     * the storage org sees, its own and shared ones: {@code masterid}, {@code createorg},
     * {@code enablelot}.
     */
    public static DynamicObjectCollection getMaterialInvInfs(Set<Long> materialIds, long storageOrgId) {
        QFilter filter = new QFilter("masterid", "in", materialIds);
        filter.and("enable", "=", "1").and("status", "=", "C");
        return BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", storageOrgId, filter,
                "id,masterid,createorg,enablelot");
    }

    /** The versions ({@code bd_mversion}: {@code id}, {@code material}) of the materials, in number order. */
    public static DynamicObjectCollection getMversionColl(Set<Long> materialIds) {
        // A material with several versions appears once per version.
        return QueryServiceHelper.query("bd_mversion", "id,material", new QFilter("material", "in", materialIds).toArray(),
                "number");
    }
}
