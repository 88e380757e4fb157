/*
 * Reverses the audit of cost adjustment bills within the platform's operation pipeline.
 * onPreparePropertys loads the header and entry fields that the validators and the transaction
 * step read. onAddValidators adds a separate validator and an inline one; the inline one blocks
 * bills that have vouchers, bills with downstream difference bills that have vouchers, bills with
 * a disallowed creation type, and bills whose cost account has not finished initialization.
 * beginOperationTransaction then sets every entry's status to "A" and undoes the balance effect in
 * one of two ways: through the in-time buffer pool when the entry-split parameter is on, or
 * otherwise under batch locks with moving-average, balance and FIFO recalculation. The
 * isNewBalance flag chooses between deleting balance rows in the old model and posting reversal
 * rows in the new model.
 */
package kd.fi.cal.opplugin.bill;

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
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.business.calculate.out.CalMoveInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.opplugin.validator.CostAdjustBillUnAuditValidator;

/**
 * 成本调整单反审核操作插件
 */
public class CostAdjustBillUnAuditOp extends AbstractOperationServicePlugIn {

    /**
     * Read once when the plugin instance is created; it drives both updateBal and the ignoreop
     * shortcut in beginOperationTransaction.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Every key must be listed here because later steps read it. The validator reads
     * costaccount.id and name, difftype, createtype, invbillnum and invbizentityobject, and the
     * transaction step writes entrystatus and groups bills by costaccount.id.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("srcsys");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("costaccount.name");
        e.getFieldKeys().add("auditdate");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("difftype");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("isvoucher");
        e.getFieldKeys().add("storageorgunit");
        e.getFieldKeys().add("entryentity.lot");
        e.getFieldKeys().add("entryentity.adjustamt");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("entryentity.project");
        e.getFieldKeys().add("entryentity.ownertype");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("currency");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("entryentity.invbizdate");
        e.getFieldKeys().add("entryentity.invauditdate");
        e.getFieldKeys().add("entryentity.invbillnum");
        e.getFieldKeys().add("entryentity.invbizentityobject");
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.queuetype");
        e.getFieldKeys().add("entryentity.ecalstatus");
        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("calstatus");
        e.getFieldKeys().add("entryentity.srcbillid");
    }


    /**
     * One pass over the bills collects their ids and entry ids. Then either an ignoreop shortcut,
     * the buffer-pool path or the locked recalculation path runs, and only one of the three is
     * taken.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        BalanceCalculator calculator = new BalanceCalculator();

        // Both difftype branches below add every entry id, so this list holds all entries of all
        // bills. Only the old-model balance deletion uses it.
        List<Object> entryIds = new ArrayList<>(16);
        // Only bills whose difftype equals ACT_COST go into actCostBillIds and costAccountMap.
        // Only those bills get moving-average and FIFO recalculation on the locked path.
        Set<Long> actCostBillIds = new HashSet<>(16);
        DynamicObject[] costAdjustBill = e.getDataEntities();

        // Groups actual-cost bill ids by cost account so that FIFO runs once per account. For
        // example, bills 11 and 12 on account 5 and bill 13 on account 6 give {5:[11,12], 6:[13]},
        // which means two FIFO calls.
        Map<Long, Set<Long>> costAccountMap = new HashMap<>(16);
        Set<Long> allBillIds = new HashSet<>(16);
        for (int i = 0; i < costAdjustBill.length; i++) {
            DynamicObject info = costAdjustBill[i];
            allBillIds.add(info.getLong("id"));
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryDyc : entrys) {
                // The status reset happens before any early return, so even the ignoreop path
                // leaves every entry at "A".
                entryDyc.set("entrystatus", "A");
            }
            String difftype = info.getString("difftype");


            if (!CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(difftype)) {
                for (DynamicObject entry : entrys) {
                    entryIds.add(entry.getPkValue());
                }
            } else {
                actCostBillIds.add(info.getLong("id"));
                for (DynamicObject entry : entrys) {
                    entryIds.add(entry.getPkValue());
                }
                long costAccountId = info.getLong("costaccount.id");
                Set<Long> idSet = costAccountMap.get(costAccountId);
                if (idSet != null) {
                    idSet.add(info.getLong("id"));
                } else {
                    idSet = new HashSet();
                    idSet.add(info.getLong("id"));
                    costAccountMap.put(costAccountId, idSet);
                }

            }
        }

        // With ignoreop, pooling, locking and recalculation are all skipped. In the new model the
        // reversal rows are still posted; in the old model balances are not touched at all.
        if (getOption().containsVariable("ignoreop")) {
            if (isNewBalance) {
                updateNewBal(allBillIds);
            }
            return;

        }

        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            // 单据入池，仅对未入池的单据及分录更新余额
            boolean isdeletebill = !getOption().containsVariable("isdeletebill") || !"false".equals(getOption().getVariableValue("isdeletebill"));
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill, "cal_costadjust_subentity", ActionEnum.UN_AUDIT.getValue(), isdeletebill);
            handle.insertIntoPool();
            Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            Set<Long> notInPoolBillIds = new HashSet<>(16);
            Set<Long> notInPoolEntryIds = new HashSet<>(16);
            // Bill ids and entry ids are flattened into two separate sets. The per-bill link is
            // lost, but updateBal never needs it: the old model works by entry id and the new
            // model by bill id. This path does no moving-average or FIFO recalculation.
            for (Map.Entry<Long, Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap.entrySet()) {
                notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
                notInPoolEntryIds.addAll(noInPoolBillIdEntryIdEnt.getValue());
            }
            updateBal(calculator, notInPoolBillIds, notInPoolEntryIds.toArray());
        } else {
            // 加锁
            CalMoveDlock allCalMoveDlock = new CalMoveDlock();
            // Locks are taken for every bill in the batch, not only the actual-cost ones. They are
            // released after the transaction ends rather than here, so they cover the
            // recalculation below until commit.
            Map<String, DLock> allKeyLockMap = allCalMoveDlock.addLockBatchByCostAdjust(allBillIds);
            allCalMoveDlock.releaseLockAfterTxEnd(new ArrayList<>(allKeyLockMap.values()));

            // Skipped when the batch has no actual-cost bill. A batch made only of standard-cost
            // bills just gets the balance update.
            if (!actCostBillIds.isEmpty()) {
                handleMoveAdd(actCostBillIds);
            }

            updateBal(calculator, allBillIds, entryIds.toArray());

            // Runs one FIFO call per cost account, each with only that account's bill ids.
            for (Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()) {
                long costAccountId = entry.getKey();
                handleFifo(entry, costAccountId);
            }
        }

    }

    /**
     * 按成本账簿处理成本调整单的先进先出计算
     *
     * @param entry         成本账簿id与成本调整单id集合
     * @param costAccountId 成本账簿id
     */
    private void handleFifo(Map.Entry<Long, Set<Long>> entry, long costAccountId) {
        // The account id passed separately must be the same as the map entry's key. At the only
        // call site, costAccountId is taken from entry.getKey().
        new CalMoveInvoker().doCalAdjBillFifo(entry.getValue().toArray(new Long[0]), "cal_costadjustbill", "0", costAccountId);
    }

