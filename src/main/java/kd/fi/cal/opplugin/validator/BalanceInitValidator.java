/*
 * Validates initialization, or undoing initialization, of opening balances, with the mode chosen
 * by the constructor flag. validate walks the records in order and fills three maps that are
 * shared across the batch. These map each organization to its entries' cost book ids, and ids to
 * display names. For each record it then loads that organization's system control record and
 * checks every control entry's enabled flag and periods. Each check stops at the first failing
 * entry with a fatal error.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.helper.BalanceDistinctValidatorHelper;

public class BalanceInitValidator extends AbstractValidator {
	/**
	 * True selects the initialization checks, and false selects the undo checks.
	 */
	private boolean isInit = true;

	public BalanceInitValidator(boolean isInit) {
		this.isInit = isInit;
	}

	@Override
	public void validate() {
		Map<Long, Set> orgMap = new HashMap<Long, Set>();
		Map<Long, String> orgName = new HashMap<Long, String>();
		Map<Long, String> accountName = new HashMap<Long, String>();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity data = dataEntities[i];
			DynamicObject info = data.getDataEntity();
			Long orgID = info.getLong("org.id");
			DynamicObjectCollection entryInfos = info.getDynamicObjectCollection("entry");
			for (int k = 0; k < entryInfos.size(); k++) {
				DynamicObject entryInfo = entryInfos.get(k);
				// getCostAccountSetByOrgID may hand back a new set that is not yet in the map, so
				// the put below is what keeps it for later entries and records.
				Set costAccountSet = getCostAccountSetByOrgID(orgID, orgMap);
				costAccountSet.add(entryInfo.get("costaccount.id"));
				orgMap.put(orgID, costAccountSet);
				orgName.put(orgID, info.getString("org.name"));
				// Names are gathered from every record processed so far, so messages for an
				// organization can show names supplied by earlier records in the batch.
				accountName.put(entryInfo.getLong("costaccount.id"), entryInfo.getString("costaccount.name"));
			}

			if (isInit) {
				validatorInit(data, orgID, orgName,accountName, orgMap);
				// The helper gets every cost book id collected so far in the batch, not just this
				// record's, and runs after validatorInit for each record.
				BalanceDistinctValidatorHelper helper = new BalanceDistinctValidatorHelper(accountName.keySet());
				helper.mergeDuplicateDimensions();
				helper.distinctValidator();
			} else {
				validatorUnInit(data, orgID, orgName, accountName,orgMap);
			}
		}
	}

	/**
	 * 反初始化校验
	 * @param data 实体对象
	 * @param orgID 核算组织
	 * @param orgName 组织名称
	 * @param accountName 成本账簿名称
	 * @param orgMap  核算组织关联成本账簿集合视图
	 */
	private void validatorUnInit(ExtendedDataEntity data, Long orgID
			, Map<Long, String> orgName, Map<Long, String> accountName, Map<Long, Set> orgMap) {
		DynamicObject sysCtrlInfo = getSysCtrlInfo(orgID);
		if (null == sysCtrlInfo) {
			String msg = ResManager.loadKDString("核算组织“%1$s”未维护成本账簿核算期间信息。", "BalanceInitValidator_6", "fi-cal-opplugin");
			String content = String.format(msg,orgName.get(orgID));
			// Without a control record there are no entries to check, so the record fails and the
			// method stops.
			addFatalErrorMessage(data, content);
			return;
		}
		DynamicObjectCollection entrys = sysCtrlInfo.getDynamicObjectCollection("entry");
		for(int i =0;i<entrys.size();i++){
			DynamicObject sysCtrlEntry = entrys.get(i);
			long costAccountID = sysCtrlEntry.getLong("costaccount.id");
			// Undoing requires every control entry to have finished initialization; the first one
			// that has not stops the loop with one message.
			if (!sysCtrlEntry.getBoolean("isenabled")) {
				String msg = ResManager.loadKDString("核算组织“%1$s”下的成本账簿%2$s未结束初始化，不能反初始化。", "BalanceInitValidator_7", "fi-cal-opplugin");
				String content = String.format(msg, orgName.get(orgID),  accountName.get(costAccountID));
			    addFatalErrorMessage(data, content);
				break;
			}
			DynamicObject startperiod = sysCtrlEntry.getDynamicObject("startperiod");
			DynamicObject currentperiod = sysCtrlEntry.getDynamicObject("currentperiod");
			// A null current period passes this check. Otherwise the current period number must
			// equal the start period number, or undoing is refused.
			if(currentperiod!=null&&!startperiod.getString("number").equals(currentperiod.getString("number"))){
				String msg = ResManager.loadKDString("核算组织“%1$s”未维护成本账簿“%2$s”当前期间不是启用期间，不允许反初始化。", "BalanceInitValidator_8", "fi-cal-opplugin");
				String content = String.format(msg, orgName.get(orgID), accountName.get(costAccountID));
				addFatalErrorMessage(data, content);
				break;
			}
		}
	}
	
	/**
	 * Loads the one control record for the organization with only the entry fields the checks
	 * read.
	 */
	private DynamicObject getSysCtrlInfo(Long orgID) {
		String fields = "id,number,name,entry,entry.costaccount,entry.isenabled,entry.startperiod,entry.currentperiod";
		return BusinessDataServiceHelper.loadSingle("cal_sysctrlentity", fields, new QFilter[] { new QFilter("org.id", "=", orgID) });
	}

	/**
	 * 期初初始化校验
	 * @param data
	 * @param orgID
	 * @param orgName
	 * @param accountName
	 * @param orgMap
	 */
	private void validatorInit(ExtendedDataEntity data, Long orgID
			, Map<Long, String> orgName,Map<Long, String> accountName,  Map<Long, Set> orgMap) {
		DynamicObject sysCtrlInfo = getSysCtrlInfo(orgID);
		if (null == sysCtrlInfo) {
			String msg = ResManager.loadKDString("核算组织“%1$s”未维护成本账簿核算期间信息。",  "BalanceInitValidator_9", "fi-cal-opplugin");
			String content = String.format(msg, orgName.get(orgID));
			addFatalErrorMessage(data, content);
			return;
		}

		// Ids holds the cost books named in the entries of this organization's records processed
		// so far.
		Set ids = orgMap.get(orgID);
		DynamicObjectCollection entrys = sysCtrlInfo.getDynamicObjectCollection("entry");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject sysCtrlEntry = entrys.get(i);
			long costAccountID = sysCtrlEntry.getLong("costaccount.id");
			DynamicObject startperiod = sysCtrlEntry.getDynamicObject("startperiod");

			// Every cost book listed in the control record must appear among those ids. For
			// example, control entries for books 7 and 8 with records naming only 7 fail at book
			// 8.
			if (!ids.contains(costAccountID)) {
				String msg = ResManager.loadKDString("核算组织“%1$s”未维护成本账簿%2$s的核算期间信息。",  "BalanceInitValidator_10", "fi-cal-opplugin");
				String content = String.format(msg, orgName.get(orgID), accountName.get(costAccountID));
				addFatalErrorMessage(data, content);
				break;
			}

			// An entry already flagged isenabled has finished initialization and cannot be
			// initialized again.
			if (sysCtrlEntry.getBoolean("isenabled")) {
				String msg = ResManager.loadKDString("核算组织“%1$s”下的成本账簿%2$s已结束初始化。", "BalanceInitValidator_11", "fi-cal-opplugin");
				String content = String.format(msg, orgName.get(orgID), accountName.get(costAccountID));
				addFatalErrorMessage(data, content);
				break;
			}
			// This check runs only after the id and enabled checks pass, so a missing start period
			// is reported only for a listed, still-uninitialized book.
			if (startperiod == null) {
				String msg = ResManager.loadKDString("核算组织“%1$s”下的成本账簿“%2$s”未维护启用期间信息。", "BalanceInitValidator_12", "fi-cal-opplugin");
				String content = String.format(msg, orgName.get(orgID), accountName.get(costAccountID));
				addFatalErrorMessage(data, content);
				break;
			}
		}

	}

	/**
	 * Returns the organization's existing set, or a new empty set that the caller must put into
	 * the map itself.
	 */
	private Set getCostAccountSetByOrgID(Long orgID, Map<Long, Set> orgMap) {
		Set value = orgMap.get(orgID);
		if (value != null) {
			return value;
		}
		return new HashSet();
	}
}
