/*
 * Validates imported calculation-range bills against their cost account and drops any bill that
 * breaks a rule. beforeSave collects the cost account numbers of the batch and queries
 * cal_bd_costaccount once. From the result it fills three instance maps keyed by number with each
 * account's calorg, divide basis and id. save runs beforeImportBill before the framework save; it
 * reads those maps to set header ids and to scope lookups of storage orgs, warehouses, locations
 * and owners, logging a failure and removing the bill at the first broken rule. The maps are never
 * cleared, so entries from earlier batches stay on the instance.
 */
package kd.fi.cal.opplugin.base;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.AccountingSysHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.SCMHelper;

/**
 * @Description 核算范围导入
 */
public class CalRangeImportOp extends BatchImportPlugin {

    /**
     * Maps a cost account number to its calorg id; beforeImportBill copies it into headcalorg_id
     * and uses it to find the storage orgs that may appear in entry rows.
     */
    private Map<String, Long> calorgIdMap = new HashMap<>(16);
    /**
     * Maps a cost account number to its divide basis id, which is copied into dividebasis_id of
     * the bill header.
     */
    private Map<String, Long> dividebasisIdMap = new HashMap<>(16);
    /**
     * Maps a cost account number to the cost account id, which is used to fetch the owners allowed
     * in the calorg and owner columns.
     */
    private Map<String, Long> costaccountIdMap = new HashMap<>(16);

    /**
     * Bills are filtered in place before the framework save; when every bill has been removed the
     * method returns null and super.save is never reached.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        beforeImportBill(rowdatas, logger);
        if (rowdatas == null || rowdatas.isEmpty()) {
            return null;
        }
        return super.save(rowdatas, logger);
    }

    /**
     * Gathers the distinct cost account numbers in one pass so that a single query serves the
     * whole batch; bills with no costaccount value add nothing to the set.
     */
    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        Iterator<ImportBillData> iterator = rowdatas.iterator();
        Set<String> costAccountNumberSet = new HashSet<>(16);
        while ( iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            Map<String, Object> costaccountMap = (Map<String, Object>) data.get("costaccount");
            if (costaccountMap != null && !costaccountMap.isEmpty()) {
                String costaccountNumber = (String) costaccountMap.get("number");
                costAccountNumberSet.add(costaccountNumber);
            }
        }
        QFilter filter = new QFilter("number", "in", costAccountNumberSet);
        DynamicObjectCollection costaccountColl = QueryServiceHelper.query("cal_bd_costaccount", "id,number,calorg,dividebasis", filter.toArray());
        // The number is the key of all three maps, so a later record with the same number
        // overwrites an earlier one.
        for (DynamicObject costaccount : costaccountColl) {
            String number = costaccount.getString("number");
            Long calorgid = costaccount.getLong("calorg");
            calorgIdMap.put(number, calorgid);
            Long dividebasisid = costaccount.getLong("dividebasis");
            dividebasisIdMap.put(number, dividebasisid);
            Long costaccountId = costaccount.getLong("id");
            costaccountIdMap.put(number, costaccountId);
        }

