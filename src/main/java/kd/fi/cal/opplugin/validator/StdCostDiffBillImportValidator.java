/*
 * Validates imported standard cost difference bills in two passes over the same batch. The first
 * pass checks bill-level rules (bill number not already saved, bill type allowed for the business
 * category, at least one entry and cost detail subentry, nonzero amounts) and collects storage
 * org, material and warehouse ids. Batch queries then turn those ids into lookup maps: warehouses
 * per storage org, location-managed warehouses, lot, auxiliary and unit settings from material
 * inventory info, and costing inventory types. The second pass checks each entry against those
 * maps. The accounting org's difference dimensions and the bill's cost writeback flag decide which
 * fields are required.
 */
package kd.fi.cal.opplugin.validator;

import java.io.IOException;
import java.math.BigDecimal;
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
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.MustInputDimHelper;
import kd.fi.cal.common.helper.SCMHelper;

/**
 * Import validator whose validate method reads the batch from getDataEntities and reports problems
 * per bill through addErrorMessage; no state is kept between calls except the constant field list.
 */
public class StdCostDiffBillImportValidator extends AbstractValidator {

    /**
     * Thirteen amount fields of a cost detail subentry; an entry passes the all-zero rule as soon
     * as any one of these, on any of its subentries, is non-null and not zero.
     */
    private static final String[] SUB_AMT_FIELDS = {"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r",
            "ddiff_m",
            "ddiff_s", "ddiff_t",
            "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};

    /**
     * Runs one exists query per numbered bill. It runs one warehouse lookup and one inventory info
     * query per storage org. It runs one query for locations and one for inventory types, and one
     * material cache load per bill in the second pass.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] billInfos = this.getDataEntities();
        // 收集核算组织，查询差异维度
        Set<Long> orgIdSet = new HashSet<Long>(16);
        // Org ids are gathered first so MustInputDimHelper can return every accounting org's
        // difference dimensions in one call; the second pass looks them up by org id.
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject billDym = billInfo.getDataEntity();
            Long orgId = billDym.getLong("calorg.id");//成本核算组织
            orgIdSet.add(orgId);
        }
        Map<Long, Set<String>> orgAndDiffDimsMap = MustInputDimHelper.getOrgAndDiffDims(orgIdSet);
        // storMaterialsMap drives both the per-org warehouse lookup and the per-org inventory info
        // query, while warehouseIdSet bounds the location query.
        Map<Long, Set<Long>> storMaterialsMap = new HashMap<Long, Set<Long>>(16);//库存组织和物料的对应关系
        Set<Long> warehouseIdSet = new HashSet<>(16);
        // Read once for the batch; its calinbilltypes and caloutbilltypes lists give the bill type
        // numbers allowed for each business category.
        DynamicObject setting = CommonSettingHelper.getSettingObj();
        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();

            Long costaccountId = bill.getLong("costaccount.id");
            // Bills without a cost account get no checks and add nothing to the lookup maps; the
            // second pass skips them again by testing the costaccount object.
            if (costaccountId == null || costaccountId == 0L) {
                continue;
            }

            //单据编号不可重复
            String billno = bill.getString("billno");
            if (!StringUtils.isEmpty(billno)) {
                QFilter billnoFilter = new QFilter("billno", "=", billno);
                // Each bill number is checked against saved bills only, so two rows of the same
                // import sharing a number are not compared with each other here.
                boolean existFlag = QueryServiceHelper.exists("cal_stdcostdiffbill", new QFilter[]{billnoFilter});
                if (existFlag) {
                    addErrorMessage(billInfo, ResManager.loadKDString("单据编号已存在。",
                            "StdCostDiffBillImportValidator_10",
                            "fi-cal-opplugin"));
                }
            }

            // 业务类别、业务类别体现的单据类型
            String biztype = bill.getString("biztype");
            DynamicObject billtypeDyn = bill.getDynamicObject("billtype");
            String billtype = "";
            if (billtypeDyn != null) {
                billtype = billtypeDyn.getString("number");
            }
            Set<String> calBillTypeIds = new HashSet<>(16);
            // Business type "A" takes allowed types from the in list and any other value,
            // including empty, from the out list; only the in list skips rows whose base data is
            // missing.
            if ("A".equals(biztype)) {
                DynamicObjectCollection calInBillTypes = setting.getDynamicObjectCollection("calinbilltypes");
                if (calInBillTypes.size() >= 1) {
                    for (DynamicObject calInBillType : calInBillTypes) {
                        if (calInBillType.getDynamicObject("fbasedataid") != null) {
                            calBillTypeIds.add(calInBillType.getDynamicObject("fbasedataid").getString("number"));
                        }
                    }
                }
            } else {
                DynamicObjectCollection calOutBillTypes = setting.getDynamicObjectCollection("caloutbilltypes");
                if (calOutBillTypes.size() >= 1) {
                    for (DynamicObject calOutBillType : calOutBillTypes) {
                        calBillTypeIds.add(calOutBillType.getDynamicObject("fbasedataid").getString("number"));
                    }
                }
            }
            // Matching is by bill type number; a bill with no bill type is compared as an empty
            // string.
            if (!calBillTypeIds.contains(billtype)) {
                addErrorMessage(billInfo, ResManager.loadKDString("核算单类型和单据类型不一致。",
                        "StdCostDiffBillImportValidator_9",
                        "fi-cal-opplugin"));
            }

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                addErrorMessage(billInfo, ResManager.loadKDString("单据必须至少有一行单据体。", "InitCalImportValidator_3",
                        "fi-cal-opplugin"));
                // The bill stops here, so its entries feed none of the lookup maps and the second
                // pass finds no entries for it.
                continue;
            }

            for (DynamicObject dynamicObject : entrys) {
                DynamicObjectCollection subentryentitys = dynamicObject.getDynamicObjectCollection("subentryentity");
                if (null == subentryentitys || subentryentitys.isEmpty()) {
                    addErrorMessage(billInfo, ResManager.loadKDString("单据的物料明细必须至少有一条成本结转明细分录。",
                            "StdCostDiffBillImportValidator_1",
                            "fi-cal-opplugin"));
                }

                // The flag belongs to one entry and is cleared by the first nonzero amount in any
                // of its subentries; break only leaves the field loop, so later subentries are
                // still checked for missing elements. Example: subentry one all zero, subentry two
                // with ddiff_h = 5, so the flag ends false and no error is added.
                boolean subentryentityAllZero = true;
                for (DynamicObject subentryentity : subentryentitys) {
                    DynamicObject costelementDyn = subentryentity.getDynamicObject("costelement");
                    DynamicObject costsubelementDyn = subentryentity.getDynamicObject("costsubelement");
                    // Each subentry missing its element or sub-element adds its own message, so
                    // one bill can carry the same text several times.
                    if (null == costelementDyn || null == costsubelementDyn) {
                        addErrorMessage(billInfo, ResManager.loadKDString("单据的成本结转明细的成本要素和子要素不能为空。",
                                "StdCostDiffBillImportValidator_8",
                                "fi-cal-opplugin"));
                    }
                    for (String subamtfield : SUB_AMT_FIELDS) {
                        BigDecimal amtField = subentryentity.getBigDecimal(subamtfield);
                        if (amtField != null && amtField.compareTo(BigDecimal.ZERO) != 0) {
                            subentryentityAllZero = false;
                            break;
                        }
                    }
                }
                if (subentryentityAllZero) {
                    addErrorMessage(billInfo, ResManager.loadKDString("单据的全部成本结转明细的金额不能同时为空或者0。",
                            "StdCostDiffBillImportValidator_3",
                            "fi-cal-opplugin"));
                }

                //库存组织+物料+仓库
                Long storageorgunitId = dynamicObject.getLong("storageorgunit.id");
                Long warehouseId = dynamicObject.getLong("warehouse.id");
                Long materialId = dynamicObject.getLong("material.id");

                // getLong gives 0 for an empty field, so every entry feeds the lookups; an empty
                // warehouse adds id 0, which matches no warehouse.
                if (storageorgunitId != null && materialId != null && warehouseId != null) {
                    // Materials are grouped under their storage org so inventory info can be
                    // queried once per org for just the materials used there.
                    Set<Long> materials = storMaterialsMap.get(storageorgunitId);
                    if (materials == null) {
                        materials = new HashSet<Long>(16);
                        storMaterialsMap.put(storageorgunitId, materials);
                    }
                    materials.add(materialId);
                    warehouseIdSet.add(warehouseId);
                }

            }
        }

        //查询库存组织对应的仓库ID
        Map<Long, Set<Long>> storageOrgWarehouseMap = new HashMap<Long, Set<Long>>(16);//库存组织对应的仓库
        // One SCMHelper call per storage org; an org that returns no warehouses gets no map entry,
        // so any warehouse entered under it fails the membership check in the second pass.
        for (Long storageOrgId : storMaterialsMap.keySet()) {
            Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(new Long[]{storageOrgId});
            if (warehouseIds != null && warehouseIds.length > 0) {
                Set<Long> orgWarehouseIds = new HashSet<Long>(16);
                for (Long id : warehouseIds) {
                    orgWarehouseIds.add(id);
                }
                storageOrgWarehouseMap.put(storageOrgId, orgWarehouseIds);
            }
        }

        /**
         * 仓库的仓位信息查询
         */
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        // Only enabled warehouses with status "C" and location management switched on are loaded;
        // every other warehouse has no entry in the location map and is treated as not
        // location-managed.
        warehouseFilter.and("enable", "=", "1");
        warehouseFilter.and("status", "=", "C");
        warehouseFilter.and("isopenlocation", "=", true);
        Map<Long, Set<Long>> warehouseEnableLocationMap = new HashMap<Long, Set<Long>>(16);
        // The query returns one row per location line, so rows of the same warehouse are merged
        // into one id set.
        try (DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-warehous",
                "bd_warehouse", "id,entryentity.location", warehouseFilter.toArray(), null)) {
            for (Row row : warehouseDataSet) {
                Long warehouseId = row.getLong("id");
                Long locationId = row.getLong("entryentity.location");
                Set<Long> ids = warehouseEnableLocationMap.get(warehouseId);
                if (ids == null) {
                    ids = new HashSet<Long>(16);
                    warehouseEnableLocationMap.put(warehouseId, ids);
                }
                ids.add(locationId);
            }
        }


