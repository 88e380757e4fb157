/*
 * Reverses the audit of standard cost difference bills ("cal_stdcostdiffbill"). The validators
 * added in onAddValidators can reject a bill for several reasons: it was not created by hand, it
 * has voucher tracker rows or downstream diff bills with vouchers, or its cost account has not
 * finished initialisation. Inside the transaction, the code deletes the linked group diff bills,
 * resets every entry's status, and then reverses balances. The "ignoreop" option reverses all
 * bills directly. Otherwise, when the in-time entry-split parameter is on, bills go to the buffer
 * pool and only the bills the pool did not take are reversed here.
 */
package kd.fi.cal.opplugin.bill;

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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CalDiffGroupBillHelper;
import kd.fi.cal.opplugin.validator.CalDiffBill4VoucherValidator;
import kd.fi.cal.opplugin.validator.CostAdjustBillUnAuditValidator;

public class StdCostDiffBillUnAuditOp extends AbstractOperationServicePlugIn{

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("srcsys");//线上线下标识
        e.getFieldKeys().add("biztype");//业务类型
        e.getFieldKeys().add("costaccount.id");//成本账簿ID
        e.getFieldKeys().add("costaccount.name");//成本账簿名称
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizdate");//单据日期
        e.getFieldKeys().add("bookdate");//账簿业务日期
        e.getFieldKeys().add("createtype");//单据生成类型
        e.getFieldKeys().add("billno");//单据编号
        e.getFieldKeys().add("costaccount");//成本账簿
        e.getFieldKeys().add("calorg");//核算组织
        e.getFieldKeys().add("isvoucher");//是否生成凭证
        e.getFieldKeys().add("storageorgunit");//库存组织
        e.getFieldKeys().add("entryentity.lot");//批号
        e.getFieldKeys().add("entryentity.adjustamt");//调整差异金额
        e.getFieldKeys().add("entryentity.material");//物料
        e.getFieldKeys().add("entryentity.warehouse");//仓库
        e.getFieldKeys().add("entryentity.location");//仓位
        e.getFieldKeys().add("entryentity.assist");//辅助属性
        e.getFieldKeys().add("entryentity.project");//项目
        e.getFieldKeys().add("entryentity.ownertype");//货主类型
        e.getFieldKeys().add("entryentity.owner");//货主
        e.getFieldKeys().add("currency");//币别
        e.getFieldKeys().add("period");//账期

        e.getFieldKeys().add("entryentity.invbizdate");//业务日期
        e.getFieldKeys().add("entryentity.invauditdate");//审核日期
        e.getFieldKeys().add("entryentity.invbillnum");//库存单据编号
        e.getFieldKeys().add("entryentity.invbizentityobject");//实体对象
        e.getFieldKeys().add("entryentity.accounttype");//库存账户类型
        e.getFieldKeys().add("entryentity.queuetype");//库存队列类型
        e.getFieldKeys().add("entryentity.ecalstatus");
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("calstatus");//计算状态
        e.getFieldKeys().add("entryentity.srcbillid");
        e.getFieldKeys().add("entryentity.groupdiffbillid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] costAdjustBill = e.getDataEntities();
        // Group diff bill ids from every entry of the batch; the set drops duplicates when several
        // entries share one group bill.
        Set<Long> diffGroupIdSet = new HashSet<>(16);
        // 成本账簿id集合
        Set<Long> accountIdSet = new HashSet<>(16);
        for (DynamicObject dataEntity : costAdjustBill) {
            // 成本账簿id
            accountIdSet.add(dataEntity.getDynamicObject("costaccount").getLong("id"));
            DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                Long groupDiffBillId = entry.getLong("groupdiffbillid");
                // A null or 0 id means the entry has no group bill. For example, entries with ids
                // 0, 55 and 55 add only 55.
                if(groupDiffBillId != null && Long.compare(groupDiffBillId, 0) != 0){
                    diffGroupIdSet.add(groupDiffBillId);
                }
            }
        }
        // 删除汇总单
        // Group diff bills are deleted for every bill in the batch before any balance is reversed
        // or pooled, including when "ignoreop" returns early below.
        CalDiffGroupBillHelper.deleteGroupDiffBill(diffGroupIdSet, accountIdSet);
        Set<Long> allBillIds = new HashSet<>(16);
        
