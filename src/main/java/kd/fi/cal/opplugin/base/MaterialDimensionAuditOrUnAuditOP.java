/*
 * Audit and unaudit plugin for material accounting dimensions, built on
 * AccountTypeAuditOrUnAuditOP by overriding its hooks. The compared main value is the caldimension
 * id, read from an entry or from the calc range. writeBackBill updates cost records for the
 * changed dimension and then re-sorts the cost account. Under the new group model the re-sort runs
 * asynchronously; otherwise its sort results are rebuilt in full.
 */
package kd.fi.cal.opplugin.base;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.opplugin.validator.MatAccountAndDimValidator;

/**
 * 物料核算维度审核、反审核操作
 *
 */
public class MaterialDimensionAuditOrUnAuditOP extends AccountTypeAuditOrUnAuditOP {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new MatAccountAndDimValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("calrange");
        e.getFieldKeys().add("entry.caldimension");
        e.getFieldKeys().add("entry.material");
        e.getFieldKeys().add("entry.materialgroup");

    }

    @Override
    protected Object getMainValueByEntry(DynamicObject entry) {
        return entry.getDynamicObject("caldimension").getLong("id");
    }

    @Override
    protected Object getMainValueByCalrange(DynamicObject calRange) {
        // A range without caldimension yields 0L, so both getters return a Long, which
        // writeBackBill casts without checking.
        return calRange.getDynamicObject("caldimension") == null ? 0L : calRange.getDynamicObject("caldimension").getLong("id");
    }

    @Override
    protected void writeBackBill(long costAccountId, long calRangeId, Set<Long> materialSet, Object mainValue) {
        WriteBackCostRecordAccTypeHelper.writeBack4CaldimensionChanged(costAccountId, calRangeId, materialSet, (Long) mainValue);

        // In either branch only the one cost account passed in is re-sorted.
        if (AcctGroupModelHelper.isNewGroupModel()) {
            // 新分组模型下，按账簿异步重新分类
            AutoSortServic sortService = new AutoSortServic();
            try (TraceSpan span = Tracer.create("sortByAcctIds", "sortByAcctIds")) {
                sortService.sortByAsyncByAccountId(Collections.singleton(costAccountId));
            }
        } else {
            String desc = ResManager.loadKDString("物料核算维度修改", "MaterialDimensionAuditOrUnAuditOP_1",
                    "fi-cal-opplugin", new Object[0]);
            AutoSortHelperNew autoSortHelperNew = new AutoSortHelperNew();
            autoSortHelperNew.rebuildAllSortResultByCostAccounts(Collections.singleton(costAccountId), desc);
        }
    }

}
