/*
 * Checks cost-account records against main-account rules for each accounting organization.
 * validate runs three passes over the same batch in a fixed order. The first looks for several
 * main accounts of one org inside the batch. The second warns when an org with a legal-pattern
 * type has no main account. The third runs the database checks on main accounts and the
 * accounting-system link. Every pass reports into the same records, and no pass stops the ones
 * after it.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostAccountIsMainValidator extends AbstractValidator {
    @Override
	public void validate() {
		doInnerValid();//检验选定的多个数据中是否存在多个同一核算组织都是主账簿的成本账簿
        // Adds warnings only, and it runs for every record, main or not.
        doNewValid();
		doValid();//校验成本账簿
    }

	private void doValid() {
		boolean ismainaccount = true;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			boolean isMain = info.getBoolean("ismainaccount");
			if (isMain) {// 保存成本账簿时如果数据为主账簿
				DynamicObject orgpattern = info.getDynamicObject("calorg").getDynamicObject("orgpattern");
				// Reloads the org's pattern by its id to read patterntype.
				orgpattern = QueryServiceHelper.queryOne("bos_org_pattern",
						"id,patterntype", new QFilter[] { new QFilter("id", "=", orgpattern.get("id")) });
				String calOrgType = orgpattern.getString("patterntype");// 获取核算组织的形态类型
				// Only pattern types '1' and '2' may carry a main account. Each failed check in
				// this block moves on to the next record, so the accounting-system check below is
				// skipped for that record.
				if (!"1".equals(calOrgType) && !"2".equals(calOrgType)){
					addErrorMessage(dataEntity, ResManager.loadKDString("形态类型为法人企业或法人分支机构的核算组织才允许设置主账簿。",
							"CostAccountIsMainValidator_0", "fi-cal-opplugin", new Object[0]));
					continue;
				}
				QFilter q = new QFilter("calorg", "=", info.getDynamicObject("calorg").get("id"));
				q.and("ismainaccount", "=", ismainaccount);
				q.and("enable", "=", "1");
				// Leaving out the record's own id keeps an already stored main account from
				// matching itself when it is saved again.
				q.and("id", "<>", info.get("id"));
				if (QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[] { q })) {
					addErrorMessage(dataEntity, ResManager.loadKDString("系统已存在主账簿，同一个核算组织只允许设置一个主账簿。",
						"CostAccountIsMainValidator_1", "fi-cal-opplugin", new Object[0]));
					continue;
				}
				String taxPayerType = info.getDynamicObject("calorg").getString("taxpayertype");
				if (taxPayerType == null || "".equals(taxPayerType)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("主账簿需先维护业务单元中核算组织的纳税人类型。",
							"CostAccountIsMainValidator_4", "fi-cal-opplugin", new Object[0]));
					continue;
				}
			}
			// Non-main records come here directly, while main records reach it only after passing
			// all three checks above.
			if (info.getDynamicObject("calsystem") != null) {
				//校验核算体系是否属于对应的核算组织
				Long calorgId = info.getDynamicObject("calorg").getLong("id");
				Long calsystemId = info.getDynamicObject("calsystem").getLong("id");
				// The accounting system must be enabled, have status C, have this id, and list the
				// org among its bizorgentry.bizacctorg values.
				QFilter qFilter = new QFilter("bizorgentry.bizacctorg", "=", calorgId);
				qFilter.and("enable", "=", "1");
				qFilter.and("status", "=", "C");
				qFilter.and("id", "=", calsystemId);
				if(!QueryServiceHelper.exists("bd_accountingsys", qFilter.toArray())){
					addErrorMessage(dataEntity, ResManager.loadKDString("核算体系不属于对应的核算组织。",
							"CalRangeImportOp_11", "fi-cal-opplugin", new Object[0]));
				}
			}
		}
	}

	private void doInnerValid() {
		// One record cannot clash with itself, and stored main accounts are compared against in
		// doValid.
		if (dataEntities.length <= 1) {
			return;
		}
		// Maps an org id to true once a main account of that org has been seen. For example,
		// records for orgs 100 (main), 100 (main) and 200 (main) give an error only on the second
		// record.
		Map<Long, Boolean> orgMainMap = new HashMap<Long, Boolean>();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
			long calOrgId = info.getDynamicObject("calorg").getLong("id");
			boolean isMain = info.getBoolean("ismainaccount");
			// 如果为主账簿
			if (isMain) {
				Boolean value = orgMainMap.get(calOrgId);// 获取已存在的值（主账簿）
				// Every main account after the first one of the same org is flagged, and the
				// later records of the batch are still checked.
				if (value != null && value) {
					addErrorMessage(dataEntity, ResManager.loadKDString("选择的数据中，存在多个同一核算组织都是主账簿的成本账簿。",
						"CostAccountIsMainValidator_2", "fi-cal-opplugin", new Object[0]));
					continue;
				} 
					orgMainMap.put(calOrgId, isMain);
			}
		}
	}
    
	private void doNewValid() {
		boolean ismainaccount = true;
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject info = dataEntity.getDataEntity();
            DynamicObject orgpattern = info.getDynamicObject("calorg").getDynamicObject("orgpattern");
            orgpattern = QueryServiceHelper.queryOne("bos_org_pattern",
                "id,patterntype", new QFilter[] { new QFilter("id", "=", orgpattern.get("id")) });
            String calOrgType = orgpattern.getString("patterntype");// 获取核算组织的形态类型
            boolean isLegal = false;
            if ("1".equals(calOrgType) || "2".equals(calOrgType)){
            	isLegal = true;
            }
            long calOrgId = info.getDynamicObject("calorg").getLong("id");
			boolean isMain = info.getBoolean("ismainaccount");

			QFilter q = new QFilter("calorg", "=", calOrgId);
			q.and("ismainaccount", "=", ismainaccount);
			q.and("enable", "=", "1");
			q.and("id", "<>", info.get("id"));
			// 法人核算组织的成本账簿未标志为主账簿,并且该核算组织没有其他主账簿时,提示警告
			if (isLegal && !isMain && !QueryServiceHelper.exists("cal_bd_costaccount", new QFilter[] { q })) {
				addWarningMessage(dataEntity, ResManager.loadKDString("检查该核算组织下不存在主账簿，请设置一个主账簿。",
					"CostAccountIsMainValidator_3", "fi-cal-opplugin", new Object[0]));
			}
		}
	}
}
