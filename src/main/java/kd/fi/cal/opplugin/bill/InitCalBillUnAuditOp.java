/*
 * Cancels the audit of cost opening-balance bills ("cal_initbill"). A validator first rejects
 * bills whose cost account has no start period, whose business date is not before that period's
 * begin date, or whose account has already ended initialization. In the transaction, every entry
 * status is reset to "A" and bill ids are grouped by cost account. If the real-time
 * split-calculation parameter is on, bills go to a buffer pool, and only the bills the pool did
 * not take get their old balance and balance table reversed here. Otherwise all bills are locked,
 * their balances are reversed, and move and FIFO calculations run per cost account.
 * onPreparePropertys loads every field these steps read.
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
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 成本期初反审核插件
 */
public class InitCalBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * 校验规则 - 业务日期必须小于启用期间开始日期、已结束初始化的成本账簿不允许反审核
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The anonymous validator runs before the transaction, and any message it adds keeps that
        // bill out of the unaudit.
        e.addValidator(
                new AbstractValidator() {
                    @Override
                    public void validate() {
                        ExtendedDataEntity[] billInfos = getDataEntities();
                        // Cost account ids are collected in a set so each distinct account is
                        // looked up once; for example, ten bills on two accounts cause two
                        // start-period lookups and two end-init lookups.
                        Set<Long> costAccountIdSet = new HashSet<>(16);
                        for (ExtendedDataEntity billInfo : billInfos) {
                            DynamicObject info = billInfo.getDataEntity();
                            DynamicObject costAccount = info.getDynamicObject("costaccount");
                            // Bills without a cost account add nothing here, so no lookup is made
                            // for them.
                            if (costAccount != null)
                                costAccountIdSet.add(costAccount.getLong("id"));
                        }
                        // 启用期间
                        Map<Long, DynamicObject> costAcc2StartPeriod = new HashMap<>(costAccountIdSet.size());
                        // 是否结束初始化
                        Map<Long, Boolean> costAcc2EndInit = new HashMap<>(costAccountIdSet.size());
                        for (long costAccountId : costAccountIdSet) {
                            costAcc2StartPeriod.put(costAccountId, PeriodHelper.getStartPeriod(costAccountId));
                            costAcc2EndInit.put(costAccountId, PeriodHelper.isEndInit(costAccountId));
                        }
                        for (ExtendedDataEntity billInfo : billInfos) {
                            DynamicObject bill = billInfo.getDataEntity();

                            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                            // A bill whose entry collection is null gets none of the checks below.
                            if (entrys == null) {
                                continue;
                            }
                            DynamicObject costAccount = bill.getDynamicObject("costaccount");
                            Long costAccountId = costAccount.getLong("id");
                            String costAccountName = costAccount.getString("name");
                            Date bizDate = bill.getDate("bizdate");

                            // 业务日期必须小于启用期间开始日期
                            DynamicObject startPeriod = costAcc2StartPeriod.get(costAccountId);
                            // Without a start period the bill gets this one error, and continue
                            // skips the date check and the end-init check.
                            if (startPeriod == null) {
                                addErrorMessage(billInfo, ResManager.loadKDString("成本账簿没有设置启用期间，请在核算期间设置里进行设置。", "InitCalBillSubmitOp_3", "fi-cal-opplugin", new Object[]{}));
                                continue;
                            }
                            Date beginDate = startPeriod.getDate("begindate");
                            // before is strict, so a bill dated on the start period's first day
                            // fails; only earlier dates pass.
                            if (!bizDate.before(beginDate)) {
                                // The begin date is written into the message as yyyy-MM-dd.
                                String errorMsg = String.format(ResManager.loadKDString("业务日期必须小于成本账簿启用期间的开始日期“%1$s”。", "InitCalBillSubmitOp_47", "fi-cal-opplugin", new Object[]{}), new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                                addErrorMessage(billInfo, errorMsg);
                            }

                            // 已结束初始化，不允许反审核初始化数据
                            boolean isEndInit = costAcc2EndInit.get(costAccountId);
                            // This check does not depend on the date check, so one bill can
                            // receive both errors.
                            if (isEndInit) {
                                String errorMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”已结束初始化，不允许反审核初始化数据。", "InitCalBillUnAuditOp_2", "fi-cal-opplugin", new Object[]{}), costAccountName);
                                addErrorMessage(billInfo, errorMsg);
                            }

                        }
                    }
                }
        );
    }

    /**
     * 开启事务时 执行节点处理
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] billInfos = e.getDataEntities();
        // 成本账簿 -> 单据IDs
        Map<Long, Set<Long>> costAccountMap = new HashMap<>(16);

        // 单据ID -> 单据
        Map<Long, DynamicObject> initIdDycMap = new HashMap<>(16);

        Set<Long> allBillIds = new HashSet<>(16);
        //执行反审核操作
        for (DynamicObject info : billInfos) {
            // Bill ids are grouped per cost account for the per-account move and FIFO calls, and
            // allBillIds keeps the union of all ids for locking and balance reversal.
            long billId = info.getLong("id");
            long costAccountId = info.getLong("costaccount.id");
            Set<Long> idSet = costAccountMap.get(costAccountId);
            allBillIds.add(info.getLong("id"));
            if (idSet != null) {
                idSet.add(billId);
            } else {
                idSet = new HashSet<>();
                idSet.add(billId);
                costAccountMap.put(costAccountId, idSet);
            }

            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entrys) {
                // The status is changed on the in-memory bills, which are the objects later passed
                // to the pool handle and the old-balance calculator, so both see "A".
                entryDyc.set("entrystatus", "A");
            }
            // This map lets the pool branch turn the bill ids returned by the handle back into
            // full bill objects.
            initIdDycMap.put(info.getLong("id"), info);
        }

        // 判断是否是实时计算成本
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(billInfos, "cal_initbill", ActionEnum.UN_AUDIT.getValue(), false);
            // 插入数据到缓存池
            handle.insertIntoPool();
            // 未进入缓存池的单据需手动更新结存
            Map<Long, Set<Long>> noInPoolBillEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            // Only the bill ids in this key set are reversed below; bills that entered the pool
            // are not passed to the calculators in this branch.
            Set<Long> noInPoolBillIds = noInPoolBillEntryIdMap.keySet();

            // 更新 老结存
            List<DynamicObject> notInPoolUpdateBalDycs = new ArrayList<>(16);
            for (Long noInPoolBillId : noInPoolBillIds) {
                notInPoolUpdateBalDycs.add(initIdDycMap.get(noInPoolBillId));
            }
            InitBillOldBalanceCalculator initBillOldBalanceCalculator = new InitBillOldBalanceCalculator();
            initBillOldBalanceCalculator.updateUnAudit(notInPoolUpdateBalDycs.toArray(new DynamicObject[0]));

            // 反写余额表
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.setEntity("cal_initbill");
            // The balance table is reversed for the same not-in-pool bill ids whose old balance
            // was updated just above.
            balanceOpInvoker.invokeBalReverseOp(noInPoolBillIds, null);
        } else {

            // 资源锁
            CalMoveDlock allCalMoveDlock = new CalMoveDlock();
            // Locks for all bills are taken in one batch, and the collected locks are handed to
            // releaseLockAfterTxEnd before any balance or move work starts.
            Map<String, DLock> allKeyLockMap = allCalMoveDlock.addLockBatchByInitCalBill(allBillIds);
            allCalMoveDlock.releaseLockAfterTxEnd(new ArrayList<>(allKeyLockMap.values()));

            InitBillOldBalanceCalculator initBillOldBalanceCalculator = new InitBillOldBalanceCalculator();
            // 更新 老结存
            initBillOldBalanceCalculator.updateUnAudit(billInfos);
            // 反写余额表
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.setEntity("cal_initbill");
            balanceOpInvoker.invokeBalReverseOp(allBillIds, null);

            // All move calls for every cost account finish before the separate loop below starts
            // any FIFO calculation.
            for (Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()) {
                long costAccountId = entry.getKey();
                handleCalMoveAdd(entry, costAccountId);
            }

            // 按成本账簿逐一进行先进先出计算
            for (Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()) {
                long costAccountId = entry.getKey();
                handleFifo(entry, costAccountId);
            }
        }
    }

    /**
     * Runs the FIFO calculation for one cost account's bill ids, passing the entity name and "0".
     */
    private void handleFifo(Map.Entry<Long, Set<Long>> entry, long costAccountId) {
        // 先进先出
        new CalMoveInvoker().doCalInitBillFifo(entry.getValue().toArray(new Long[0]), "cal_initbill", "0", costAccountId);
    }

    /**
     * Runs the move calculation for one cost account's bill ids with the same entity name and "0"
     * arguments as handleFifo.
     */
    private void handleCalMoveAdd(Map.Entry<Long, Set<Long>> entry, long costAccountId) {
        new CalMoveInvoker().doCalInitBill(entry.getValue().toArray(new Long[0]), "cal_initbill", "0", costAccountId);
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // keyList is the list returned by e.getFieldKeys(), so fields added through either
        // reference go into the same load list.
        List<String> keyList = e.getFieldKeys();
        keyList.add("costaccount");
        keyList.add("costaccount.calpolicy");
        keyList.add("costaccount.calsystem");
        keyList.add("bizdate");
        keyList.add("billno");
        keyList.add("calorg");

        keyList.add("period");
        MainEntityType initCalEntityType = MetadataServiceHelper.getDataEntityType("cal_initbill");
        // 维度字段
        Set<String> dimFieldSet = CalBalanceModelHelper.getDimField();
        for (String dimField : dimFieldSet) {
            // A dimension field is added with the "entryentity." prefix only when its property
            // sits on an entry type; header-level dimension fields are not added in this loop.
            if (initCalEntityType.findProperty(dimField).getParent() instanceof EntryType) {
                keyList.add("entryentity." + dimField);
            }
        }

        // These entry quantities, amounts and year-to-date in and issue figures are the values the
        // balance reversal works on.
        keyList.add("entryentity.baseunit");
        keyList.add("entryentity.baseqty");
        keyList.add("entryentity.amount");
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
        keyList.add("entryentity.costdiff");

        keyList.add("costelement");
        keyList.add("costsubelement");

        // The sub_ fields and the cost element fields are added without a prefix, unlike the
        // entryentity fields above.
        keyList.add("sub_baseqty");
        keyList.add("sub_amount");
        keyList.add("sub_costdiff");
        keyList.add("sub_yearinqty");
        keyList.add("sub_yearincost");
        keyList.add("sub_yearincostdiff");
        keyList.add("sub_yearissueqty");
        keyList.add("sub_yearissuecost");
        keyList.add("sub_yearissuecostdiff");

        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("auditdate");
    }
}
