/*
 * Checks imported bills of adjustment amounts in two passes over the same batch. The first pass
 * gathers cost account ids, the distinct materials under each storage org and the warehouse ids
 * entered on entry rows. Batched lookups then fill maps: the divide dimensions of each account,
 * the warehouses of each storage org, the locations of location-managed warehouses, the lot,
 * auxiliary-property and base-unit settings of each org and material pair, and the inventory types
 * that carry forward amounts. The second pass checks every entry row against those maps. Each
 * broken rule adds one error to its bill, and only an unparsable auxiliary value throws.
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
import kd.fi.cal.common.helper.MustInputDimHelper;
import kd.fi.cal.common.helper.SCMHelper;

/**
 * 成本调整单引入校验
 */
public class CostAdjustBillImportValidator extends AbstractValidator {
    /**
     * Runs once for the whole batch, so every query below is shared by all bills instead of being
     * repeated per row.
     */
    @Override
    public void validate() {
        // The same array is walked twice: first to collect ids for the batched queries, then to
        // check rows against what those queries return.
        ExtendedDataEntity[] billInfos = this.getDataEntities();

        // This empty map is replaced by the helper's result after the first pass; only that result
        // is ever read.
        Map<Long, Set<String>> accountDivideDimsMap = new HashMap<>(16);
        // Keyed by storage org id, each value is the distinct set of material ids entered under
        // that org; it drives both the per-org warehouse lookup and the per-org inventory-info
        // query.
        Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);
        Set<Long> warehouseIdSet = new HashSet<>(16);
        Set<Long> accountIdSet = new HashSet<>(16);

        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();
            //主页面核算账簿
            Long costaccountId = bill.getLong("costaccount.id");
            // Bills without a cost account add no ids here.
            if (costaccountId == null || costaccountId == 0) {
                continue;
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            // A bill with no entry rows gets an error and adds none of its ids to the lookups.
            if (entrys == null || entrys.isEmpty()) {
                //单据体不能为空
                this.addErrorMessage(billInfo, ResManager.loadKDString("\u5355\u636e\u5fc5\u987b\u81f3\u5c11\u6709\u4e00\u884c\u5355\u636e\u4f53\u3002", "InitCalImportValidator_3", "fi-cal-opplugin", new Object[0]));
                continue;
            }
            // The account is added only after the entry check, so a bill with no rows leaves its
            // account out of the dimension query.
            accountIdSet.add(costaccountId);
            for (DynamicObject dynamicObject : entrys) {
                Long storageorgunitId = dynamicObject.getLong("storageorgunit.id");
                Long warehouseId = dynamicObject.getLong("warehouse.id");
                Long materialId = dynamicObject.getLong("material.id");
                // Rows missing any of these three ids stay out of the lookup maps, so later checks
                // treat them as having no inventory settings.
                if (storageorgunitId == null || materialId == null || warehouseId == null) {
                    continue;
                }
                Set<Long> materials = storMaterialsMap.get(storageorgunitId);
                if (materials == null) {
                    materials = new HashSet<>(16);
                    storMaterialsMap.put(storageorgunitId, materials);
                }
                materials.add(materialId);
                warehouseIdSet.add(warehouseId);
            }
        }
        // The result is keyed by account id, and each value holds the dimension names checked
        // later, such as "warehouse" and "location".
        accountDivideDimsMap = MustInputDimHelper.getAccountDivideDims(accountIdSet);
        Map<Long, Set<Long>> storageOrgWarehouseMap = new HashMap<>(16);
        for (Long storageOrgId : storMaterialsMap.keySet()) {
            // One call per storage org, copied into a set for fast membership checks. An org with
            // a null or empty result gets no entry, so any warehouse entered under it is later
            // reported as not belonging to it.
            Long[] warehouseIds = SCMHelper.getAllWarehouseIDs(new Long[]{storageOrgId});
            if (warehouseIds != null && warehouseIds.length > 0) {
                Set<Long> orgWarehouseIds = new HashSet<>(16);
                for (Long id : warehouseIds) {
                    orgWarehouseIds.add(id);
                }
                storageOrgWarehouseMap.put(storageOrgId, orgWarehouseIds);
            }
        }
        // 查询启用了仓位管理的仓库
        QFilter warehouseFilter = new QFilter("id", "in", warehouseIdSet);
        // Only warehouses that are enabled ("1"), in status "C" and have location management
        // switched on are returned. A warehouse missing from the result is later treated as having
        // no location management.
        warehouseFilter.and("enable", "=", "1");
        warehouseFilter.and("status", "=", "C");
        warehouseFilter.and("isopenlocation", "=", true);
        Map<Long, Set<Long>> warehouseEnableLocationMap = new HashMap<>(16);
        // Each result row pairs a warehouse with one location from its entry table, and rows of
        // the same warehouse are merged into one set of location ids.
        try (DataSet warehouseDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName() + "-warehous", "bd_warehouse", "id,entryentity.location", warehouseFilter.toArray(), null)) {
            for (Row row : warehouseDataSet) {
                Long warehouseId = row.getLong("id");
                Long locationId = row.getLong("entryentity.location");
                Set<Long> ids = warehouseEnableLocationMap.get(warehouseId);
                if (ids == null) {
                    ids = new HashSet<>(16);
                    warehouseEnableLocationMap.put(warehouseId, ids);
                }
                ids.add(locationId);
            }
        }
        // Lot flags are keyed "storageOrgId_materialId", so org 100 with material 200 gives
        // "100_200". The private map holds records whose create org is the storage org itself, and
        // the public map holds the rest. Rows look in the private map first.
        Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);
        Map<String, Boolean> publiceEnableLotMap = new HashMap<>(16);

        Map<Long, Long> baseunitMap = new HashMap<>(16);
        Map<Long, Boolean> enableAssistMap = new HashMap<>(16);

        for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
            Long stoId = entry.getKey();
            Set<Long> matIds = entry.getValue();
            QFilter qFilter = new QFilter("masterid", "in", matIds);
            // Inventory info for this org's materials, with the org id as the base-data scope, so
            // the result can include records created by other orgs.
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stoId, qFilter, "id,masterid,createorg,enablelot,baseunit,masterid.isuseauxpty");
            for (DynamicObject dynamicObject : stockMaterialInfos) {
                Object material = dynamicObject.get("masterid");
                // masterid and createorg may arrive either as a loaded object or as a bare id.
                // Unwrapping makes the key and the equals test below work on id values.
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
                // stoId is a Long, so equals only matches when createOrg is a Long of the same
                // value; anything else goes to the public map.
                if (stoId.equals(createOrg)) {
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    publiceEnableLotMap.put(key, enableLot);
                }
                // The auxiliary flag and base unit are keyed by material alone, so when a material
                // appears under several orgs, the last record read wins.
                enableAssistMap.put((Long) material, enableAssist);

                Long baseunitId = (Long) dynamicObject.get("baseunit");
                baseunitMap.put((Long) material, baseunitId);
            }
        }

        // Only enabled inventory types with isforwardamount set are accepted; a row whose type is
        // absent or outside this set is reported.
        QFilter qFilter = new QFilter("isforwardamount", "=", true);
        qFilter.and("enable", "=", "1");
        DynamicObjectCollection invTypes = QueryServiceHelper.query("bd_invtype", "id", qFilter.toArray());
        Set<Long> isCalInvTypeIds = new HashSet<>(16);
        for (DynamicObject dynamicObject : invTypes) {
            isCalInvTypeIds.add(dynamicObject.getLong("id"));
        }

        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject bill = billInfo.getDataEntity();
            DynamicObject costaccount = bill.getDynamicObject("costaccount");
            if (costaccount == null) {
                continue;
            }
            // A missing flag counts as true, so the warehouse and location requirement checks
            // apply by default.
            Boolean isUpdateCost = bill.getBoolean("isupdatecost");
            if (isUpdateCost == null) {
                isUpdateCost = Boolean.TRUE;
            }
            // The divide dimensions of this bill's account, tested below for "warehouse" and
            // "location".
            Set<String> divdeAndDimensioDims = accountDivideDimsMap.get(costaccount.getLong("id"));

            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            int size = entrys.size();
            // Material ids of this bill only, so the cached material load below is done once per
            // bill instead of once per row.
            Set<Long> materialIdSet = new HashSet<>(512);
            for (DynamicObject entry : entrys) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material == null) {
                    continue;
                }
                materialIdSet.add(material.getLong("id"));
            }
            List<String> selectKeys = new ArrayList<>(16);
            selectKeys.add("isuseauxpty");
            selectKeys.add("name");
            selectKeys.add("auxptyentry");
            // The material type is limited to the three listed properties, so the cache load
            // fetches only what the auxiliary check reads.
            MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);
            Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), subType);

            for (int i = 0; i < size; ++i) {
                DynamicObject entryInfo = entrys.get(i);
                if (entryInfo.getDynamicObject("material") == null) {
                    continue;
                }
                DynamicObject material = entryInfo.getDynamicObject("material");
                Long matId = material.getLong("id");
                DynamicObject storageorgunit = entryInfo.getDynamicObject("storageorgunit");
                DynamicObject warehouse = entryInfo.getDynamicObject("warehouse");
                DynamicObject location = entryInfo.getDynamicObject("location");
                BigDecimal adjustAmt = entryInfo.getBigDecimal("adjustamt");
                DynamicObject invType = entryInfo.getDynamicObject("invtype");
                if (storageorgunit == null) {
                    continue;
                }
                // Builds the same "org_material" key format as the first pass, so both lot maps
                // can be read with it.
                StringBuilder sBuilder = new StringBuilder(32);
                sBuilder.append(storageorgunit.getLong("id"));
                sBuilder.append('_');
                sBuilder.append(matId);

                // Private settings win over public ones for the same org and material.
                Boolean enableLot = privateEnableLotMap.get(sBuilder.toString());
                if (enableLot == null) {
                    enableLot = publiceEnableLotMap.get(sBuilder.toString());
                }
                // Null when no inventory info was found for the material; that counts as not
                // enabled, so any assist value entered on the row is reported.
                Boolean isuseauxpty = enableAssistMap.get(matId);
                if (enableLot == null) {
                    String errorMsg = String.format(ResManager.loadKDString("\u5206\u5f55\u884c\u53f7%1$s\uff0c\u7269\u6599\u201c%2$s\u201d\uff0c\u540d\u79f0\u201c%3$s\u201d\u672a\u8bbe\u7f6e\u7269\u6599\u5e93\u5b58\u7b56\u7565\uff0c\u6216\u8005\u5df2\u8bbe\u7f6e\u4f46\u672a\u542f\u7528\u6216\u672a\u5ba1\u6838\u3002", "CostAdjustBillImportValidator_15", "fi-cal-opplugin", new Object[0]), entryInfo.get("seq"), material.getString("number"), material.getLocaleString("name"));
                    this.addErrorMessage(billInfo, errorMsg);
                    // After the error, a missing policy counts as no lot management, so a row that
                    // also has a lot gets the lot error as well.
                    enableLot = false;
                }
                String lot = entryInfo.getString("lot");
                DynamicObject assist = entryInfo.getDynamicObject("assist");
                if (StringUtils.isNotEmpty(lot) && !enableLot) {
                    String errorMsg = String.format(ResManager.loadKDString("\u5206\u5f55\u884c\u53f7%1$s\uff0c\u7269\u6599\u201c%2$s\u201d\uff0c\u540d\u79f0\u201c%3$s\u201d\u5e93\u5b58\u7b56\u7565\u6ca1\u6709\u542f\u7528\u6279\u53f7\u7ba1\u7406\uff0c\u4f46\u662f\u5f55\u5165\u4e86\u6279\u53f7\u3002", "CostAdjustBillImportValidator_17", "fi-cal-opplugin", new Object[0]), entryInfo.get("seq"), material.getString("number"), material.getLocaleString("name"));
                    this.addErrorMessage(billInfo, errorMsg);
                }
                // For materials with auxiliary properties, the entered value is parsed as a JSON
                // object, and its key count must equal the material's auxptyentry rows. For
                // example, three entries and a value with two keys gives an error. A row with no
                // assist value, or a material with no auxptyentry rows, skips the count check.
                if (Boolean.TRUE.equals(isuseauxpty)) {
                    DynamicObject materialInfo = materialInfoMap.get(material.getLong("id"));
                    DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
                    if (auxCol != null && auxCol.size() != 0 && assist != null) {
                        String auxValue = assist.get("value").toString();
                        try {
                            Map<String, Object> map = (Map<String, Object>) JSONUtils.cast(auxValue, HashMap.class);
                            int billAuxSize = map.size();
                            if (auxCol.size() != billAuxSize) {
                                String errorMsg = String.format(ResManager.loadKDString("\u5206\u5f55\u884c\u53f7%1$s\uff0c\u8bf7\u5b8c\u6574\u5f55\u5165\u7269\u6599\u201c%2$s\u201d\u7684\u201c\u8f85\u52a9\u5c5e\u6027\u201d\u3002", "CostAdjustBillImportValidator_14", "fi-cal-opplugin", new Object[0]), entryInfo.get("seq"), material.getLocaleString("name"));
                                this.addErrorMessage(billInfo, errorMsg);
                            }
                        } catch (final IOException e) {
                            String msg = String.format(ResManager.loadKDString("\u89e3\u6790\u8f85\u52a9\u5c5e\u6027\u503c\u662f\u5f02\u5e38%1$s", "CostAdjustBillSubmitOp_21", "fi-cal-opplugin", new Object[0]), e.getMessage());
                            throw new KDBizException(msg);
                        }
                    }
                } else if (assist != null) {
                    String errorMsg = String.format(ResManager.loadKDString("\u5206\u5f55\u884c\u53f7\u3010%1$s\u3011\uff0c\u7269\u6599\u3010%2$s\u3011\u672a\u542f\u7528\u8f85\u52a9\u5c5e\u6027\uff0c\u4f46\u662f\u5f55\u5165\u4e86\u8f85\u52a9\u5c5e\u6027\u503c\u3002", "CostAdjustBillImportValidator_28", "fi-cal-opplugin", new Object[0]), entryInfo.get("seq"), material.getLocaleString("name"));
                    this.addErrorMessage(billInfo, errorMsg);
                }

                // A warehouse is required only when cost is updated and the account divides by
                // warehouse.
                if (isUpdateCost && divdeAndDimensioDims.contains("warehouse") && warehouse == null) {
                    String errorMsg = String.format(ResManager.loadKDString("\u5206\u5f55\u7b2c%1$s\u884c\uff0c\u8bf7\u6309\u8981\u6c42\u586b\u5199\u4ed3\u5e93\u3002", "CostAdjustBillImportValidator_23", "fi-cal-opplugin", new Object[0]), entryInfo.get("seq"));
                    this.addErrorMessage(billInfo, errorMsg);
                }
                // Any entered warehouse must belong to the row's storage org, as found by the
                // per-org lookup.
                if (warehouse != null) {
                    Set<Long> warehouseSet = storageOrgWarehouseMap.get(storageorgunit.getLong("id"));
                    if (warehouseSet == null || !warehouseSet.contains(warehouse.getLong("id"))) {
                        String errorMsg = String.format(ResManager.loadKDString("\u5f55\u5165\u7684\u4ed3\u5e93\u201c%1$s\u201d\u4e0d\u5c5e\u4e8e\u5e93\u5b58\u7ec4\u7ec7\u201c%2$s\u201d\u3002", "CostAdjustBillImportValidator_19", "fi-cal-opplugin", new Object[0]), warehouse.getString("name"), storageorgunit.getString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }
                }
                // 仓位校验
                if (warehouse != null) {
                    // A non-null set means the warehouse passed the location-managed query. The
                    // branches are exclusive: a missing location (required only with the location
                    // dimension and cost update), a location outside the warehouse's set, or a
                    // location on a warehouse without location management.
                    Set<Long> locationSet = warehouseEnableLocationMap.get(warehouse.getLong("id"));
                    if (locationSet != null && location == null && divdeAndDimensioDims.contains("location") && isUpdateCost) {
                        String errorMsg = String.format(ResManager.loadKDString("\u4ed3\u5e93\u201c%1$s\u201d\u542f\u7528\u4e86\u4ed3\u4f4d\u7ba1\u7406\uff0c\u8bf7\u5f55\u5165\u4ed3\u4f4d\u3002", "CostAdjustBillImportValidator_20", "fi-cal-opplugin", new Object[0]), warehouse.getString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    } else if (locationSet != null && location != null && !locationSet.contains(location.getLong("id"))) {
                        String errorMsg = String.format(ResManager.loadKDString("\u5f55\u5165\u7684\u4ed3\u4f4d\u201c%1$s\u201d\u4e0d\u5c5e\u4e8e\u8be5\u4ed3\u5e93\u201c%2$s\u201d\u3002", "CostAdjustBillImportValidator_21", "fi-cal-opplugin", new Object[0]), location.getString("name"), warehouse.getString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    } else if (locationSet == null && location != null) {
                        String errorMsg = String.format(ResManager.loadKDString("\u4ed3\u5e93\u201c%1$s\u201d\u6ca1\u6709\u542f\u7528\u4ed3\u4f4d\uff0c\u4f46\u662f\u5f55\u5165\u4e86\u4ed3\u4f4d\u3002", "CostAdjustBillImportValidator_22", "fi-cal-opplugin", new Object[0]), warehouse.getString("name"));
                        this.addErrorMessage(billInfo, errorMsg);
                    }

                } else if (location != null) {
                    // A location entered without a warehouse cannot be checked against any
                    // warehouse, so it is reported directly.
                    String errorMsg = String.format(ResManager.loadKDString("\u5206\u5f55\u7b2c%1$s\u884c\uff0c\u672a\u5f55\u5165\u4ed3\u5e93\uff0c\u4f46\u662f\u5f55\u5165\u4e86\u4ed3\u4f4d\u3002", "CostAdjustBillImportValidator_24", "fi-cal-opplugin", new Object[0]), entryInfo.get("seq"));
                    this.addErrorMessage(billInfo, errorMsg);
                }

                // 调整金额校验
                if (adjustAmt == null || adjustAmt.compareTo(BigDecimal.ZERO) == 0) {
                    // Reached for null or any amount comparing equal to zero, including 0.00,
                    // because compareTo ignores scale. Negative amounts pass.
                    this.addErrorMessage(billInfo, ResManager.loadKDString("\u8c03\u6574\u91d1\u989d\u4e0d\u80fd\u4e3a0\u3002", "CostAdjustBillImportValidator_4", "fi-cal-opplugin", new Object[0]));
                }
                if (invType == null || !isCalInvTypeIds.contains(invType.getLong("id"))) {
                    // A row with no inventory type fails the same way as one whose type does not
                    // carry forward amounts.
                    this.addErrorMessage(billInfo, ResManager.loadKDString("\u5e93\u5b58\u7c7b\u578b\u9700\u8981\u9009\u62e9\u53c2\u4e0e\u5b58\u8d27\u6838\u7b97\u7684\u5e93\u5b58\u7c7b\u578b\u3002", "CostAdjustBillImportValidator_10", "fi-cal-opplugin", new Object[0]));
                }
                DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
                // The row's base unit must equal the one read from inventory info. When the
                // material had no info, the map yields null, equals is false, and the row is
                // reported.
                if (baseUnit == null || !((Long) baseUnit.getLong("id")).equals(baseunitMap.get(matId))) {
                    this.addErrorMessage(billInfo, ResManager.loadKDString("\u57fa\u672c\u5355\u4f4d\u4e3a\u7a7a\u6216\u4e0e\u7269\u6599\u7ef4\u62a4\u7684\u57fa\u672c\u5355\u4f4d\u4e0d\u4e00\u81f4\u3002", "CostAdjustBillImportValidator_11", "fi-cal-opplugin", new Object[0]));
                }
            }
        }
    }
}
