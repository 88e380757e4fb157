/*
 * Adds missing per-cost-element detail rows to a balance table, choosing the path from the entity
 * type name of the first selected record. For cal_balance, it loads the subentity rows of that
 * record's cost account, and each balance that lacks some cost sub-element gets new
 * cal_balance_detail rows carrying the balance's quantities. For cal_purpricediff, it scans every
 * cal_purpricediff_detail row with a nonzero balid, sorted by balid, and adds a row for each
 * sub-element a balance lacks. Both paths collect the new rows in chunks of at most BATCH_SIZE.
 * batchSave writes each chunk on a pool thread in its own transaction, waits for all of them, and
 * then reports the first failure. All of this runs while holding a reentrant distributed lock.
 */
package kd.fi.cal.opplugin.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.common.helper.CalDLockHelper;
import kd.fi.cal.common.helper.CostElementHelper;

/**
 * 核算余额、暂估差异余额表，已有余额明细中如果缺少某核算要素，就用余额信息补全到余额明细表中
 * 此op只能补全余额表中存在但是子表无此要素的数据
 * */
public class BalanceDetailRepairOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BalanceDetailRepairOp.class);
    /**
     * Maximum number of new detail rows per chunk, and therefore per thread and per transaction.
     */
    public static final int BATCH_SIZE = 10000;
    /**
     * Any other code that locks this same key is kept from running while the repair runs.
     */
    private static final String DLOCK_KEY = "fi-cal-billsynclock";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("costaccount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] balance =  e.getDataEntities();
        if (balance == null || balance.length == 0) return;

        // Only the first record is read; the cost account and entity type of any other selected
        // records are ignored.
        DynamicObject info = balance[0];
        DynamicObject costAccount = info.getDynamicObject("costaccount");
        Long costAccountId = costAccount.getLong("id");
        String balancetype = info.getDataEntityType().getName();

        DLock dlock = DLock.createReentrant(DLOCK_KEY, ResManager.loadKDString("存货核算单据同步分布式锁", "StopSyncSettingModifyHelper_10", "fi-cal-common"));
        // The lock is registered with CalDLockHelper before it is taken, and nothing in this
        // method unlocks it, so its release depends on that helper; the try block closes only the
        // trace span.
        CalDLockHelper.releaseLockAfterTxEnd(Collections.singletonList(dlock));
        try(TraceSpan span = Tracer.create("BalanceDetailRepairOp-bal", "BalanceDetailRepairOp-bal")) {
            dlock.lock();
            //期初余额
            if ("cal_balance".equals(balancetype)){
                this.repairCalBalanceDetail(costAccountId);
            } else if ("cal_purpricediff".equals(balancetype)){
            //暂估差异余额
                this.repairDiffBalanceDetail();
            }
        }
    }

    private void repairDiffBalanceDetail() {
        // Each element is a pair of sub-element id at index 0 and element id at index 1, which is
        // how the new rows are filled.
        List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
        List<List<DynamicObject>> list = new ArrayList<>(10);
        List<DynamicObject> subList = null;
        // Excluding balid 0 also keeps 0 free to act as the "no balance seen yet" value of
        // preBalid in the loop.
        QFilter filter = new QFilter("balid","!=",0);
        // Sorting by balid places all detail rows of one balance next to each other, which the
        // change-detection loop below depends on.
        try (DataSet detailDS = QueryServiceHelper.queryDataSet(this.getClass().getName(),"cal_purpricediff_detail","balid,costsubelement",filter.toArray(),"balid")) {
            Long preBalid = 0L;
            Set<Long> exitSubElements = new HashSet<>(16);
            for (Row row : detailDS) {
                Long balid = row.getLong("balid");
                Long costsubelement = row.getLong("costsubelement");
                // Example for balids 5, 5, 7: the first row finds preBalid 0 and adopts 5, the
                // second matches 5, and the third differs, so balance 5 is flushed and the set
                // restarts with the sub-element of 7.
                if (preBalid.compareTo(balid) == 0 || preBalid == 0L) {
                    preBalid = balid;
                    exitSubElements.add(costsubelement);
                    continue;
                }
                // Sub-elements are flushed when balid changes, and for the last balance after the loop.
                subList = addMissingDiffDetails(preBalid, exitSubElements, elements, list, subList);
                exitSubElements.clear();
                preBalid = balid;
                exitSubElements.add(costsubelement);
            }
            // Flushes the last balance; this is skipped when no detail row was read.
            if (preBalid != 0L) {
                addMissingDiffDetails(preBalid, exitSubElements, elements, list, subList);
            }
            // Balances that have no detail rows at all never appear in the scan, so they get
            // nothing.
            this.batchSave(list);
        }
    }

    /**
     * Creates a row for each element whose sub-element id is not in exitSubElements, but only when
     * the set is smaller than the element list. It returns the current chunk so the caller can
     * pass it back on the next call; a new chunk starts when none exists or the current one is
     * full, so with a BATCH_SIZE of 10000 the 10001st row opens a second chunk.
     */
    private List<DynamicObject> addMissingDiffDetails(Long balid, Set<Long> exitSubElements, List<Long[]> elements,
            List<List<DynamicObject>> list, List<DynamicObject> subList) {
        if (exitSubElements.size() < elements.size()){
            for (Long[] element : elements) {
                if (exitSubElements.contains(element[0])){
                    continue;
                }
                DynamicObject detail = BusinessDataServiceHelper.newDynamicObject("cal_purpricediff_detail");
                detail.set("balid",balid);
                detail.set("costelement",element[1]);
                detail.set("costsubelement",element[0]);
                if (subList == null || subList.size() >= BATCH_SIZE) {
                    subList = new ArrayList<>(BATCH_SIZE);
                    list.add(subList);
                }
                subList.add(detail);
            }
        }
        return subList;
    }

    private void repairCalBalanceDetail(Long costAccountId) {
        QFilter filter = new QFilter("costaccount", "=", costAccountId);
        DynamicObject[] calBalances = BusinessDataServiceHelper.load("cal_balance_subentity", "id,periodbeginqty,periodinqty,periodissueqty,periodendqty,entryentity.costsubelement", filter.toArray());
        List<Long[]> elements = CostElementHelper.getAllCostEle4InitBill();
        int size = elements.size();
        List<List<DynamicObject>> list = new ArrayList<>(10);
        List<DynamicObject> subList = null;
        for (DynamicObject calBalance : calBalances) {
            DynamicObjectCollection entryentity = calBalance.getDynamicObjectCollection("entryentity");
            // A balance whose entry count equals the element count is treated as complete and
            // skipped without comparing ids.
            if (entryentity.size() == size){
                continue;
            }
            Long balId = calBalance.getLong("id");
            // Each added row copies the balance's four quantity totals rather than starting at
            // zero.
            BigDecimal periodbeginqty = calBalance.getBigDecimal("periodbeginqty");
            BigDecimal periodinqty = calBalance.getBigDecimal("periodinqty");
            BigDecimal periodissueqty = calBalance.getBigDecimal("periodissueqty");
            BigDecimal periodendqty = calBalance.getBigDecimal("periodendqty");
            Set<Long> exitSubElements = new HashSet<>(16);
            for (DynamicObject detailRow : entryentity) {
                exitSubElements.add(detailRow.getLong("costsubelement_id"));
            }

            DynamicObject detail;
            for (Long[] element : elements) {
                if (exitSubElements.contains(element[0])){
                    continue;
                }
                detail = BusinessDataServiceHelper.newDynamicObject("cal_balance_detail");
                detail.set("balid",balId);
                detail.set("costelement",element[1]);
                detail.set("costsubelement",element[0]);
                detail.set("periodbeginqty",periodbeginqty);
                detail.set("periodinqty",periodinqty);
                detail.set("periodissueqty",periodissueqty);
                detail.set("periodendqty",periodendqty);
                if (subList == null || subList.size() >= BATCH_SIZE) {
                    subList = new ArrayList<>(BATCH_SIZE);
                    list.add(subList);
                }
                subList.add(detail);
            }
        }
        this.batchSave(list);
    }

    /**
     * Chunks run concurrently and each commits on its own, so a failure leaves the chunks that
     * succeeded saved.
     */
    private void batchSave(List<List<DynamicObject>> list) {
        if (list.isEmpty()) {
            return;
        }
        // The latch counts one per chunk, and countDown sits in finally, so await returns even
        // when a save throws.
        CountDownLatch latch = new CountDownLatch(list.size());
        // The list is synchronized because pool threads add to it concurrently.
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>(1));
        for (List<DynamicObject> sub : list) {
            ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
                @Override
                public void run() {
                    // With requiresNew, a failed chunk does not roll back the other chunks. The
                    // failure is logged, and the operation fails once every chunk has finished.
                    try (TXHandle handle = TX.requiresNew()) {
                        SaveServiceHelper.save(sub.toArray(new DynamicObject[sub.size()]));
                    } catch (Throwable e) {
                        logger.error("插入核算余额明细失败：",e);
                        errors.add(e);
                    } finally {
                        latch.countDown();
                    }
                }
            });
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            logger.error("BalanceDetailRepairOp batchSave",e);
            throw new KDBizException(e.getMessage());
        }
        // Only the first error's message is shown to the user; all errors are logged.
        if (!errors.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("插入核算余额明细失败：", "BalanceDetailRepairOp_0", "fi-cal-opplugin") + errors.get(0).getMessage());
        }
    }

}
