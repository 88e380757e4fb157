/*
 * Runs the cost-accounting-range audit and unaudit operations, writing range data back and
 * re-sorting account groups for each range's cost account. endOperationTransaction sends each
 * entity to doAudit or doUnAudit by operation key. Each of these sets the stop-sync setting of the
 * cost account's cal org to true, then writes back, then sorts, and then always resets it to
 * false. The validators run first: audit requires the range's divide basis to match its cost
 * account's, and unaudit rejects ranges that already appear in cost records or in adjust or init
 * bills.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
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
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PreparePropertysHelper;
import kd.fi.cal.common.helper.StopSyncSettingModifyHelper;

public class CalRangeAuditOrUnAuditOP extends CalBaseAuditOrUnAuditOP {

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		// Each entity is handled in its own doAudit or doUnAudit call, so the lock, write-back and
		// sort run once per range. Any other key does nothing per entity but still reaches super.
		String key = e.getOperationKey();
		DynamicObject[] infos = e.getDataEntities();
		for (DynamicObject info : infos) {
			if ("unaudit".equals(key)) {
				doUnAudit(info);
			}else if ("audit".equals(key)) {
				doAudit(info);
			}
		}
		// The base class's end-of-transaction step runs only after every entity has been handled
		// without throwing.
		super.endOperationTransaction(e);
	}


	public void doAudit(DynamicObject info) {
		//锁定会计主体
		Set<Long> calOrgIdSet = new HashSet<>(1);
		// The set always holds exactly one id, the cal org of this range's cost account, and the
		// same set is passed to the later reset calls.
		calOrgIdSet.add(info.getDynamicObject("costaccount").getDynamicObject("calorg").getLong("id"));
		// Passing true here and false in the finally block brackets the write-back and sort with
		// the same org set.
		new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(), true, TimeServiceHelper.now());
		// This flag becomes true only in the catch block, so it tells the finally block whether
		// the work failed.
		boolean needNewTx = false;
		try {
			//核算范围按照分摊依据字段写回流水数据级“审核”核算范围字段
			WriteBackCostRecordAccTypeHelper.writeBackByCalRangeBasisField(info);
			//核算范围组织的核算范围的核算组排序
			if(AcctGroupModelHelper.isNewGroupModel()){
				// In the new group model the sort goes through the sort service for a one-element
				// set holding the cost account id. The trace span is closed by try-with-resources
				// even if sorting throws.
				AutoSortServic sortService = new AutoSortServic();
				Set<Long> acctIds = Collections.singleton(info.getDynamicObject("costaccount").getLong("id"));
				try (TraceSpan span = Tracer.create("sortByAcctIds", "sortByAcctIds")) {
					sortService.sortByAsyncByAccountId(acctIds);
				}
			}else{
				// In the old model a rebuild is done instead, and the localized description names
				// the triggering operation.
				String desc = ResManager.loadKDString("核算范围审核","CalRangeAuditOrUnAuditOP_2",  "fi-cal-opplugin");
				new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(Collections.singleton(info.getDynamicObject("costaccount").getLong("id")),desc);
			}
		}catch(Throwable t) {
			// The throwable is rethrown unchanged, and finally still runs before it leaves the
			// method.
			needNewTx = true;
			throw t;
		}finally {
			if(needNewTx) {
				// On failure the reset runs in a TX.requiresNew transaction, so it is committed
				// apart from the outer transaction that is failing.
				try(TXHandle requiresNew = TX.requiresNew()){
					new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(), false,
							TimeServiceHelper.now());
				}
			}else {
				// On success the reset runs in the current transaction.
				new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(), false, TimeServiceHelper.now());
			}
		}
	}

	/**
	 * Mirrors doAudit step for step. Only the write-back call (by range id instead of by basis
	 * field) and the rebuild description differ.
	 */
	public void doUnAudit(DynamicObject info) {
		//锁定会计主体
		Set<Long> calOrgIdSet = new HashSet<>(1);
		calOrgIdSet.add(info.getDynamicObject("costaccount").getDynamicObject("calorg").getLong("id"));
		new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(), true, TimeServiceHelper.now());
		boolean needNewTx = false;
		try {
			//核算范围ID写回取核算范围ID数据级“反审核”核算范围字段
			WriteBackCostRecordAccTypeHelper.writeBack4CalRangeId(info);
			//核算范围组织的核算范围的核算组排序
			if(AcctGroupModelHelper.isNewGroupModel()){
				AutoSortServic sortService = new AutoSortServic();
				Set<Long> acctIds = Collections.singleton(info.getDynamicObject("costaccount").getLong("id"));
				try (TraceSpan span = Tracer.create("sortByAcctIds", "sortByAcctIds")) {
					sortService.sortByAsyncByAccountId(acctIds);
				}
			}else{
				String desc = ResManager.loadKDString("核算范围反审核","CalRangeAuditOrUnAuditOP_3",  "fi-cal-opplugin");
				new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(Collections.singleton(info.getDynamicObject("costaccount").getLong("id")),desc);
			}
		}catch(Throwable t) {
			// The same failure handling as doAudit: the flag makes finally reset the org in a new
			// transaction.
			needNewTx = true;
			throw t;
		}finally {
			if(needNewTx) {
				try(TXHandle requiresNew = TX.requiresNew()){
					new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(), false,
							TimeServiceHelper.now());
				}
			}else {
				new StopSyncSettingModifyHelper().modifySetting(calOrgIdSet, null, null, null, new HashSet<>(), false, TimeServiceHelper.now());
			}
		}
	}


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads the cal_bd_calrange property list before the base class adds its own.
		PreparePropertysHelper.setPreparePropertys(e, "cal_bd_calrange");
		super.onPreparePropertys(e);
	}




	@Override
	public String getApproverName() {
		return "auditor";
	}

	@Override
	public String getApprovetimeName() {
		return "auditdate";
	}


    @Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator is chosen by the operation meta's type, not by the operation key, and
		// types other than audit and unaudit get no validator.
		String key = (String) operateMeta.get("type");
		if ("audit".equals(key)) {
			e.addValidator(new AbstractValidator() {
				@Override
				public void validate() {
					//核算范围与成本账簿的划分依据须一致
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject info = dataEntity.getDataEntity();
						DynamicObject divideBasis = info.getDynamicObject("dividebasis");
						DynamicObject costAccount = info.getDynamicObject("costaccount");
						// Compares the primitive long ids of the range's dividebasis and the cost
						// account's dividebasis.id, adding one error per mismatched entity.
						if (divideBasis.getLong("id") != (costAccount.getLong("dividebasis.id"))) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("核算范围的划分依据与成本账簿的划分依据不一致。","CalRangeAuditOrUnAuditOP_0",  "fi-cal-opplugin"));
						}
					}
				}
			});
		}else if ("unaudit".equals(key)) {
			e.addValidator(new AbstractValidator() {

				@Override
				public void validate() {
					// If the ischeckexistdata parameter map has any entry, the whole existing-data
					// check is skipped for every entity.
					Map<String, String> dbParams = CalDbParamServiceHelper.getKeyOrgValueMap("ischeckexistdata");
					if(!dbParams.isEmpty()){
						//如果不为空不进行反审核校验
						return;
					}
					// Maps range id to entity so grouped query hits can be routed back. If two
					// entities share an id, the later one wins.
					Map<Long, ExtendedDataEntity> calrangeIdAndDataMap= new HashMap<Long, ExtendedDataEntity>(16);
					DBRoute route = new DBRoute("cal");
					RowMeta rowMeta = new RowMeta(new String[] { "fcalrangeid"}, new DataType[] { DataType.LongType });
					List<List<DbInput>> batchInputList = new  ArrayList<List<DbInput>>(16);
					List<DbInput> dbInputlist = null;
					for (ExtendedDataEntity dataEntity : dataEntities) {
						Long calrangeId = dataEntity.getDataEntity().getLong("id");
						calrangeIdAndDataMap.put(calrangeId, dataEntity);
						// Each range adds three queries, so a new batch starts every four ranges
						// (twelve inputs). For example, five ranges give batches of 12 and 3
						// inputs.
						if(dbInputlist==null||dbInputlist.size()%12==0){
							//分批查询
							dbInputlist = new  ArrayList<DbInput>(16);
							batchInputList.add(dbInputlist);
						}

						// Each probe returns at most one fcalrangeid row. The adjust and init bill
						// probes count only bills whose fbillstatus is not 'A', while cost record
						// entries count regardless of status.
						DbInput recordDBInput = new DbInput(this.getClass().getName(), route.getRouteKey(),"select top 1 fcalrangeid from t_cal_calcostrecordentry where fcalrangeid = " + calrangeId, null, rowMeta);
						DbInput adjustDBInput = new DbInput(this.getClass().getName(), route.getRouteKey(),"select top 1 a.fcalrangeid from t_cal_costadjustbillentry a join t_cal_costadjustbill b on a.fid = b.fid where b.fbillstatus != 'A' and a.fcalrangeid = " + calrangeId, null, rowMeta);
						DbInput initBillDBInput = new DbInput(this.getClass().getName(), route.getRouteKey(),"select top 1 a.fcalrangeid from t_cal_initbillentry a join t_cal_initbill b on a.fid = b.fid where b.fbillstatus != 'A' and a.fcalrangeid = " + calrangeId, null, rowMeta);
						dbInputlist.add(recordDBInput);
						dbInputlist.add(adjustDBInput);
						dbInputlist.add(initBillDBInput);
					}
					DataSet allDataSet = null;

					// Each batch becomes its own Algo dataset, and the batches are unioned into
					// one result.
					for(List<DbInput> inputlist:batchInputList) {
						Algo algo = Algo.create(this.getClass().getName());
						DataSet dateSet = algo.createDataSet(inputlist.toArray(new DbInput[inputlist.size()]));
						if(allDataSet==null) {
							allDataSet = dateSet;
						}else {
							allDataSet = allDataSet.union(dateSet);
						}
					}
					// allDataSet is null only when there were no entities. groupBy collapses hits
					// from several tables, so each blocked range gets one error message.
					if (allDataSet != null) {
						allDataSet = allDataSet.groupBy(new String[] { "fcalrangeid" }).finish();
						for (Row row : allDataSet) {
							Long calrangeId = row.getLong("fcalrangeid");
							ExtendedDataEntity dataEntity = calrangeIdAndDataMap.get(calrangeId);
							this.addErrorMessage(dataEntity, ResManager.loadKDString("此核算范围已发生业务数据，不允许反审核。","CalRangeAuditOrUnAuditOP_1",  "fi-cal-opplugin"));
						}
						// Closes the dataset after iterating over it.
						allDataSet.close();
					}
				}
			});
		}

	}
}
