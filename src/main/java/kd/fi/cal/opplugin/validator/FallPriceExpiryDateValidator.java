/*
 * Rejects bills that use the material provision way with shelf life enabled when an entry's
 * material is not under shelf-life management. validate first runs collectData, which gathers each
 * such bill's entity and groups its materials by storage organization. It then reads each
 * material's shelf-life flag per organization and, separately, the materials that have shelf-life
 * management in no organization at all. doCheck walks the collected bills' entries and picks one
 * of the two lookups by whether the bill's set dimension includes the storage organization. It
 * adds one error per failing entry seq.
 */
package kd.fi.cal.opplugin.validator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cal.business.fallprice.FallPriceHelper;
import kd.fi.cal.common.enums.ProvisionWayEnum;

/**
 * 非保质期物料不能维护保质期管理信息
 *
 */
public class FallPriceExpiryDateValidator extends AbstractValidator {


    @Override
    public void validate() {
        // Nothing to check when the operation carries no bills.
        if (dataEntities == null || dataEntities.length < 1) {
            return;
        }
        // 结构：<存货组织id, <物料Id>>
        Map<Long, Set<Long>> stOrgIdMatIdsMap = new HashMap<>(16);
        // 结构：<当前单据id, Entity>
        Map<Long, ExtendedDataEntity> settingIdEntityMap = new HashMap<>(16);
        // 结构：<当前单据id, <物料ids>>
        Map<Long, Set<Long>> settingIdMatIdsMap = new HashMap<>(16);
        // Must run before the lookups: the per-organization query reads stOrgIdMatIdsMap, and
        // doCheck visits only the bills put in settingIdEntityMap.
        this.collectData(stOrgIdMatIdsMap, settingIdEntityMap, settingIdMatIdsMap);
        // 结构：<存货组织id, <物料id, 是否启用保质期>>
        Map<Long, Map<Long, Boolean>> stOrgMatIdEnableShelfLifeMap = this.queryMatEnableShelfLifeData(stOrgIdMatIdsMap);
        // 结构：【所有物料】在存货中心维度未保质期管理的物料Id
        Set<Long> noInvOrgMatIds = this.getNoSetInvOrgMatIds();
        this.doCheck( settingIdEntityMap, stOrgMatIdEnableShelfLifeMap,  noInvOrgMatIds);
    }