        for (int i = 0; i < costAdjustBill.length; i++) {
            DynamicObject info = costAdjustBill[i];
            // This set holds every bill of the batch and is the fallback for both the "ignoreop"
            // path and the path where the parameter is off.
            allBillIds.add(info.getLong("id"));
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entrys) {
                // Every entry of every bill is set to "A" before any balance path is chosen, so
                // the reset happens whether the bill is pooled or reversed directly.
                entryDyc.set("entrystatus", "A");
            }
            
        }
        
        // 不进缓冲池，直接冲回全部单据的余额
        if(getOption().containsVariable("ignoreop")){
            updateNewBal(allBillIds);
            return;
        }
        
        // The buffer-pool path runs only when this database parameter is true; otherwise all bills
        // are reversed right away.
        if(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)){
            boolean isdeletebill = true;
            // The result is false only when "isdeletebill" is present and exactly "false". If it
            // is absent, "FALSE" or anything else, isdeletebill stays true.
            if(!getOption().containsVariable("isdeletebill") || !"false".equals(getOption().getVariableValue("isdeletebill"))){
                isdeletebill = true;
            }
            else{
                isdeletebill = false;
            }
            // The pool entry is tagged with the entity name and the unaudit action value.
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill, "cal_stdcostdiffbill", ActionEnum.UN_AUDIT.getValue(), isdeletebill);
            handle.insertIntoPool();//插入缓冲池
            // This is read after insertIntoPool because it reports which bills the insertion did
            // not take.
            Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            Set<Long> notInPoolBillIds = new HashSet<>(16);
            // Only the bill ids are kept; the entry-id sets are dropped, so reversal is requested
            // per whole bill.
            for (Map.Entry<Long, Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap.entrySet()) {
                notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
            }
            
            // When the pool took every bill, an empty set is passed.
            updateNewBal(notInPoolBillIds);
        }else{
            updateNewBal(allBillIds);
        }
    }
    
    /**
     * 冲回标准差异单的余额
     * 
     * @param allBillIds 标准差异单id
     */
    private void updateNewBal(final Set<Long> allBillIds) {
        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
        balanceOpInvoker.setEntity("cal_stdcostdiffbill");
        // The second argument is passed as null; the bills are identified only by the id set.
        balanceOpInvoker.invokeBalReverseOp(allBillIds, null);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The two shared validators run together with the inline one below.
        e.addValidator(new CostAdjustBillUnAuditValidator());
        e.addValidator(new CalDiffBill4VoucherValidator());
        e.addValidator(new AbstractValidator(){
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = getDataEntities();
                // 单据ID集合
                Set<Long> billIdSets = new HashSet<>(16);
                Map<Long, ExtendedDataEntity> billDataMap = new HashMap<>(16);// 存放单据ID和单据的对应关系
                Map<Long, String> costAccountNameMap = new HashMap<>(16);// 成本账簿ID和名称；
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    Long costAccountId = bill.getLong("costaccount.id");
                    String costAccountName = bill.getString("costaccount.name");
                    // Keyed by account id, so several bills on one account leave one entry; the
                    // initialisation check below removes entries from this map.
                    costAccountNameMap.put(costAccountId, costAccountName);
                    billIdSets.add(bill.getLong("id"));
                    billDataMap.put(bill.getLong("id"), billInfo);

                    // Any one of "diffAlloc", "unwriteoff" or "billSyncUnAudit" skips the
                    // create-type check.
                    if (!this.getOption().containsVariable("diffAlloc") && !this.getOption().containsVariable("unwriteoff") && !this.getOption().containsVariable("billSyncUnAudit")) {
                        String createtype = bill.getString("createtype");
                        // An empty createtype, "A" or "O" passes. For example, "B" adds the error
                        // for that bill, but the loop continues so the other checks still run.
                        if (!StringUtils.isEmpty(createtype) && !"A".equals(createtype) && !"O".equals(createtype)) {
                            addErrorMessage(billInfo, ResManager.loadKDString("非手工新增的标准成本差异单不允许反审核。", "CostAdjustBillUnAuditOp_2", "fi-cal-opplugin", new Object[0]));
                        }
                    }
                }
                
                // The set is never null; the size check skips both queries when the batch is
                // empty.
                if (billIdSets != null && billIdSets.size() > 0) {
                    Map ignoreVoucherMap = new HashMap(16);
                    if (this.getOption().containsVariable("ignorevouchermap")) {
                        // 忽略指定单据的凭证校验
                        String ignoreVoucherMapStr = this.getOption().getVariableValue("ignorevouchermap");
                        if (ignoreVoucherMapStr != null) {
                            // The JSON keys are bill ids as strings, matched with id.toString()
                            // below; the values are never read.
                            ignoreVoucherMap = SerializationUtils.fromJsonString(ignoreVoucherMapStr, Map.class);
                        }
                    }
                    
                    // 校验单据是否已生成凭证（从ai_daptracker获取）
                    QFilter filter = new QFilter("sourcebillid", "in", billIdSets);
                    // A tracker row whose sourcebillid is one of these bills means a voucher was
                    // generated from that bill.
                    DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[] {filter});
                    if (daptrackers != null && daptrackers.size() > 0) {
                        for (DynamicObject info : daptrackers) {
                            Long id = info.getLong("sourcebillid");
                            // For example, a map of {"1001": ...} skips the tracker rows for bill
                            // 1001 only.
                            if (ignoreVoucherMap.containsKey(id.toString())) {
                                continue;
                            }

                            ExtendedDataEntity billData = billDataMap.get(id);
                            if (billData != null) {
                                addErrorMessage(billData, ResManager.loadKDString("成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证。", "CostAdjustBillUnAuditOp_1", "fi-cal-opplugin", new Object[0]));
                            }
                        }
                    }

                    // 判断是否存在下游差异单。
                    QFilter costAdjustF = new QFilter("isvoucher", "=", '1');
                    // This matches other diff bills with isvoucher '1' whose entries point back to
                    // a bill here. The ignore map does not apply to this check.
                    costAdjustF.and("entryentity.srcbillid", "in", billIdSets);
                    // try-with-resources closes the DataSet even if addErrorMessage throws.
                    try (DataSet oldDiffBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_stdcostdiffbill", "id,entryentity.srcbillid",
                        costAdjustF.toArray(), null)) {
                        for (Row row : oldDiffBillDataSet) {
                            Long srcbillid = row.getLong("entryentity.srcbillid");
                            // The row's srcbillid is the bill being unaudited, so the error is
                            // attached to that bill and not to the downstream one.
                            ExtendedDataEntity billData = billDataMap.get(srcbillid);
                            if (billData != null) {
                                addErrorMessage(billData, ResManager.loadKDString("存在下游的差异单已生成凭证，不允许反审核，请先删除下游的差异单的凭证。", "CostAdjustBillUnAuditOp_6", "fi-cal-opplugin", new Object[0]));
                            }
                        }
                    }
                }
                
                // 未进行初始化的成本账户不允许反审核
                QFilter costAccountFilter = new QFilter("entry.costaccount", "in", costAccountNameMap.keySet());
                costAccountFilter.and("entry.isenabled", "=", true);
                // Only enabled entries count, so an account whose entry is disabled stays in the
                // map and fails.
                DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount", costAccountFilter.toArray());
                for (DynamicObject costAccount : costAccounts) {
                    // Whatever remains after these removals is an account with no enabled
                    // system-control entry.
                    costAccountNameMap.remove(costAccount.getLong("entry.costaccount"));
                }
                if (!costAccountNameMap.isEmpty()) {
                    String errorMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”未结束初始化，不允许反审核。", "CostAdjustBillUnAuditOp_3", "fi-cal-opplugin", new Object[0]),
                        String.join("】,【", costAccountNameMap.values()));
                    // This throws instead of calling addErrorMessage, so the whole batch fails and
                    // not just the bills on those accounts. The names are joined with "】,【".
                    throw new KDBizException(errorMsg);
                }
            }
        });
    }
}
