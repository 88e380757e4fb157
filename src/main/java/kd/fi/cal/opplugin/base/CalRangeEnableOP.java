/*
 * Runs the cost-accounting-range enable operation. It registers the duplicate-range validator and
 * a check that each range's divide basis matches its cost account's. After the transaction, it
 * sets the stop-sync setting for all affected cal orgs to true, writes each range back by its
 * basis field, and re-sorts account groups once for all cost accounts. A finally block resets the
 * setting to false, and the base class's step runs last, only when no exception was thrown.
 */
package kd.fi.cal.opplugin.base;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;
import kd.fi.cal.common.helper.PreparePropertysHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;
import kd.fi.cal.opplugin.validator.CalRangeDuplicateValidator;

/**
 * 核算范围启用操作插件
 */
public class CalRangeEnableOP extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		PreparePropertysHelper.setPreparePropertys(e, "cal_bd_calrange");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The duplicate validator is registered before the divide-basis check.
		e.addValidator(new CalRangeDuplicateValidator());
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject info = dataEntity.getDataEntity();
					DynamicObject divideBasis = info.getDynamicObject("dividebasis");
					DynamicObject costAccount = info.getDynamicObject("costaccount");
					// Compares the long ids of the range's and cost account's divide bases. Each
					// mismatch adds one error for that entity.
					if (divideBasis.getLong("id") != (costAccount.getLong("dividebasis.id"))) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("核算范围的划分依据与成本账簿的划分依据不一致。","CalRangeEnableOP_0",  "fi-cal-opplugin"));
					}
				}
			}
		});
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		DynamicObject[] infos = e.getDataEntities();
		Set<Long> calOrgIdSet = new HashSet<>(1);
		Set<Long> costaccountIds= new HashSet<Long>(4);
		// Collects ids into sets, so a cost account shared by several ranges is sorted only once.
		for (DynamicObject info : infos) {
			calOrgIdSet.add(info.getDynamicObject("costaccount").getDynamicObject("calorg").getLong("id"));
			costaccountIds.add(info.getLong("costaccount.id"));
		}
		StopSyncSettingModifyHelper stopSyncModifyHelper;
		try {
			stopSyncModifyHelper = new StopSyncSettingModifyHelper();
			stopSyncModifyHelper.modifySetting(calOrgIdSet, null, null, null, new HashSet<>(1), true, TimeServiceHelper.now());
            for (DynamicObject info : infos) {
				// 核算范围按照分摊依据字段回写数据级核算范围字段
				WriteBackCostRecordAccTypeHelper.writeBackByCalRangeBasisField(info);
            }
            // The group model decides between one async sort over all cost accounts and a rebuild
            // with the enable description.
            if(AcctGroupModelHelper.isNewGroupModel()){
                AutoSortServic sortService = new AutoSortServic();
                try (TraceSpan span = Tracer.create("sortByAcctIds", "sortByAcctIds")) {
                    sortService.sortByAsyncByAccountId(costaccountIds);
                }
            }else{
                String desc = ResManager.loadKDString("核算范围启用", "CalRangeEnableOP_1",  "fi-cal-opplugin");
                new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(costaccountIds,desc);
            }
        } finally {
			// A fresh helper instance performs the reset, which runs even when the write-back or
			// sort throws.
			stopSyncModifyHelper = new StopSyncSettingModifyHelper();
			stopSyncModifyHelper.modifySetting(calOrgIdSet, null, null, null, new HashSet<>(1), false, TimeServiceHelper.now());
		}
		// Reached only if the try block completed, because an exception propagates out before this
		// call.
		super.endOperationTransaction(e);
	}
}
