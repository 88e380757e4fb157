/*
 * Save operation plugin for this bill type. It declares the fields to load, adds validators, and
 * fills derived values inside the transaction. onAddValidators adds the import validator once when
 * any bill in the batch was created by import, plus a check that every bill has at least one
 * entry. beginOperationTransaction sets each bill's period from its book date. For imported bills
 * only, it also sets the currency from the cost account's calculation policy, fills each entry's
 * non-updatable fields, and rolls difference amounts up from subentries to entry totals.
 */
package kd.fi.cal.opplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.opplugin.validator.StdCostDiffBillImportValidator;

/**
 * 标准成本差异单：保存
 */
public class StdCostDiffBillSaveOp extends AbstractOperationServicePlugIn {

	/**
	 * Maps a cost account id to the currency id of its calculation policy. It spares a repeated
	 * query when several imported bills share one account.
	 */
	private Map<Long, Long> costAccountCurrencyMap = new HashMap<>(16);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Declares the fields that beginOperationTransaction and the material helpers read, so
		// they are loaded with the bills.
		e.getFieldKeys().add("entryentity.assist");
		e.getFieldKeys().add("entryentity.owner");
		e.getFieldKeys().add("entryentity.material");
		e.getFieldKeys().add("entryentity.storageorgunit");
		e.getFieldKeys().add("createtype");
		e.getFieldKeys().add("billcretype");
		e.getFieldKeys().add("costaccount");
		e.getFieldKeys().add("currency");
		e.getFieldKeys().add("billno");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {

         // 校验导入数据
	     for (DynamicObject bill : e.getDataEntities()) {
	         // One import validator covers the whole batch, so the loop stops at the first
	         // imported bill. When no bill was imported, no import validator is added.
	         if ("import".equals(bill.getString("billcretype"))) {
	             e.addValidator(new StdCostDiffBillImportValidator());
	             break;
	         }
	     }
		 // Rejects any bill that has zero entries, whatever its create type.
		 e.addValidator(new AbstractValidator(){
			 @Override
			 public void validate() {
				 ExtendedDataEntity[] billInfos = this.getDataEntities();
				 for (ExtendedDataEntity billInfo : billInfos) {
					 DynamicObject bill = billInfo.getDataEntity();
					 DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
					 int size = entrys.size();
					 if(size == 0){
						 this.addErrorMessage(billInfo, ResManager.loadKDString("单据必须至少有一条分录。",
								 "CostAdjustBillSaveOp_0", "fi-cal-opplugin", new Object[0]));
					 }
				 }
			 }
		 });
	}