    /**
     * 【所有物料】在存货中心维度未保质期管理的物料Id
     * @return
     */
    private Set<Long> getNoSetInvOrgMatIds() {
        Set<Long> noInvOrgMatIds = new HashSet<>(16);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject billDyc = entity.getDataEntity();
            String way = billDyc.getString("provisionway");
            Boolean enableShelfLife = billDyc.getBoolean("enableshelflife");
            boolean isMaterial = ProvisionWayEnum.MATERIAL.getValue().equals(way);
            String setDimension = billDyc.getString("setdimension");
            Set<String> setDims = FallPriceHelper.getDropdownList(setDimension);
            // Only bills with shelf life enabled, the material provision way and no
            // storage-organization set dimension feed this set; bills with that dimension are
            // checked per organization in doCheck instead.
            if (enableShelfLife && isMaterial && !setDims.contains("storageorgunit")) {
                for (DynamicObject entryDyc : billDyc.getDynamicObjectCollection("entry")) {
                    // 物料
                    DynamicObject matDyc = entryDyc.getDynamicObject("material");
                    if (matDyc != null) {
                        noInvOrgMatIds.add((Long) matDyc.getPkValue());
                    }
                }
            }
        }
        // Skips the query when no bill needs the all-organization check; the empty set then makes
        // doCheck flag nothing through this path.
        if (noInvOrgMatIds.isEmpty()) {
            return noInvOrgMatIds;
        }
        // Unlike queryMatEnableShelfLifeData, this query is not limited to one organization, so
        // one enabled, status C record with shelf-life management anywhere is enough. Example:
        // bills hold materials 10 and 20, and 10 is managed in some organization; 10 is removed
        // and {20} is returned, so rows with material 20 fail.
        QFilter masterIdsFilter = new QFilter("masterid", "in", noInvOrgMatIds);
        // 保质期管理【管理】
        masterIdsFilter.and(new QFilter("enableshelflifemgr", "=", true));
        // 状态C
        masterIdsFilter.and(new QFilter("status", "=", "C"));
        // 是否启用
        masterIdsFilter.and(new QFilter("enable", "=", true));
        // The try-with-resources block closes the DataSet after the rows are read.
        try (DataSet invMatInfoDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_materialinventoryinfo",
                "id,masterid", masterIdsFilter.toArray(), null)) {
            for (Row invMatInfoRow : invMatInfoDs) {
                // 只要在任一存货组织下启用了保质期管理就移除，剩下的是在所有存货组织都没有启用保质期管理的物料
                noInvOrgMatIds.remove(invMatInfoRow.getLong("masterid"));
            }
        }
        return noInvOrgMatIds;
    }

    /**
     *
     * @param settingIdEntityMap  结构：<当前单据id, Entity>
     * @param stOrgMatIdEnableShelfLifeMap  结构：<存货组织id, <物料id, 是否启用保质期>>
     * @param noInvOrgMatIds 【所有物料】在存货中心维度未保质期管理的物料Id
     */
    private void doCheck(Map<Long, ExtendedDataEntity> settingIdEntityMap,
                         Map<Long, Map<Long, Boolean>> stOrgMatIdEnableShelfLifeMap, Set<Long> noInvOrgMatIds) {
        // The template is filled once per failing seq, so a bill with three bad rows gets three
        // separate errors.
        String format = ResManager.loadKDString("第%1$s行分录非保质期物料不能维护保质期信息。","ExpiryDateValidator_0",
                "fi-cal-opplugin");
        // Only bills collected by collectData are visited, so a bill whose entries all lack a
        // material was never put in the map and gets no error here.
        for (Map.Entry<Long, ExtendedDataEntity> settingIdEntity : settingIdEntityMap.entrySet()) {
            List<Integer> errorIndexs = new ArrayList<>(16);
            ExtendedDataEntity entityData = settingIdEntity.getValue();
            DynamicObject billDyc = entityData.getDataEntity();
            String setDimension = billDyc.getString("setdimension");
            Set<String> setDims = FallPriceHelper.getDropdownList(setDimension);
            for (DynamicObject entryDyc : billDyc.getDynamicObjectCollection("entry")) {
                // 存货组织
                DynamicObject stOrgDyc = entryDyc.getDynamicObject("storageorgunit");
                // 物料
                DynamicObject matDyc = entryDyc.getDynamicObject("material");
                // Errors report the entry's seq field, not its position in the collection.
                int seq = entryDyc.getInt("seq");
                // A row without a material fails whatever the set dimension is.
                if (matDyc == null) {
                    errorIndexs.add(seq);
                    continue;
                }
                // 存货组织维度
                if (setDims.contains("storageorgunit")) {
                    if (stOrgDyc == null) {
                        errorIndexs.add(seq);
                        continue;
                    }
                    // 物料在该存货组织下须启用保质期管理
                    Map<Long, Boolean> matIdEnableShelfLifeMap = stOrgMatIdEnableShelfLifeMap.get((Long) stOrgDyc.getPkValue());
                    if (matIdEnableShelfLifeMap == null) {
                        errorIndexs.add(seq);
                        continue;
                    }
                    Boolean enableShelfLife = matIdEnableShelfLifeMap.get((Long) matDyc.getPkValue());
                    if (enableShelfLife == null || !enableShelfLife) {
                        errorIndexs.add(seq);
                        continue;
                    }
                    // Skips the all-organization check below, which applies only to bills without
                    // this dimension.
                    continue;
                }
                // 不是存货组织维度：物料在所有存货组织都未启用保质期管理则报错
                if (noInvOrgMatIds.contains((Long) matDyc.getPkValue())) {
                    errorIndexs.add(seq);
                }
            }
            // Each errorIndex holds a single seq. The join writes the seq and the separator one
            // after the other, and the cut drops the separator, so 12 gives "12".
            for (Integer errorIndex : errorIndexs) {
                // 第%1$s行分录非保质期物料不能维护保质期信息。
                String entryIndexStr = StringUtils.join(errorIndex, "、");
                if (StringUtils.isNotEmpty(entryIndexStr)) {
                    entryIndexStr = entryIndexStr.substring(0, entryIndexStr.length() - 1);
                }
                this.addErrorMessage(entityData, String.format(format, entryIndexStr));
            }
        }

    }

    /**
     * 指定存货组织集合的，物料在指定存货组织内，物料与启启用数据（批量返回）
     * @param stOrgIdMatIdsMap  结构：<存货组织id, <物料id>>
     * @return 结构：<存货组织id, <物料id, 是否启用保质期>>
     */
    private Map<Long, Map<Long, Boolean>> queryMatEnableShelfLifeData(Map<Long, Set<Long>> stOrgIdMatIdsMap) {
        // One base data query runs per storage organization, passing the organization id with the
        // filter so each organization's inventory records are read on their own.
        Map<Long, Map<Long, Boolean>> stOrgMatIdEnableShelfLifeMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<Long>> stOrgIdMatIdsEntry : stOrgIdMatIdsMap.entrySet()) {
            QFilter masterIdf = new QFilter("masterid", "in", stOrgIdMatIdsEntry.getValue());
            // 状态C
            masterIdf.and(new QFilter("status", "=", "C"));
            // 是否启用
            masterIdf.and(new QFilter("enable", "=", true));
            Long stOrgId = stOrgIdMatIdsEntry.getKey();
            DynamicObjectCollection invMatDycs = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
                    stOrgId, masterIdf, "masterid,enableshelflifemgr");
            // An organization whose query returns no rows gets no inner map; doCheck then fails
            // every row of that organization.
            for (DynamicObject invMatDyc : invMatDycs) {
                long materiaId = invMatDyc.getLong("masterid");
                boolean enableShelfLifeMgr = invMatDyc.getBoolean("enableshelflifemgr");
                // The inner map is created on the first row returned for the organization.
                Map<Long, Boolean> matIdEnableShelfLifeMap = stOrgMatIdEnableShelfLifeMap.computeIfAbsent(stOrgId,
                        k -> new HashMap<>(16));
                matIdEnableShelfLifeMap.put(materiaId, enableShelfLifeMgr);
            }
        }
        return stOrgMatIdEnableShelfLifeMap;
    }


    /**
     * 收集方案的数据
     * @param stOrgIdMatIdsMap  结构：<存货组织id, <物料Id>> 存货组织 关联到 物料集合
     * @param settingIdEntityMap 结构：<当前单据id, Entity>
     * @param settingIdMatIdsMap  结构：<当前单据id, <物料ids>>
     */
    private void  collectData(Map<Long, Set<Long>> stOrgIdMatIdsMap, Map<Long, ExtendedDataEntity> settingIdEntityMap,
                              Map<Long, Set<Long>> settingIdMatIdsMap) {
        // Reused for both the per-bill set and the per-organization set within each row.
        Set<Long> matIds;
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject billDyc = entity.getDataEntity();
            String way = billDyc.getString("provisionway");
            Boolean enableShelfLife = billDyc.getBoolean("enableshelflife");
            boolean isMaterial = ProvisionWayEnum.MATERIAL.getValue().equals(way);
            // Bills with shelf life off or another provision way add nothing to any map, so
            // doCheck never checks them.
            if (enableShelfLife && isMaterial) {
                Long settingId = (Long) billDyc.getPkValue();
                for (DynamicObject entryDyc : billDyc.getDynamicObjectCollection("entry")) {
                    // 存货组织
                    DynamicObject stOrgDyc = entryDyc.getDynamicObject("storageorgunit");
                    // 物料
                    DynamicObject matDyc = entryDyc.getDynamicObject("material");
                    // Rows without a material stay out of every map; doCheck still reports them
                    // for bills that were collected.
                    if (matDyc == null) {
                        continue;
                    }
                    // A bill is registered only once it has a row with a material; later puts
                    // store the same entity again.
                    settingIdEntityMap.put(settingId, entity);
                    matIds = settingIdMatIdsMap.computeIfAbsent(settingId, k -> new HashSet<>(16));
                    matIds.add((Long) matDyc.getPkValue());
                    // A row without an organization still counts for the bill but adds nothing to
                    // the per-organization query.
                    if (stOrgDyc == null) {
                        continue;
                    }
                    matIds = stOrgIdMatIdsMap.computeIfAbsent((Long) stOrgDyc.getPkValue(), k -> new HashSet<>(16));
                    matIds.add((Long) matDyc.getPkValue());
                }
            }
        }
    }
}