    /**
     * 删除余额
     * @param calculator    余额计算器
     */
    private void updateBal(BalanceCalculator calculator, Set<Long> allBillIds, Object[] entryIds) {
        // In the old model, balance rows are deleted by entry id and allBillIds is ignored. In the
        // new model, reversal goes by bill id and entryIds is ignored. The not_update_bal option
        // skips the old-model deletions only and has no effect in the new model.
        if (!isNewBalance) {
            // 旧模型：删除成本余额表数据
            if (getOption().containsVariable("not_update_bal")) {
                return;
            }
            calculator.updateBalance4CostAdjustDel(entryIds);
            // 更新采购价差余额表
            PurPriceDiffCalculator purPriceDiffCalculator = new PurPriceDiffCalculator();
            purPriceDiffCalculator.updatePurPriceDiff4CostAdjustDel(entryIds);
            return;
        }

        // 新模型：新增冲销成本余额表数据
        updateNewBal(allBillIds);
    }

    /**
     * Posts balance reversal for the given bills against cal_costadjust_subentity, passing null as
     * the second argument. It is reached both from updateBal and from the ignoreop shortcut.
     */
    private void updateNewBal(Set<Long> allBillIds) {
        BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
        balanceOpInvoker.setEntity("cal_costadjust_subentity");
        balanceOpInvoker.invokeBalReverseOp(allBillIds, null);
    }