        // Lot flags are keyed "storageOrgId_materialId", for example org 10 and material 20 give
        // "10_20". They are split by whether the inventory info was created by that storage org,
        // and the second pass reads the private map first.
        Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);//是否启用批号管理
        Map<String, Boolean> publiceEnableLotMap = new HashMap<>(16);//是否启用批号管理
        // Base unit and auxiliary flags are keyed by material id alone, so when a material has
        // inventory info under several storage orgs, the last row read wins.
        Map<Long, Long> baseunitMap = new HashMap<>(16);//映射， 物料维护的基本单位
        Map<Long, Boolean> enableAssistMap = new HashMap<>(16);//映射，物料维护的辅助属性是否启用

        for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
            Long stoId = entry.getKey();
            Set<Long> matIds = entry.getValue();

            // One queryBaseData call per storage org, passing that org's id and restricting to the
            // materials its entries use.
            QFilter qFilter = new QFilter("masterid", "in", matIds);
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData(
                    "bd_materialinventoryinfo",
                    stoId, qFilter, "id,masterid,createorg,enablelot,baseunit,masterid.isuseauxpty");
            for (DynamicObject dynamicObject : stockMaterialInfos) {
                // masterid and createorg may come back as a DynamicObject or as a raw id; both are
                // reduced to the id before building keys.
                Object material = dynamicObject.get("masterid");
                if (material instanceof DynamicObject) {
                    material = ((DynamicObject) material).get("id");
                }

                boolean enableAssist = dynamicObject.getBoolean("masterid.isuseauxpty");

                Object createOrg = dynamicObject.get("createorg");
                if (createOrg instanceof DynamicObject) {
                    createOrg = ((DynamicObject) createOrg).get("id");
                }
                String key = stoId + "_" + material;
                boolean enableLot = dynamicObject.getBoolean("enablelot");
                // A row counts as private only when its creating org id equals the storage org id
                // being queried.
                if (stoId.equals(createOrg)) {
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    publiceEnableLotMap.put(key, enableLot);
                }

                enableAssistMap.put((Long) material, enableAssist);
                Long baseunitId = (Long) dynamicObject.get("baseunit");
                baseunitMap.put((Long) material, baseunitId);
            }
        }

        // 库存类型查询
        //是否参与核算
        QFilter qFilter = new QFilter("isforwardamount", "=", true);
        // Only enabled inventory types with isforwardamount set are kept; each entry's inventory
        // type must be one of them.
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", qFilter.toArray());
        Set<Long> isCalInvTypeIds = new HashSet<>(16);

        for (DynamicObject dynamicObject : invTypes) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }

        // 按照单据校验分录
        for (ExtendedDataEntity billInfo : billInfos) {

            DynamicObject bill = billInfo.getDataEntity();
            // Mirrors the skip in the first pass, so bills never collected into the lookup maps
            // are not validated against them.
            DynamicObject costaccount = bill.getDynamicObject("costaccount");
            if (costaccount == null) {
                continue;
            }
            // 是否回写成本
            Boolean isUpdateCost = bill.getBoolean("isupdatecost");
            // A missing writeback flag counts as true. When it is false, the dimension-driven
            // required-field rules are silenced, but rules about wrong or unexpected values still
            // fire.
            if (isUpdateCost == null) {
                isUpdateCost = Boolean.TRUE;
            }
            // 核算组织必录、差异维度
            Long orgId = bill.getLong("calorg.id");
            // Dimension names tested below are "lot", "assist", "warehouse", "location" and
            // "configuredcode"; an org with no dimensions gets an empty set, so none of those
            // fields becomes required.
            Set<String> diffDims = orgAndDiffDimsMap.get(orgId);
            if (diffDims == null) {
                diffDims = new HashSet<String>(16);
            }

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            int size = entrys.size();
            // Holds only this bill's material ids, so the cache load below runs once per bill.
            Set<Long> materialIdSet = new HashSet<>(512);

            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    // 过滤空物料，防止空指针
                    continue;
                }
                materialIdSet.add(material.getLong("id"));
            }

            // （批量策略）将物料缓存数据取出来
            List<String> selectKeys = new ArrayList<String>(16);
            selectKeys.add("isuseauxpty");
            selectKeys.add("name");
            selectKeys.add("auxptyentry");
            // The sub-entity type limits the cached material to isuseauxpty, name and auxptyentry;
            // the map is then read by material id for the auxiliary row count.
            MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_material",
                    selectKeys);
            Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(
                    materialIdSet.toArray(), subType);

            for (int i = 0; i < size; i++) {
                DynamicObject entryInfo = entrys.get(i);
                if (entryInfo.getDynamicObject("material") == null) {
                    // 过滤空物料，防止空指针
                    continue;
                }
                DynamicObject material = entryInfo.getDynamicObject("material");
                Long matId = material.getLong("id");

                DynamicObject storageorgunit = entryInfo.getDynamicObject("storageorgunit");
                DynamicObject warehouse = entryInfo.getDynamicObject("warehouse");
                DynamicObject location = entryInfo.getDynamicObject("location");
                DynamicObject invType = entryInfo.getDynamicObject("invtype");

                // Entries without a storage org skip every entry check below, including inventory
                // type and base unit, since lot settings are keyed by storage org.
                if (storageorgunit != null) {
                    StringBuilder sBuilder = new StringBuilder(32);
                    sBuilder.append(storageorgunit.getLong("id"));
                    sBuilder.append('_');
                    sBuilder.append(matId);
                    // Private inventory info takes precedence; the public map is consulted only
                    // when the storage org created none for this material.
                    Boolean enableLot = privateEnableLotMap.get(sBuilder.toString());
                    if (enableLot == null) {
                        enableLot = publiceEnableLotMap.get(sBuilder.toString());
                    }
                    Boolean isuseauxpty = enableAssistMap.get(matId);
                    if (enableLot == null) {
                        String errorMsg = String.format(ResManager.loadKDString(
                                "分录行号%1$s，物料“%2$s”未设置物料库存策略，"
                                        + "或者已设置但未启用或未审核。",
                                "CostAdjustBillImportValidator_25",
                                "fi-cal-opplugin"), entryInfo.get("seq"), material.getLocaleString("name"));
                        addErrorMessage(billInfo, errorMsg);
                        // After reporting a missing policy, lot is treated as not enabled, so only
                        // the "lot entered but not enabled" rule can still fire. Auxiliary
                        // properties, with no inventory info read, count as not enabled below.
                        enableLot = false;
                    }
                    String lot = entryInfo.getString("lot");
                    DynamicObject assist = entryInfo.getDynamicObject("assist");// 核算组织差异维度必录判断
                    // enableLot is non-null here; a missing lot is an error only when lot is a
                    // difference dimension and cost writeback is on.
                    if (StringUtils.isEmpty(lot) && enableLot && diffDims.contains("lot") && isUpdateCost) {
                        String errorMsg = String.format(ResManager.loadKDString(
                                "分录行号%1$s，物料“%2$s”库存策略启用了批号管理，但是没有录入批号。",
                                "CostAdjustBillImportValidator_27",
                                "fi-cal-opplugin"), entryInfo.get("seq"), material.getLocaleString("name"));
                        addErrorMessage(billInfo, errorMsg);
                    } else if (StringUtils.isNotEmpty(lot) && !enableLot) {
                        String errorMsg = String.format(ResManager.loadKDString(
                                "分录行号%1$s，物料“%2$s”库存策略没有启用批号管理，但是录入了批号。",
                                "CostAdjustBillImportValidator_26",
                                "fi-cal-opplugin"), entryInfo.get("seq"), material.getLocaleString("name"));
                        addErrorMessage(billInfo, errorMsg);
                    }
                    // 辅助属性校验
                    if (isuseauxpty != null && isuseauxpty) {
                        DynamicObject materialInfo = materialInfoMap.get(material.getLong("id"));
                        DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
                        if (auxCol != null && auxCol.size() != 0) {
                            if (assist == null && diffDims.contains("assist") && isUpdateCost) {
                                String errorMsg = String.format(ResManager.loadKDString(
                                        "分录行号%1$s，物料“%2$s”启用了辅助属性，但是没有录入辅助属性值。",
                                        "CostAdjustBillImportValidator_18",
                                        "fi-cal-opplugin"), entryInfo.get("seq"), material.getLocaleString("name"));
                                addErrorMessage(billInfo, errorMsg);
                            } else if (assist != null) {
                                // The stored value is parsed as a JSON object whose key count must
                                // equal the material's auxiliary rows. Example: three rows on the
                                // material but a value with two keys adds an incomplete-entry
                                // error.
                                String auxValue = assist.get("value").toString();
                                try {
                                    Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
                                    int billAuxSize = map.size();
                                    if (auxCol.size() != billAuxSize) {
                                        String errorMsg = String.format(ResManager.loadKDString(
                                                "分录行号%1$s，请完整录入物料“%2$s”的“辅助属性”。",
                                                "CostAdjustBillImportValidator_14",
                                                "fi-cal-opplugin"), entryInfo.get("seq"), material.getLocaleString("name"));
                                        addErrorMessage(billInfo, errorMsg);
                                    }
                                } catch (IOException e) {
                                    String msg = String.format(ResManager.loadKDString("解析辅助属性值是异常%1$s",
                                                    "CostAdjustBillSubmitOp_21",
                                                    "fi-cal-opplugin"),
                                            e.getMessage());
                                    throw new KDBizException(msg);
                                }
                            }
                        }
                    } else if (assist != null) {
                        String errorMsg = String.format(ResManager.loadKDString(
                                "分录行号【%1$s】，物料【%2$s】未启用辅助属性，但是录入了辅助属性值。",
                                "CostAdjustBillImportValidator_28",
                                "fi-cal-opplugin"), entryInfo.get("seq"), material.getLocaleString("name"));
                        addErrorMessage(billInfo, errorMsg);
                    }

                    // 仓库按核算维度必录
                    if (isUpdateCost && diffDims.contains("warehouse") && warehouse == null) {
                        String errorMsg = String.format(ResManager.loadKDString(
                                "分录第%1$s行，请按要求填写仓库。",
                                "CostAdjustBillImportValidator_23",
                                "fi-cal-opplugin"), entryInfo.get("seq"));
                        addErrorMessage(billInfo, errorMsg);
                    }

                    //库存组织和仓库必录校验
                    if (warehouse != null) {
                        // Membership is tested against the warehouse ids SCMHelper returned for
                        // this entry's storage org.
                        Set<Long> warehouseSet = storageOrgWarehouseMap.get(storageorgunit.getLong("id"));
                        if (warehouseSet == null || !warehouseSet.contains(warehouse.getLong("id"))) {
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "录入的仓库“%1$s”不属于库存组织“%2$s”。",
                                    "CostAdjustBillImportValidator_19",
                                    "fi-cal-opplugin"), warehouse.getString("name"), storageorgunit.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        }
                    }

                    //仓库和仓位必录校验
                    if (warehouse != null) {
                        // A non-null set means the warehouse passed the enable, status and
                        // location filter, so its own locations decide the checks below.
                        Set<Long> locationSet = warehouseEnableLocationMap.get(warehouse.getLong("id"));
                        if (locationSet != null && location == null && diffDims.contains("location") && isUpdateCost) {
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "仓库“%1$s”启用了仓位管理，请录入仓位。",
                                    "CostAdjustBillImportValidator_20",
                                    "fi-cal-opplugin"), warehouse.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        } else if (locationSet != null && location != null && !locationSet.contains(location.getLong(
                                "id"))) {
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "录入的仓位“%1$s”不属于该仓库“%2$s”。",
                                    "CostAdjustBillImportValidator_21",
                                    "fi-cal-opplugin"), location.getString("name"), warehouse.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        } else if (locationSet == null && location != null) {
                            // 仓库没有启用仓位，但是录入了仓位
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "仓库“%1$s”没有启用仓位，但是录入了仓位。",
                                    "CostAdjustBillImportValidator_22",
                                    "fi-cal-opplugin"), warehouse.getString("name"));
                            addErrorMessage(billInfo, errorMsg);
                        }

                    } else {
                        if (location != null) {
                            // 未录入仓库但录入了仓位
                            String errorMsg = String.format(ResManager.loadKDString(
                                    "分录第%1$s行，未录入仓库，但是录入了仓位。",
                                    "CostAdjustBillImportValidator_24",
                                    "fi-cal-opplugin"), entryInfo.get("seq"));
                            addErrorMessage(billInfo, errorMsg);
                        }
                    }
                    // 库存类型需为参与核算的库存类型
                    if (invType == null || !isCalInvTypeIds.contains(invType.getLong("id"))) {
                        addErrorMessage(billInfo, ResManager.loadKDString(
                                "库存类型需要选择参与存货核算的库存类型。",
                                "CostAdjustBillImportValidator_10",
                                "fi-cal-opplugin"));
                    }

                    // 基本单位和物料对应单位必录
                    DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
                    // The base unit must match the unit kept in the material inventory info; a
                    // material without inventory info keeps no unit to match.
                    if (baseUnit == null || !((Long) baseUnit.getLong("id")).equals(baseunitMap.get(matId))) {
                        addErrorMessage(billInfo, ResManager.loadKDString(
                                "基本单位为空或与物料维护的基本单位不一致。",
                                "CostAdjustBillImportValidator_11",
                                "fi-cal-opplugin"));
                    }

                    // 成本核算维度含配置号，且物料为可配置物料时，配置号必录
                    String configProperStr = material.getString("configproperties");
                    // Only the values "2" and "3" of configproperties mark the material as
                    // configurable; any other value, including null, does not.
                    boolean isConfig = ("2".equals(configProperStr) || "3".equals(configProperStr));

                    // A configuration code is required only with writeback on, configuredcode
                    // among the difference dimensions, and a configurable material.
                    if (isUpdateCost && diffDims.contains("configuredcode") && isConfig &&
                            entryInfo.getDynamicObject("configuredcode") == null) {
                        String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行，请按要求填写配置号。",
                                "CostAdjustBillImportValidator_29",
                                "fi-cal-opplugin"), entryInfo.get("seq"));
                        addErrorMessage(billInfo, errorMsg);
                    }
                }

            }
        }
    }

}
