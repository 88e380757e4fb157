/*
 * Runs after the cost-accounting-range disable operation: it collects the cal orgs and cost
 * account ids of all ranges and sets the stop-sync setting for those orgs to true. It then writes
 * each range back by range id, re-sorts account groups once for the whole set of cost accounts,
 * and always resets the setting to false. Unlike the audit plugin, the base class's step runs
 * first and the reset uses the current transaction even on failure.
 */
package kd.fi.cal.opplugin.base;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PreparePropertysHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;

public class CalRangeDisableOP extends CalBaseAuditOrUnAuditOP {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The base class prepares its properties first, then the cal_bd_calrange properties are
		// added.
		super.onPreparePropertys(e);
		PreparePropertysHelper.setPreparePropertys(e, "cal_bd_calrange");
	}


	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// The base end-of-transaction step runs before the lock and write-back, so an exception
		// there skips all of this work.
		super.endOperationTransaction(e);
		DynamicObject[] infos = e.getDataEntities();
		// Sets remove duplicates, so several ranges under one org or cost account lock and sort it
		// only once.
		Set<Long> calOrgIdSet = new HashSet<>(1);
		Set<Long> costaccountIds= new HashSet<Long>(4);
		for (DynamicObject info : infos) {
			calOrgIdSet.add(info.getDynamicObject("costaccount").getDynamicObject("calorg").getLong("id"));
			costaccountIds.add(info.getLong("costaccount.id"));
		}
		try{
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(1), true, TimeServiceHelper.now());
            for (DynamicObject info : infos) {
                WriteBackCostRecordAccTypeHelper.writeBack4CalRangeId(info);
            }
            // A single sort or rebuild covers every collected cost account rather than one call
            // per range.
            if(AcctGroupModelHelper.isNewGroupModel()){
                AutoSortServic sortService = new AutoSortServic();
                try (TraceSpan span = Tracer.create("sortByAcctIds", "sortByAcctIds")) {
                    sortService.sortByAsyncByAccountId(costaccountIds);
                }
            }else{
                String desc = ResManager.loadKDString("核算范围禁用", "CalRangeDisableOP_0",  "fi-cal-opplugin");
                new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(costaccountIds,desc);
            }
		}finally {
            // The reset runs in the same transaction context whether the block succeeded or threw.
            new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(1), false, TimeServiceHelper.now());
        }
	}

}
