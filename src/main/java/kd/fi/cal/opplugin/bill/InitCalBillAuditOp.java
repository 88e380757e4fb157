/*
 * Runs the audit of initial cost bills ("cal_initbill"): it loads the fields the later steps read,
 * validates each bill against its cost account's start period and initialization state, stamps
 * period and status values, and then updates balances. The validator fills costAcc2StartPeriod,
 * and beginOperationTransaction reads it, so validation must run before the transaction starts. In
 * endOperationTransaction a database parameter picks the path. One path hands entries to an
 * in-time buffer pool and updates balances only for bills left out of it. The other locks every
 * bill and updates balances, then the move table, then the FIFO table, for each cost account.
 */
package kd.fi.cal.opplugin.bill;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.InitBillOldBalanceCalculator;
import kd.fi.cal.business.calculate.out.CalMoveInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.opplugin.validator.CalBillMustInputValidator;

public class InitCalBillAuditOp extends AbstractOperationServicePlugIn{

    /**
     * Maps cost account id to the start period of that account's system control entity. Only the
     * validator assigns it, and beginOperationTransaction reads it, so it carries state between
     * those two phases of one operation.
     */
    private Map<Long,DynamicObject> costAcc2StartPeriod;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // keyList is the same list that e.getFieldKeys() returns, so adding through either one
        // extends the same set of loaded fields.
        List<String> keyList = e.getFieldKeys();
        e.getFieldKeys().add("entryentity.warehouse.isopenlocation");
        e.getFieldKeys().add("entryentity.material.isuseauxpty");
        e.getFieldKeys().add("entryentity.material.configproperties");
        keyList.add("costaccount");
        keyList.add("costaccount.calpolicy");
        keyList.add("costaccount.calsystem");
        keyList.add("bizdate");
        keyList.add("billno");
        keyList.add("calorg");
        keyList.add("period");
        keyList.add("localcurrency");
        // Dimension fields come from the balance model, and only those whose parent in the
        // cal_initbill metadata is an entry type are added, prefixed with "entryentity.";
        // header-level dimensions are not added here.
        MainEntityType initCalEntityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        Set<String> dimFieldSet =  CalBalanceModelHelper.getDimField();
        for(String dimField:dimFieldSet){
            if(initCalEntityType.findProperty(dimField).getParent() instanceof EntryType){
                keyList.add("entryentity." + dimField);
            }
        }
        keyList.add("entryentity.seq");
        keyList.add("entryentity.baseunit");
        keyList.add("entryentity.baseqty");
        keyList.add("entryentity.amount");
        keyList.add("entryentity.costdiff");
        keyList.add("entryentity.yearinqty");
        keyList.add("entryentity.yearincost");
        keyList.add("entryentity.yearincostdiff");
        keyList.add("entryentity.yearissueqty");
        keyList.add("entryentity.yearissuecost");
        keyList.add("entryentity.yearissuecostdiff");
        keyList.add("entryentity.calrange");
        keyList.add("entryentity.accounttype");
        keyList.add("entryentity.caldimension");
        keyList.add("entryentity.createtype");
        keyList.add("entryentity.costdomainkey");
        keyList.add("entryentity.stocktype");
        keyList.add("costelement");
        keyList.add("costsubelement");
        keyList.add("sub_baseqty");
        keyList.add("sub_amount");
        keyList.add("sub_costdiff");
        keyList.add("sub_yearinqty");
        keyList.add("sub_yearincost");
        keyList.add("sub_yearincostdiff");
        keyList.add("sub_yearissueqty");
        keyList.add("sub_yearissuecost");
        keyList.add("sub_yearissuecostdiff");
        keyList.add("entryentity.ecalstatus");
        keyList.add("entryentity.entrystatus");
        keyList.add("entryentity.noupdatecalfields");
        keyList.add("calstatus");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("auditdate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //单据必录校验
        e.addValidator(new CalBillMustInputValidator());

        //启用后，不允许保存初始化数据
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                // Cost account ids go into a set, so each system control entity is read once per
                // distinct account even when many bills share an account.
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                Set<Long> costAccountIdSet = new HashSet<>(16);
                for(ExtendedDataEntity billInfo:billInfos){
                    DynamicObject info = billInfo.getDataEntity();
                    DynamicObject costAccount = info.getDynamicObject("costaccount");
                    if(costAccount!=null){
                        costAccountIdSet.add(costAccount.getLong("id"));
                    }
                }
                // The field is rebuilt on every validation, so it only ever holds the accounts of
                // the current batch.
                costAcc2StartPeriod = new HashMap<>(costAccountIdSet.size());
                Map<Long,Boolean> costAcc2EndInit = new HashMap<>(costAccountIdSet.size());
                for(long costAccountId:costAccountIdSet){
                    // An account with no system control entity gets no key in either map, and its
                    // bills later fail with the missing start period message.
                    DynamicObject sysCtrl = PeriodHelper.getSysCtrlEntity(costAccountId);
                    if(sysCtrl != null){
                        costAcc2StartPeriod.put(costAccountId,sysCtrl.getDynamicObject("startperiod"));
                        costAcc2EndInit.put(costAccountId,sysCtrl.getBoolean("isenabled"));
                    }
                }
                //启用期间的校验
                for(ExtendedDataEntity billInfo:billInfos){
                    DynamicObject bill = billInfo.getDataEntity();
                    DynamicObject costAccount = bill.getDynamicObject("costaccount");
                    if(costAccount != null){
                        Long costAccountId = costAccount.getLong("id");
                        String costAccountName = costAccount.getString("name");
                        Date bizDate = bill.getDate("bizdate");
                        DynamicObject startPeriod = costAcc2StartPeriod.get(costAccountId);
                        // A null start period covers both a missing system control entity and one
                        // whose startperiod is empty.
                        if(startPeriod == null){
                            this.addErrorMessage(billInfo, ResManager.loadKDString("成本账簿没有设置启用期间，请在核算期间设置里进行设置。", "InitCalBillSubmitOp_3", "fi-cal-opplugin", new Object[0]));
                        }else {
                            Date beginDate = startPeriod.getDate("begindate");
                            // The business date must be strictly earlier than the period's begin
                            // date, so a bill dated exactly on the begin date is rejected.
                            if (!bizDate.before(beginDate)) {
                                String errorMsg = String.format(ResManager.loadKDString("业务日期必须小于成本账簿启用期间的开始日期“%1$s”。", "InitCalBillSubmitOp_29", "fi-cal-opplugin", new Object[0]), new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                                this.addErrorMessage(billInfo, errorMsg);
                            }
                            //结束初始化的校验
                            boolean isEndInit = costAcc2EndInit.get(costAccountId);
                            // Once initialization has ended, only that error is added and the
                            // empty entry check is skipped; otherwise a bill with a null or empty
                            // entry collection is rejected.
                            if (isEndInit) {
                                String errorMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”已结束初始化，不允许新增初始化数据，请确认。", "BalanceSaveValidator_19", "fi-cal-opplugin", new Object[0]), costAccountName);
                                this.addErrorMessage(billInfo,errorMsg);
                            }else{
                                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                                if(entrys == null || entrys.size() ==0){
                                    this.addErrorMessage(billInfo, ResManager.loadKDString("单据必须至少有一条分录。", "InitCalBillSubmitOp_5", "fi-cal-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
	        }

        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Each bill takes its account's start period as its period. The header calstatus and each
        // entry's ecalstatus are set to "A", and each entry's entrystatus to "C" before saving.
        DynamicObject[] billInfos = e.getDataEntities();
        for(DynamicObject info:billInfos){
            long costAccountId = info.getLong("costaccount.id");
            DynamicObject period = costAcc2StartPeriod.get(costAccountId);
            info.set("period",period);
            info.set("calstatus","A");
            for(DynamicObject entryDyc:info.getDynamicObjectCollection("entryentity")){
                entryDyc.set("ecalstatus","A");
                entryDyc.set("entrystatus","C");//结存的Create
            }
        }
        // 重新计算单据的物料类别
        MaterialCategoryHandle.handle4Bill(billInfos);
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] billInfos = e.getDataEntities();
        // Groups bill ids by cost account for the per-account move and FIFO calls, collects all
        // ids for locking and balance updates, and keeps an id-to-bill map for the pool path.
        // Example: bills b1 and b2 on account X and b3 on account Y give {X:{b1,b2}, Y:{b3}} and
        // allBillIds {b1,b2,b3}.
        Map<Long,Set<Long>> costAccountMap = new HashMap<>(16); //key成本账簿,value单据id;
        Map<Long, DynamicObject> initIdDycMap = new HashMap<>(16);
        Set<Long> allBillIds = new HashSet<>(16);

        for(DynamicObject info:billInfos){
            long costAccountId = info.getLong("costaccount.id");
            Set<Long> billIdSet = costAccountMap.get(costAccountId);
            allBillIds.add(info.getLong("id"));
            if(billIdSet!=null){
                billIdSet.add(info.getLong("id"));
            }else{
                billIdSet = new HashSet<>(64);
                billIdSet.add(info.getLong("id"));
                costAccountMap.put(costAccountId,billIdSet);
            }

                initIdDycMap.put(info.getLong("id"),info);

        }

        // The ENTRY_SPLIT_INTIME_CAL database parameter decides between the buffer pool path and
        // the direct lock, balance, move and FIFO path.
        boolean isSplitByintime = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL);

        if(isSplitByintime){
            // The handle is built for the audit action, and insertIntoPool runs before its
            // not-in-pool map is read, because that map is what the handle reports back after
            // inserting.
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(billInfos,"cal_initbill", ActionEnum.AUDIT.getValue(),false);
            handle.insertIntoPool();  //处理pool表
            Map<Long, Set<Long>> noInPoolBillEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            Set<Long> noInPoolBillIds = noInPoolBillEntryIdMap.keySet();
            List<DynamicObject> notInPoolUpdateBalDycs= new ArrayList<>(16);
            //不需放入消息池的单据只更新余额表
            for(Long noInPoolBillId :noInPoolBillIds){
                // The ids come from the handle's map and are resolved back to bill objects through
                // initIdDycMap, which is keyed by the same bill id.
                notInPoolUpdateBalDycs.add(initIdDycMap.get(noInPoolBillId));
            }
            // In this path only the bills left out of the pool get the old balance update and the
            // balance operation here.
            new InitBillOldBalanceCalculator().updateAudit(notInPoolUpdateBalDycs.toArray(new DynamicObject[0]));
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.setEntity("cal_initbill");
            balanceOpInvoker.invokeBalOp(noInPoolBillIds,null);
        }else{
            CalMoveDlock allCalMoveDlock = new CalMoveDlock();
            // Locks are taken for every bill id in one batch, and their release is registered for
            // after the transaction ends, so they stay held through the balance, move and FIFO
            // steps below.
            Map<String, DLock> allKeyLockMap = allCalMoveDlock.addLockBatchByInitCalBill(allBillIds);
            allCalMoveDlock.releaseLockAfterTxEnd(new ArrayList<>(allKeyLockMap.values()));

            // The balance update and the balance operation both run on all bills before any move
            // or FIFO processing.
            new InitBillOldBalanceCalculator().updateAudit(billInfos);

            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.setEntity("cal_initbill");
            balanceOpInvoker.invokeBalOp(allBillIds,null);  //更新余额表

            // Move processing is finished for every cost account before the second loop starts
            // FIFO processing for any account.
            for (Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()) {
                long costAccountId = entry.getKey();
                handleMoveAdd(entry,costAccountId); //处理运动表
            }

            for (Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()) {
                long costAccountId = entry.getKey();
                handleFifo(entry,costAccountId); //初始化FIFO入库表
            }
        }

    }

    private void handleFifo(Map.Entry<Long, Set<Long>> entry,long costAccountId) {
        // Passes the account's bill ids as an array, together with the entity name "cal_initbill",
        // the flag "1" and the account id, to the initial-bill FIFO calculation.
        new CalMoveInvoker().doCalInitBillFifo(entry.getValue().toArray(new Long[0]),"cal_initbill","1",costAccountId);
    }

    private void handleMoveAdd(Map.Entry<Long, Set<Long>> entry,long costAccountId) {
        // Same arguments as handleFifo, but calls the initial-bill move calculation, which fills
        // the move table for this account's bills.
        new CalMoveInvoker().doCalInitBill(entry.getValue().toArray(new Long[0]),"cal_initbill","1",costAccountId);
    }

}
