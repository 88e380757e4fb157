/*
 * Keeps each accounting org's fall-price settings consistent: an org may have settings by org
 * alone (empty cost account) or by org plus cost account, not both. getCheckInfo compares the
 * submitted settings with each other, getCheckInfoFromDb compares the orgs still without conflict
 * against stored settings, and addErrorMsg reports every submitted setting of each conflicting
 * org. The maps and sets are filled in that order and shared by the three calls.
 */
package kd.fi.cal.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FallPriceCalOrgAcctValidator extends AbstractValidator {
    /**
     * 核算组织+成本账簿与核算组织的唯一性
     */
    @Override
    public void validate() {
        //新增时数据中是否存在相同核算组织，或者成本账簿为空
        //map的key值是核算组织，值为成本账簿是否为空
        Map<Long, Boolean> calOrgAcctEmptyMap = new HashMap<>(16);
        Map<Long, List<Integer>> calOrgAcctIndexMap = new HashMap<>(16);
        //设置方式冲突的核算组织
        Set<Long> calOrgAcctErrorIds = new HashSet<>(16);
        Set<Long> calOrgAcctIds = new HashSet<>(16);
        getCheckInfo(calOrgAcctEmptyMap, calOrgAcctIndexMap, calOrgAcctErrorIds, calOrgAcctIds);
        getCheckInfoFromDb(calOrgAcctEmptyMap,calOrgAcctErrorIds, calOrgAcctIds);
        addErrorMsg(calOrgAcctIndexMap, calOrgAcctErrorIds);
    }

    /**
     * Records, for each org, whether its first submitted setting has an empty cost account and the
     * indexes of all its settings; a later setting with the other state marks the org as
     * conflicting.
     */
    private void getCheckInfo(Map<Long, Boolean> calOrgAcctEmptyMap, Map<Long, List<Integer>> calOrgAcctIndexMap,
        Set<Long> calOrgAcctErrorIds, Set<Long> calOrgAcctIds) {
        for (ExtendedDataEntity entity : dataEntities){
            DynamicObject settingDyc = entity.getDataEntity();
            DynamicObject calOrgDyc =  settingDyc.getDynamicObject("calorg");
            DynamicObject costAccountDyc = settingDyc.getDynamicObject("costaccount");
            // Settings without an org take no part in any check and get no message.
            if (calOrgDyc == null){
                continue;
            }
            Long calOrgId = (Long) calOrgDyc.getPkValue();
            calOrgAcctIds.add(calOrgId);
            // Once an org is in conflict its later settings are only indexed, so they get the
            // message too.
            if (calOrgAcctErrorIds.contains(calOrgId)) {
                calOrgAcctIndexMap.get(calOrgId).add(entity.getDataEntityIndex());
                continue;
            }
            calOrgAcctIds.add(calOrgId);
            // Example: setting 0 (org A, no account) and setting 1 (org A with an account):
            // setting 0 stores true, setting 1 finds false against true and marks A.
            Boolean acctEmpty = costAccountDyc == null ? true: false;
            calOrgAcctIndexMap.putIfAbsent(calOrgId, new ArrayList<>(16));
            calOrgAcctIndexMap.get(calOrgId).add(entity.getDataEntityIndex());
            Boolean preAcctEmpty = calOrgAcctEmptyMap.get(calOrgId);
            if (preAcctEmpty != null) {
                if (!acctEmpty.equals(preAcctEmpty)) {
                    calOrgAcctErrorIds.add(calOrgId);
                    // The org is removed from the empty map when it conflicts, and the "not in"
                    // filter of getCheckInfoFromDb also excludes it from the query, so the reads of
                    // the map there never see a missing key for it.
                    calOrgAcctEmptyMap.remove(calOrgId);
                }
            } else {
                calOrgAcctEmptyMap.put(calOrgId, acctEmpty);
            }
        }
    }

    private void getCheckInfoFromDb(Map<Long,Boolean>calOrgAcctEmptyMap,Set<Long>calOrgAcctErrorIds,Set<Long> calOrgAcctIds) {
        String settingSelects = "number, calorg, costaccount";
        // Conflicts already found in the submitted settings are left out of the query. The rest
        // are checked against stored settings other than the submitted ones, whose stored rows
        // the submitted values replace.
        QFilter idf = new QFilter("calorg", "not in", calOrgAcctErrorIds);
        // Only orgs from the submitted settings are queried, and their empty state in
        // calOrgAcctEmptyMap is what each stored row is compared with.
        idf.and(new QFilter("calorg", "in", calOrgAcctIds));
        Set<Object> settingIds = new HashSet<>(16);
        for (ExtendedDataEntity entity : dataEntities) {
            settingIds.add(entity.getDataEntity().getPkValue());
        }
        idf.and(new QFilter("id", "not in", settingIds));

        DataSet settingDbDs = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_fallprice_setting", settingSelects, new QFilter[]{idf}, null);
        try {
            for (Row row : settingDbDs) {
                Long calOrg = row.getLong("calorg");
                Boolean acctIsEmpty = calOrgAcctEmptyMap.get(calOrg);
                Long costaAccount = row.getLong("costaccount");
                // A stored cost account of 0 counts as empty; an error arises when the stored row
                // and the submitted state differ, e.g. submitted empty and stored with a non-zero
                // account.
                boolean error = (acctIsEmpty && !costaAccount.equals(0L))  || (!acctIsEmpty && costaAccount.equals(0L));
                if(error) {
                    calOrgAcctErrorIds.add(calOrg);
                }
            }
        } finally {
            if (settingDbDs != null) {
                settingDbDs.close();
            }
        }

    }

    private void addErrorMsg(Map<Long, List<Integer>> calOrgAcctIndexMap, Set<Long> calOrgAcctErrorIds) {
        // Every setting index recorded for an error org gets the message, including settings
        // recorded after the conflict was found.
        for (Long calOrg : calOrgAcctErrorIds) {
            List<Integer> errorIndexs = calOrgAcctIndexMap.get(calOrg);
            // An org with no recorded indexes is skipped.
            if (errorIndexs == null) {
                continue;
            }
            for (Integer index : errorIndexs) {
                addErrorMessage(dataEntities[index],  ResManager.loadKDString("同一核算组织不允许既按“核算组织”又按“核算组织+成本账簿”设置，请修改。",
                    "FallPriceCalOrgAcctValidator_0", "fi-cal-opplugin"));
            }
        }
    }
}