	/**
	 * The thirteen subentry difference fields summed into sub_adjustamt. The same names without
	 * the leading d are the entry totals set below.
	 */
	private static final String[] SUB_AMT_FIELDS = {"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r",
			"ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {

		DynamicObject[] costAdjustBill = e.getDataEntities();
		for (DynamicObject info : costAdjustBill) {
			long costAccountId = 0;
			Object costAccount = info.get("costaccount");
			if (costAccount == null) {
				// A bill without a cost account gets no period or currency; later bills still do.
				continue;
			}
			// The value may be a bare id or a loaded object. For any other type the id stays 0,
			// and the period lookup then uses 0.
			if (costAccount instanceof Long) {
				costAccountId = (long) costAccount;
			}
			if (costAccount instanceof DynamicObject) {
				costAccountId = ((DynamicObject) costAccount).getLong("id");
			}

			Date bookdate = info.getDate("bookdate");
			// The period id comes from PeriodHelper for this book date and cost account.
			info.set("period_id", PeriodHelper.getPeriodByDate(bookdate, costAccountId).getLong("id"));
			// 更新时间
			info.set("bookdate", bookdate);
			// 导入生成的成本差异单需要维护币别字段，用于计算币别
			String billCreType = info.getString("billcretype");
			if("import".equals(billCreType)){
				Long currency = costAccountCurrencyMap.get(costAccountId);
				// Queried once per cost account; later imported bills on the same account reuse
				// the cached currency.
				if(currency == null){
					DynamicObject costAccountDy = QueryServiceHelper.queryOne("cal_bd_costaccount",
							"calpolicy.currency", new QFilter("id", "=", costAccountId).toArray());
					currency = costAccountDy.getLong("calpolicy.currency");
					costAccountCurrencyMap.put(costAccountId,currency);
				}
				info.set("currency_id", currency);
			}
		}

		// 维护物料表属性
		List<DynamicObject> importBillList = new ArrayList<>();
		// Only imported bills are passed to the material helpers; other bills keep their entry
		// fields as saved.
		for (DynamicObject info : costAdjustBill) {
			String billCreType = info.getString("billcretype");
			if("import".equals(billCreType)){
				importBillList.add(info);
			}
		}
		// The array can be empty when no bill was imported, and the helpers are still called with
		// it.
		DynamicObject[] importBills = importBillList.toArray(new DynamicObject[0]);
		// 物料存货状态
		MaterialCategoryHandle.handle4Bill(importBills);
		// 暂估业务不可修改的成本对象字段
		MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
		// 存货核算组织、物料unionkye对应的存货核算信息id
		Map<String, Long> unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(importBills);
		// 存货核算信息id和暂估业务不可修改的成本对象字段的Map
		Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId, "cal_costadjust_subentity", "entryentity");
		for (DynamicObject info : costAdjustBill) {
			String billCreType = info.getString("billcretype");
			if(!"import".equals(billCreType)){
				continue;
			}
			// 暂估业务不可修改的成本对象字段
			// 完善单据的暂估业务不可修改的字段字段信息：
			for(DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
				DynamicObject material = entry.getDynamicObject("material");
				long materialId = material.getLong("id");
				DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
				long storageOrgId = storageorgunit.getLong("id");
				// Key looked up in unionKeyAndStorageInvId. For example, storage org 100 and
				// material 200 give "100#200".
				String curUnionKey = storageOrgId+"#"+materialId;
				// 存货核算信息id
				Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
				// 当前成本对象对应的不可修改字段字段
				String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
				// 设置暂估业务不可修改的成本对象字段
				entry.set("noupdatecalfields", noUpdateStr);

				// 统计汇总值用于小计 diff_g
				BigDecimal diff_g = BigDecimal.ZERO;
				BigDecimal diff_h = BigDecimal.ZERO;
				BigDecimal diff_k = BigDecimal.ZERO;
				BigDecimal diff_p = BigDecimal.ZERO;
				BigDecimal diff_q = BigDecimal.ZERO;
				BigDecimal diff_r = BigDecimal.ZERO;
				BigDecimal diff_m = BigDecimal.ZERO;
				BigDecimal diff_s = BigDecimal.ZERO;
				BigDecimal diff_t = BigDecimal.ZERO;
				BigDecimal diff_c = BigDecimal.ZERO;
				BigDecimal diff_x = BigDecimal.ZERO;
				BigDecimal diff_w = BigDecimal.ZERO;
				BigDecimal diff_y = BigDecimal.ZERO;
				// 计算分录的单行差异和总差异
				DynamicObjectCollection subentryentitys = entry.getDynamicObjectCollection("subentryentity");
				// Each subentry gets its own row total, while the per-field totals accumulate
				// across all subentries of this entry.
				for (DynamicObject subentryentity : subentryentitys) {
					BigDecimal subTotalAmt = BigDecimal.ZERO;
					for (String field : SUB_AMT_FIELDS) {
						// Example: ddiff_g 5, ddiff_h -2 and all other fields 0 give sub_adjustamt
						// 3.
						subTotalAmt = subTotalAmt.add(subentryentity.getBigDecimal(field));
					}
					subentryentity.set("sub_adjustamt", subTotalAmt);


					// The per-field totals skip null values and add only present amounts.
					if(subentryentity.getBigDecimal("ddiff_g") != null){
						diff_g = diff_g.add(subentryentity.getBigDecimal("ddiff_g"));
					}
					if(subentryentity.getBigDecimal("ddiff_h") != null){
						diff_h = diff_h.add(subentryentity.getBigDecimal("ddiff_h"));
					}
					if(subentryentity.getBigDecimal("ddiff_k") != null){
						diff_k = diff_k.add(subentryentity.getBigDecimal("ddiff_k"));
					}
					if(subentryentity.getBigDecimal("ddiff_p") != null){
						diff_p = diff_p.add(subentryentity.getBigDecimal("ddiff_p"));
					}
					if(subentryentity.getBigDecimal("ddiff_q") != null){
						diff_q = diff_q.add(subentryentity.getBigDecimal("ddiff_q"));
					}
					if(subentryentity.getBigDecimal("ddiff_r") != null){
						diff_r = diff_r.add(subentryentity.getBigDecimal("ddiff_r"));
					}
					if(subentryentity.getBigDecimal("ddiff_m") != null){
						diff_m = diff_m.add(subentryentity.getBigDecimal("ddiff_m"));
					}
					if(subentryentity.getBigDecimal("ddiff_s") != null){
						diff_s = diff_s.add(subentryentity.getBigDecimal("ddiff_s"));
					}
					if(subentryentity.getBigDecimal("ddiff_t") != null){
						diff_t = diff_t.add(subentryentity.getBigDecimal("ddiff_t"));
					}
					if(subentryentity.getBigDecimal("ddiff_c") != null){
						diff_c = diff_c.add(subentryentity.getBigDecimal("ddiff_c"));
					}
					if(subentryentity.getBigDecimal("ddiff_x") != null){
						diff_x = diff_x.add(subentryentity.getBigDecimal("ddiff_x"));
					}
					if(subentryentity.getBigDecimal("ddiff_w") != null){
						diff_w = diff_w.add(subentryentity.getBigDecimal("ddiff_w"));
					}
					if(subentryentity.getBigDecimal("ddiff_y") != null){
						diff_y = diff_y.add(subentryentity.getBigDecimal("ddiff_y"));
					}
				}
				// adjustamt equals the sum of the entry's field totals, which is also the sum of
				// its subentries' sub_adjustamt. For example, two subentries with row totals 3 and
				// 4 give 7.
				BigDecimal totalAdjustamt = diff_g.add(diff_h).add(diff_k).add(diff_p).add(diff_q).add(diff_r).add(diff_m).add(diff_s).add(diff_t).add(diff_c).add(diff_x).add(diff_w).add(diff_y);

				//添加分录实际材料成本的差异值

				entry.set("diff_g", diff_g);
				entry.set("diff_h", diff_h);
				entry.set("diff_k", diff_k);
				entry.set("diff_p", diff_p);
				entry.set("diff_q", diff_q);
				entry.set("diff_r", diff_r);

				entry.set("diff_m", diff_m);
				entry.set("diff_s", diff_s);
				entry.set("diff_t", diff_t);

				entry.set("diff_c", diff_c);
				entry.set("diff_x", diff_x);
				entry.set("diff_w", diff_w);
				entry.set("diff_y", diff_y);

				// 调整差异
				entry.set("adjustamt", totalAdjustamt);
			}
		}
	}
}
