/*
 * For diff bills linked to merged diff bills, refuses a bill whose merged bill already has a
 * voucher, and requires every diff bill under one merged bill to be selected together. When the
 * helper reports that merging is off, it returns at once. Otherwise it collects the merged ids
 * found on each selected bill's rows and queries every stored diff bill that references those ids.
 * It then compares each merged bill's full membership with the selected set.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupBillHelper;
import kd.fi.cal.common.util.CommonUtils;

public class CalDiffBill4VoucherValidator extends AbstractValidator
{

    @Override
    public void validate()
    {
        //当前合并单核算组织是否勾选合并
        CalDiffGroupBillHelper groupBillHelper=new CalDiffGroupBillHelper();
        // Nothing is checked while merging is off.
        Boolean isGroup = groupBillHelper.getIsgroupdiff();
        if(isGroup==false){
            return;
        }
        ExtendedDataEntity[] billInfos = this.getDataEntities();
        //存储单据的合并单据情况
        Map<Long, Set<Long>> diffBillGroupBillMap = new HashMap<>(16);
        Set<Long> allGroupBillIds = new HashSet<>(16);
        // Maps each selected bill id to the merged ids on its rows, ignoring null or zero ids. A
        // bill with no linked row gets no key, and the completeness test below relies on these
        // keys.
        for (ExtendedDataEntity billInfo : billInfos) {
            Long diffBillId = billInfo.getDataEntity().getLong("id");
            DynamicObjectCollection entrys = billInfo.getDataEntity().getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                Long groupDiffBillId = entry.getLong("groupdiffbillid");
                if (groupDiffBillId == null || Long.compare(groupDiffBillId, 0l) == 0) {
                    continue;
                }
                Set<Long> groupBillIds = diffBillGroupBillMap.get(diffBillId);
                if (groupBillIds == null) {
                    groupBillIds = new HashSet<>(16);
                }
                groupBillIds.add(groupDiffBillId);
                diffBillGroupBillMap.put(diffBillId, groupBillIds);

                allGroupBillIds.add(groupDiffBillId);
            }
        }

        // No selected row points to a merged bill, so there is nothing to compare.
        if(allGroupBillIds.isEmpty()){
            return;
        }

        // Loads all stored diff bills that reference any of the merged ids, not just the selected
        // ones. The groupBy folds away duplicate rows from bills that have several entries on the
        // same merged bill.
        DataSet diffBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "cal_stdcostdiffbill", "id,billno,entryentity.groupdiffbillid as groupdiffbillid",
                new QFilter("entryentity.groupdiffbillid", "in", allGroupBillIds).toArray(), null);
        DataSet groupDS = diffBillDS.groupBy(new String[] {"id", "groupdiffbillid", "billno"}).finish();
        //获取每个合并单下 总共的差异单据
        Map<Long, Set<Long>> groupBillAndAlldiffBillMap = new HashMap<>(16);
        Map<Long, String> diffBillNoMap = new HashMap<>(16);
        // Builds a map from each merged id to all its diff bill ids, plus the bill numbers used in
        // the message.
        for (Row row : groupDS) {
            Set<Long> diffBills = groupBillAndAlldiffBillMap.get(row.getLong("groupdiffbillid"));
            if (diffBills == null) {
                diffBills = new HashSet<>(16);
            }
            diffBills.add(row.getLong("id"));
            groupBillAndAlldiffBillMap.put(row.getLong("groupdiffbillid"), diffBills);

            diffBillNoMap.put(row.getLong("id"), row.getString("billno"));
        }
        groupDS.close();
        diffBillDS.close();
        //获取已经生成凭证的单据
        Set<Long> hasVoucherDiffBillIds = CalDiffGroupBillHelper.getHasVoucherDiffBill(allGroupBillIds,
                diffBillGroupBillMap);
        for (ExtendedDataEntity billInfo : billInfos) {
            Long diffBillId = billInfo.getDataEntity().getLong("id");
            //该单下就有已经生成凭证的单据
            if (hasVoucherDiffBillIds.contains(diffBillId)) {
                this.addErrorMessage(billInfo,
                        ResManager.loadKDString("单据下已有生成凭证的合并单。", "CalDiffBill4VoucherValidator_0",
                                "fi-cal-opplugin", new Object[0]));
                continue;
            }
            DynamicObjectCollection entrys = billInfo.getDataEntity().getDynamicObjectCollection("entryentity");
            //获取异常单据编号
            for (DynamicObject entry : entrys) {
                Long groupDiffBillId = entry.getLong("groupdiffbillid");
                if (groupDiffBillId == null || Long.compare(groupDiffBillId, 0l) == 0) {
                    continue;
                }
                //该合并单下有多少的差异单据
                Set<Long> diffBills = groupBillAndAlldiffBillMap.get(groupDiffBillId);
                StringBuilder billNoBuilder = null;
                // Lists every diff bill of the merged bill that is not among the selected bills.
                // For example, if merged bill M holds diff bills 1, 2 and 3 and only 1 and 2 are
                // selected, bills 1 and 2 each get an error naming bill 3's number.
                for (Long billId : diffBills) {
                    if (!diffBillGroupBillMap.containsKey(billId)) {
                        if (billNoBuilder == null) {
                            billNoBuilder = new StringBuilder();
                        }
                        billNoBuilder.append(diffBillNoMap.get(billId));
                        billNoBuilder.append(',');
                    }
                }
                // The error is added once for each linked row that finds an unselected bill.
                if (billNoBuilder != null) {
                    this.addErrorMessage(billInfo,
                            String.format(ResManager.loadKDString(
                                            "同一合并单下的差异单必须同时反审核，存在未勾选的单据：%1$s",
                                            "CalDiffBill4VoucherValidator_1", "fi-cal-opplugin", new Object[0]),
                                    CommonUtils.trimComma(billNoBuilder.toString())));
                }
            }
        }

    }

}