        super.beforeSave(rowdatas, logger);
    }

    /**
     * Checks entry rows in a fixed order: warehouse needs a storage org, location needs both, the
     * storage org must belong to the account's calorg, the warehouse must be in use under it, the
     * location must belong to the warehouse, and calorg or owner must be owners of the cost
     * account. The first broken rule logs a failure at the bill's start index and removes the
     * whole bill, not only that row.
     */
    protected void beforeImportBill(List<ImportBillData> billdatas, ImportLogger logger){
        //移除不合法的行数据
        Iterator<ImportBillData> iterator = billdatas.iterator();
        while ( iterator.hasNext()) {
            ImportBillData rowdata = iterator.next();
            JSONObject data = rowdata.getData();
            int index = rowdata.getStartIndex();
            Map<String, Object> costaccountMap = (Map<String, Object>) data.get("costaccount");
            String costaccountNumber = costaccountMap == null ? null : (String) costaccountMap.get("number");
            // A number missing from the maps leaves the header ids unset, and calorgId and
            // costaccountId stay null for the checks below.
            Long calorgId = calorgIdMap.get(costaccountNumber);
            if (calorgId != null) {
                data.put("headcalorg_id", calorgId);
            }
            Long dividebasisid = dividebasisIdMap.get(costaccountNumber);
            if (dividebasisid != null) {
                data.put("dividebasis_id", dividebasisid);
            }

            Long costaccountId = costaccountIdMap.get(costaccountNumber);
            List<Map<String, Object>> listData = (List<Map<String, Object>>) data.get("entry");
            // A bill without entry rows skips every row check and stays in the list.
            if(null == listData){
                continue;
            }
            for (Map<String, Object>  row : listData) {
                Object warehouse = row.get("warehouse");
                Object location = row.get("location");
                Object storageorgunit = row.get("storageorgunit");
                // Example: a filled warehouse with a blank storage org fails here, while a filled
                // location with a blank warehouse passes this test and fails the next one.
                if ((warehouse != null) && (null == storageorgunit)) {
                    logger.log(index, ResManager.loadKDString("仓库存在数据时库存组织不允许为空。","CalRangeImportOp_2",  "fi-cal-opplugin", new Object[0])).fail();
                    // After removing the bill the loop must break, because a second remove on this
                    // iterator without a call to next throws IllegalStateException, and the other
                    // rows of a removed bill need no checks.
                    iterator.remove();
                    break;
                }
                if ((location != null) && ((null == warehouse) || (null == storageorgunit))) {
                    logger.log(index, ResManager.loadKDString("仓位存在数据时库存组织和仓库不允许为空。","CalRangeImportOp_3",  "fi-cal-opplugin", new Object[0])).fail();
                    iterator.remove();
                    break;
                }
                if (storageorgunit != null) {
                    // These are the storage orgs linked to the cost account's calorg; an empty
                    // result rejects the bill whatever storage org was given.
                    List<Long> orgList = OrgHelper.getStorageOrgUnitByCalOrg(calorgId);
                    if (null == orgList || orgList.isEmpty()){
                        logger.log(index, ResManager.loadKDString("库存组织必须是核算组织被委托的库存组织。","CalRangeImportOp_1",  "fi-cal-opplugin", new Object[0])).fail();
                        iterator.remove();
                        break;
                    }else {
                        Map<String, Object> storageorgunitMap = (Map<String, Object>) storageorgunit;
                        QFilter filter = new QFilter("id", "in", orgList);
                        // The imported number is matched only inside the allowed id set, so a
                        // storage org that exists but is not linked to the calorg also fails.
                        filter.and("number", "=", storageorgunitMap.get("number"));
                        boolean exists = QueryServiceHelper.exists("bos_org", filter.toArray());
                        if (!exists){
                            logger.log(index, ResManager.loadKDString("库存组织必须是核算组织被委托的库存组织。","CalRangeImportOp_1",  "fi-cal-opplugin", new Object[0])).fail();
                            iterator.remove();
                            break;
                        }
                    }

                    Map<String, Object> storageorgunitInfoMap = (Map<String, Object>) storageorgunit;
                    String storageorgunitNumber = (String) storageorgunitInfoMap.get("number");
                    // In-use warehouses are fetched even when warehouse is blank, so a storage org
                    // with none rejects the bill on its own.
                    Long[] warehouseIds = SCMHelper.getAllInUseWarehouseIDs(storageorgunitNumber);
                    if (null == warehouseIds || warehouseIds.length == 0) {
                        logger.log(index, ResManager.loadKDString("仓库必须是选中库存组织下的仓库。","CalRangeImportOp_4",  "fi-cal-opplugin", new Object[0])).fail();
                        iterator.remove();
                        break;
                    }
                    if (warehouse != null) {
                        Map<String, Object> warehouseMap = (Map<String, Object>) warehouse;
                        QFilter warehouseFilter = new QFilter("id", "in", warehouseIds);
                        warehouseFilter.and("number", "=", warehouseMap.get("number"));
                        boolean exists = QueryServiceHelper.exists("bd_warehouse", warehouseFilter.toArray());
                        if (!exists){
                            logger.log(index, ResManager.loadKDString("仓库必须是选中库存组织下的仓库。","CalRangeImportOp_4",  "fi-cal-opplugin", new Object[0])).fail();
                            iterator.remove();
                            break;
                        }

                    }
                }

                // This block runs whenever warehouse is filled, so a warehouse with no locations
                // rejects the bill even when location is blank.
                if (warehouse != null) {
                    Map<String, Object> warehouseMap = (Map<String, Object>) warehouse;
                    String warehouseNumber = (String) warehouseMap.get("number");
                    Long[] locationIds = SCMHelper.getAllLocationIDsByNumber(new Object[] { warehouseNumber });
                    if (null == locationIds || locationIds.length == 0) {
                        logger.log(index, ResManager.loadKDString("仓位必须是选中仓库下的仓位。","CalRangeImportOp_5",  "fi-cal-opplugin", new Object[0])).fail();
                        iterator.remove();
                        break;
                    }
                    if (location != null) {
                        Map<String, Object> locationMap = (Map<String, Object>) location;
                        QFilter filter = new QFilter("id", "in", locationIds);
                        filter.and("number", "=", locationMap.get("number"));
                        boolean exists = QueryServiceHelper.exists("bd_location", filter.toArray());
                        if (!exists){
                            logger.log(index, ResManager.loadKDString("仓位必须是选中仓库下的仓位。","CalRangeImportOp_5",  "fi-cal-opplugin", new Object[0])).fail();
                            iterator.remove();
                            break;
                        }
                    }
                }

                Object calorg = row.get("calorg");
                Object owner = row.get("owner");
                // One owner list from the cost account serves both columns; each filled value must
                // match, by number, a bos_org record whose id is in that list.
                if ((calorg != null) || (owner != null)) {
                    Long[] ownerIds = AccountingSysHelper.getOwners(costaccountId);
                    if (null == ownerIds || ownerIds.length == 0) {
                        logger.log(index, ResManager.loadKDString("核算组织或货主必须是选中成本账簿下的组织或者货主。","CalRangeImportOp_6",  "fi-cal-opplugin", new Object[0])).fail();
                        iterator.remove();
                        break;
                    }
                    if (calorg != null) {
                        Map<String, Object> calorgMap = (Map<String, Object>) calorg;
                        QFilter filter = new QFilter("id", "in", ownerIds);
                        filter.and("number", "=", calorgMap.get("number"));
                        boolean exists = QueryServiceHelper.exists("bos_org", filter.toArray());
                        if (!exists){
                            logger.log(index, ResManager.loadKDString("核算组织或货主必须是选中成本账簿下的组织或者货主。","CalRangeImportOp_6",  "fi-cal-opplugin", new Object[0])).fail();
                            iterator.remove();
                            break;
                        }

                    }
                    if (owner != null) {
                        Map<String, Object> ownerMap = (Map<String, Object>) owner;
                        QFilter filter = new QFilter("id", "in", ownerIds);
                        filter.and("number", "=", ownerMap.get("number"));
                        boolean exists = QueryServiceHelper.exists("bos_org", filter.toArray());
                        if (!exists){
                            logger.log(index, ResManager.loadKDString("核算组织或货主必须是选中成本账簿下的组织或者货主。","CalRangeImportOp_6",  "fi-cal-opplugin", new Object[0])).fail();
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }
}
