/*
 * Rebuilds the standard cost difference balances (`cal_purpricediff` and
 * `cal_purpricediff_detail`) for one cost account, from a chosen period onward. A validator first
 * rejects the request if its period is empty or is no longer the account's current period. In the
 * operation transaction, `init` copies the first entity's filter fields into instance fields. A
 * reentrant distributed lock is then taken for that account, and the matching balance headers and
 * their detail rows are deleted. Cost adjustment bill entries are then replayed one period at a
 * time, in ascending order, through `PurPriceDiffCalculator`. `getBalFilter` and
 * `getCostAdjustFilter` apply the same material, owner, storage org and warehouse conditions, but
 * against each entity's own field paths.
 */
package kd.fi.cal.opplugin.balance;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.common.helper.CalDLockHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * @Description 标准成本差异余额表重算
 */
public class StdCostDiffRecalOp extends AbstractOperationServicePlugIn {

    /**
     * Used as the algo key for both dataset queries in `beginOperationTransaction`.
     */
    private static final String ALGOKEY = StdCostDiffRecalOp.class.getName();
    /**
     * Holds periodyear * 100 + periodnumber, so periods compare in order across years; for
     * example, year Y with period 5 becomes Y*100+5.
     */
    private int filter_periodNumber;
    /**
     * These fields are filled only by `init`, and both filter builders read them, so `init` must
     * run before either builder is called.
     */
    private DynamicObject costAccount;
    private DynamicObject filter_period;
    private DynamicObjectCollection filter_materialFrom;
    private DynamicObject filter_materialTo;
    private DynamicObjectCollection filter_owner;
    private DynamicObjectCollection filter_storageOrg;
    private DynamicObjectCollection filter_warehouse;

