/*
 * Disables material accounting dimensions by supplying dimension-specific hooks to
 * AccountTypeDisableOP. The hooks name the entity, load each entry's caldimension and read the
 * dimension id from a calculation range. After the cost-record write-back, they re-sort the
 * affected cost account, choosing the sort path by whether the new account group model is active.
 */
package kd.fi.cal.opplugin.base;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

public class MaterialDimensionDisableOP extends AccountTypeDisableOP {

    @Override
    public String getMainEntityName() {
        return  "cal_bd_materialdimension";
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests the caldimension reference of entry rows along with the inherited field keys,
        // so the dimension can be read from the loaded data.
        e.getFieldKeys().add("entry.caldimension");
    }

    /**
     * A range with no dimension yields 0L; otherwise it yields the dimension id. Both branches are
     * long, so the result is boxed as a Long.
     */
    @Override
    protected Object getMainValueByCalrange(DynamicObject calRange) {
        //物料核算维度
        return  calRange.getDynamicObject("caldimension") == null? 0L:
                calRange.getDynamicObject("caldimension").getLong("id");
    }

    @Override
    protected void writeBackBill(long costAccountId, long calRangeId, Set<Long> materialSet, Object mainValue) {

        WriteBackCostRecordAccTypeHelper.writeBack4CaldimensionChanged(costAccountId, calRangeId,
                materialSet, (Long)mainValue);

        // Under the new group model, a sort is requested for just this one cost account.
        // Otherwise, every sort result of that account is rebuilt and tagged with a localized
        // disable memo.
        if(AcctGroupModelHelper.isNewGroupModel()){
            AutoSortServic autoSortServic = new AutoSortServic();
            // Try-with-resources closes the trace span as soon as the sort call returns.
            try (TraceSpan trace = Tracer.create("sortByAcctIds", "sortByAcctIds")) {
                autoSortServic.sortByAsyncByAccountId(Collections.singleton(costAccountId));
            }
        }else{
            String memo = ResManager.loadKDString("物料核算维度禁用", "MaterialDimensionDisableOP_1", "fi-cal-opplugin", new Object[]{});
            AutoSortHelperNew autoSortHelper = new AutoSortHelperNew();
            autoSortHelper.rebuildAllSortResultByCostAccounts(Collections.singleton(costAccountId), memo);

        }
    }
}