    /**
     * The platform runs the added validators before the transaction, so any error added here keeps
     * that bill out of beginOperationTransaction.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CostAdjustBillUnAuditValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The per-bill type checks run first. The voucher checks and the cost-account
                // initialization check then run across the whole batch.
                ExtendedDataEntity[] billInfos = this.getDataEntities();

                Set<Long> billIdSets = new HashSet<>(16);
                Map<Long, ExtendedDataEntity> billDataMap = new HashMap<>(16);
                Map<Long, String> costAccountNameMap = new HashMap<>(16);

                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();

                    Long costAccountId = bill.getLong("costaccount.id");
                    String costAccountName = bill.getString("costaccount.name");
                    // Keyed by account id, so bills that share an account produce one entry. Each
                    // uninitialized account is therefore named once in the final message.
                    costAccountNameMap.put(costAccountId, costAccountName);

                    billIdSets.add(bill.getLong("id"));
                    billDataMap.put(bill.getLong("id"), billInfo);
                    //差异分配或反核销时不做以下校验
                    if (getOption().containsVariable("diffAlloc") || getOption().containsVariable("unwriteoff")) {
                        continue;
                    }
                    String diffType = bill.getString("difftype");
                    // For bills that are not actual-cost, only the first entry's invbillnum is
                    // checked. A non-empty value rejects the bill.
                    if (!CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(diffType)) {
                        DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                        if (entry != null && entry.size() > 0) {
                            String invbillnum = entry.get(0).getString("invbillnum");
                            if (StringUtils.isNotEmpty(invbillnum)) {
                                addErrorMessage(billInfo, ResManager.loadKDString("非手工新增的标准成本差异单不允许反审核。", "CostAdjustBillUnAuditOp_2", "fi-cal-opplugin"));
                            }
                        }
                    }else{
                        //仅允许指定创建类型的成本调整单反审核
                        String createType = bill.getString("createtype");
                        // The map is rebuilt for each bill. Its keys are the four allowed create
                        // types and its values fill the message, joined by "、". HashMap iteration
                        // order is unspecified, so the order of the listed names may vary.
                        Map<String, String> allowCrateTypeDescMap = new HashMap<>(16);
                        allowCrateTypeDescMap.put(CostAdjustBilCreateTypeEnum.HAND.getValue(), CostAdjustBilCreateTypeEnum.HAND.getDesc());
                        allowCrateTypeDescMap.put(CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue(), CostAdjustBilCreateTypeEnum.END_BAL_BILL.getDesc());
                        allowCrateTypeDescMap.put(CostAdjustBilCreateTypeEnum.HAND_IMPORT.getValue(), CostAdjustBilCreateTypeEnum.HAND_IMPORT.getDesc());
                        //产出尾差的成本调整单，支持反审核
                        allowCrateTypeDescMap.put(CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getValue(), CostAdjustBilCreateTypeEnum.CAL_OUT_TAILING.getDesc());
                        if (!allowCrateTypeDescMap.containsKey(createType)) {
                            String msgStr = ResManager.loadKDString("只有创建类型为“%1$s”的成本调整单，才允许反审核。","CostAdjustBillUnAuditOp_5", "fi-cal-opplugin");
                            msgStr = String.format(msgStr, String.join("、", allowCrateTypeDescMap.values()));
                            addErrorMessage(billInfo, msgStr);
                        }else {
                            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entryentity");
                            if (entry != null && entry.size() > 0) {
                                // Only the first entry's invbizentityobject is inspected, on the
                                // assumption that all entries share one business source.
                                String invbizentityobject = entry.get(0).getString("invbizentityobject");
                                //成本调整单的业务来源为【成本更新申请单】时，不允许反审核
                                if ("cal_costupdateapplybill".equals(invbizentityobject)) {
                                    addErrorMessage(billInfo,
                                            ResManager.loadKDString("成本更新申请单生成的成本调整单不允许反审核。", "CostAdjustBillUnAuditOp_4", "fi-cal-opplugin"));
                                }
                            }
                        }
                    }
                }

                // This condition holds whenever at least one bill is being validated, since every
                // bill id is added above.
                if (billIdSets != null && billIdSets.size() > 0) {
                    // 校验成本调整单是否已生成凭证
                    Map ignoreVoucherMap = new HashMap<>(16);
                    if (getOption().containsVariable("ignorevouchermap")) {
                        String ignoreVoucherMapStr = getOption().getVariableValue("ignorevouchermap");
                        if (ignoreVoucherMapStr != null) {
                            ignoreVoucherMap = SerializationUtils.fromJsonString(ignoreVoucherMapStr, Map.class);
                        }
                    }

                    QFilter filter = new QFilter("sourcebillid", "in", billIdSets);
                    // Each tracker row whose source bill is in the batch adds the voucher error to
                    // that bill, unless the bill is ignored through the map.
                    DynamicObjectCollection daptrackers = QueryServiceHelper.query("ai_daptracker", "sourcebillid", new QFilter[]{filter});
                    if (daptrackers != null && daptrackers.size() > 0) {
                        for (DynamicObject info : daptrackers) {
                            Long id = info.getLong("sourcebillid");
                            if (ignoreVoucherMap.containsKey(id.toString())) {
                                continue;
                            }
                            ExtendedDataEntity billData = billDataMap.get(id);
                            if (billData != null) {
                                addErrorMessage(billData, ResManager.loadKDString("成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证。", "CostAdjustBillUnAuditOp_1", "fi-cal-opplugin"));
                            }
                        }
                    }

                    // Finds cost adjustment rows with vouchers whose entry srcbillid points at a
                    // bill in this batch. The source bill gets the error. The try-with-resources
                    // block closes the DataSet.
                    QFilter costAdjustF = new QFilter("isvoucher", "=", '1');
                    costAdjustF.and("entryentity.srcbillid", "in", billIdSets);
                    try (DataSet oldDiffBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_costadjust_subentity", "id,entryentity.srcbillid", costAdjustF.toArray(), null)) {
                        for (Row row : oldDiffBillDataSet) {
                            Long srcbillid = row.getLong("entryentity.srcbillid");
                            ExtendedDataEntity billData = billDataMap.get(srcbillid);
                            if (billData != null) {
                                addErrorMessage(billData, ResManager.loadKDString("存在下游的差异单已生成凭证，不允许反审核，请先删除下游的差异单的凭证。",
                                        "CostAdjustBillUnAuditOp_6", "fi-cal-opplugin"));
                            }
                        }
                    }
                }

                //过滤掉已启用的成本账簿
                QFilter costAccountFilter = new QFilter("entry.costaccount", "in", costAccountNameMap.keySet());
                // Accounts that are enabled in the system control entity are removed from the name
                // map. Any account left fails the whole batch with a thrown exception instead of
                // per-bill errors. For example, bills on accounts 5 and 6 where only 5 is enabled
                // produce a message naming only account 6.
                costAccountFilter.and("entry.isenabled", "=", true);
                DynamicObjectCollection costAccounts = QueryServiceHelper.query("cal_sysctrlentity", "entry.costaccount",
                        costAccountFilter.toArray());
                //剩余的为未结束初始化的成本账簿
                for (DynamicObject costAccount : costAccounts) {
                    costAccountNameMap.remove(costAccount.getLong("entry.costaccount"));
                }
                if (!costAccountNameMap.isEmpty()) {
                    String errorMsg = String.format(ResManager.loadKDString("成本账簿“%1$s”未结束初始化，不允许反审核。", "CostAdjustBillUnAuditOp_3", "fi-cal-opplugin"),
                            String.join("】,【", costAccountNameMap.values()));
                    throw new KDBizException(errorMsg);
                }
            }
        });

    }

    /**
     * The empty body does not call super, so nothing runs at this stage.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }


    /**
     * Also empty, with no call to the base implementation.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /**
     * Empty as well; all checks happen in the validators added above.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    /**
     * 处理成本调整单的移动平均计算
     *
     * @param billIds 成本调整单id
     */
    private void handleMoveAdd(Set<Long> billIds) {
        // Runs moving-average recalculation for the actual-cost bills. It is called only on the
        // locked path, only when the set is non-empty, and before the balance update and FIFO
        // calls.
        new CalMoveInvoker().doCalAdjBill(billIds.toArray(new Long[0]), "cal_costadjustbill", "0");
    }
}