    /**
     * The cost account id is appended to this prefix, so recalculations of different accounts lock
     * separately.
     */
    private static final String DLOCK_KEY = "stdcostdiffrecal";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // 校验申请期间和当前期间是否一致
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // Only the first data entity is checked and used.
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                DynamicObject info = billInfos[0].getDataEntity();
                DynamicObject costAccount = info.getDynamicObject("costaccount");
                DynamicObject period = info.getDynamicObject("period");
                if(period == null) {
                    addErrorMessage(billInfos[0], ResManager.loadKDString("期间不能为空", "BalanceReCalOp_1", "fi-cal-opplugin",new Object[0]));
                    return;
                }
                // Rejects the request when the account's current period differs from the one on
                // the request.
                DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccount.getLong("id"));
                if(period.getLong("id")!=curPeriod.getLong("id")){
                    addErrorMessage(billInfos[0],ResManager.loadKDString("成本账簿当前期间已有变动，请重新选择成本账簿刷新期间。","BalanceReCalOp_0", "fi-cal-opplugin",new Object[0]));
                }
            }
        });

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // This must run first, because the lock key below needs `costAccount`.
        init(e.getDataEntities()[0]);
        String key = DLOCK_KEY + costAccount.getLong("id");
        DLock lock = DLock.createReentrant(key, "fi-cal-stdcostdiffrecal-dlock");
        // The lock is released after the transaction ends, not when the try block exits, so it
        // stays held until the deletes and recalculation are committed or rolled back.
        CalDLockHelper.releaseLockAfterTxEnd(Collections.singletonList(lock));
        try(TraceSpan span = Tracer.create("StdCostDiffRecalOp-begin","StdCostDiffRecalOp-begin");
            AlgoContext context = Algo.newContext()) {
            // `tryLock` does not wait; a second recalculation of the same account fails at once
            // with the message below.
            boolean isLockSuccess=lock.tryLock();
            if(!isLockSuccess){
                String msg=String.format(ResManager.loadKDString("“%1$s”正在标准成本差异余额重算，请稍后再试。", "BalanceReCalOp_2", "fi-cal-opplugin",new Object[0]),costAccount.getString("name"));
                throw new KDBizException(msg);
            }
            Set<Long> balSet = new HashSet<>(16);
            // Passing false filters on the `period` column, not `endperiod`.
            DataSet balDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_purpricediff", "id", getBalFilter(false).toArray(),null);
            for(Row row : balDataSet){
                balSet.add(row.getLong("id"));
            }
            // Headers and details are deleted with the same id set; details are matched through
            // their `balid` column.
            DeleteServiceHelper.delete("cal_purpricediff", new QFilter("id", "in", balSet).toArray());
            DeleteServiceHelper.delete("cal_purpricediff_detail", new QFilter("balid", "in", balSet).toArray());
            // Fetches each matching adjustment entry id together with its bill's period.
            DataSet costAdjustDataSet = QueryServiceHelper.queryDataSet(ALGOKEY, "cal_costadjustbill", "entryentity.id,period", getCostAdjustFilter().toArray(),null);
            // 调整单按期间先后依次计算
            DataSet copyCostAdjustDataSet = costAdjustDataSet.copy().groupBy(new String[]{"period"}).finish().orderBy(new String[]{"period asc"});
            Set<Long> entryIdSet = new HashSet<>();
            for (Row row : copyCostAdjustDataSet) {
                long periodid = row.getLong("period");
                // Each period filters a fresh copy of the full adjustment dataset, keeping only
                // that period's entries.
                DataSet adjustDataSet = costAdjustDataSet.copy().filter(("period = " + periodid));
                for (Row adjustRow : adjustDataSet) {
                    entryIdSet.add(adjustRow.getLong("entryentity.id"));
                }
                // The id set is cleared after each call, so each calculator call receives only one
                // period's entries.
                if (!entryIdSet.isEmpty()) {
                    new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjust(entryIdSet.toArray());
                    entryIdSet.clear();
                }
            }
        }
    }

    private void init(DynamicObject info) {
        costAccount = (DynamicObject)info.get("costaccount");
        filter_period = (DynamicObject) info.get("period");
        // `filter_period` is not null here, because the validator rejects an empty period.
        filter_periodNumber = filter_period.getInt("periodyear") * 100 + filter_period.getInt("periodnumber");

        // The "from" material is a multi-select collection, while the "to" material is a single
        // object.
        filter_materialFrom = (DynamicObjectCollection) info.get("materialfrom");
        filter_materialTo = (DynamicObject) info.get("materialto");
        filter_owner = info.getDynamicObjectCollection("owner");
        filter_storageOrg = info.getDynamicObjectCollection("storageorgunit");
        filter_warehouse = info.getDynamicObjectCollection("warehouse");
    }

    private QFilter getCostAdjustFilter() {
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        // Unlike `getBalFilter`, this compares the period by its primary key, not by the
        // year*100+number value.
        q.and("period", ">=", filter_period.getPkValue());
        // Restricts the adjustments to bills with status C and a difftype other than B.
        q.and("billstatus", "=", "C");
        q.and("difftype", "<>", "B");
        //物料范围
        if(filter_materialFrom != null && !filter_materialFrom.isEmpty()) {
            // With two or more "from" materials the filter becomes an exact id list; with exactly
            // one it becomes a lower bound on material number. That bound combines with the "to"
            // material below to form a range, so from M1 to M5 matches numbers M1 through M5.
            if(filter_materialFrom.size()>1) {
                Set<Long> materialSet = new HashSet<>();
                for(DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and("entryentity.material.id", "in", materialSet);
            }else if(filter_materialFrom.size()==1) {
                q.and("entryentity.material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }
        if(filter_materialTo != null) {
            q.and("entryentity.material.number", "<=", filter_materialTo.getString("number"));
        }
        // Owner, storage org and warehouse each become an "in" list of the selected base data
        // keys. A null or empty selection adds no condition.
        if(filter_owner != null && !filter_owner.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("entryentity.owner", "in", set);
        }
        if(filter_storageOrg != null && !filter_storageOrg.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("entryentity.storageorgunit", "in", set);
        }
        if(filter_warehouse != null && !filter_warehouse.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("entryentity.warehouse", "in", set);
        }
        return q;
    }

    /**
     * True filters on the `endperiod` column; the only caller here passes false.
     */
    private QFilter getBalFilter(boolean filterEndPeriod) {
        QFilter q = new QFilter("costaccount", "=", costAccount.getPkValue());
        if(filterEndPeriod){
            q.and("endperiod", ">=", filter_periodNumber);
        } else {
            q.and("period", ">=", filter_periodNumber);
        }
        //物料范围
        if(filter_materialFrom != null && !filter_materialFrom.isEmpty()) {
            if(filter_materialFrom.size()>1) {
                Set<Long> materialSet = new HashSet<>();
                for(DynamicObject materialFrom : filter_materialFrom) {
                    materialSet.add(materialFrom.getDynamicObject("fbasedataid").getLong("id"));
                }
                q.and("material.id", "in", materialSet);
            }else if(filter_materialFrom.size()==1) {
                q.and("material.number", ">=", filter_materialFrom.get(0).getDynamicObject("fbasedataid").getString("number"));
            }
        }
        if(filter_materialTo != null) {
            q.and("material.number", "<=", filter_materialTo.getString("number"));
        }
        if(filter_owner != null && !filter_owner.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_owner) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("owner", "in", set);
        }
        if(filter_storageOrg != null && !filter_storageOrg.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_storageOrg) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("storageorgunit", "in", set);
        }
        if(filter_warehouse != null && !filter_warehouse.isEmpty()) {
            Set<Object> set = new HashSet<>();
            for(DynamicObject info : filter_warehouse) {
                set.add(info.getDynamicObject("fbasedataid").getPkValue());
            }
            q.and("warehouse", "in", set);
        }
        return q;
    }

}
