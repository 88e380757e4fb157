/*
 * Blocks saving when any entry uses the standard cost valuation method while the cost book of the
 * record's calculation range has no cost type. The matching entry sequence numbers are collected
 * first, and the cost book is loaded only if at least one entry matches. Any error message lists
 * all of those rows in one message.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;

/**
 * 功能描述：
 * <p>
 * 计价方法选择标准成本法，而核算范围对应的成本账簿未选择成本类型时，提示： 核算类型第N行分录，若计价方法设置标准成本法，
 * 则核算范围对应的成本账簿必须选择成本类型。
 */
public class AccountTypeSaveValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Only the first submitted record is examined, and any other records in the array are not
		// checked here.
		ExtendedDataEntity dataEntity = dataEntities[0];
		DynamicObject entity = dataEntity.getDataEntity();
		Set<String> seqSet = new HashSet<>(16);
		// 从核算类型分录的计价方法为标准成本法的行中获取分录序号
		DynamicObjectCollection entityEntrys = entity.getDynamicObjectCollection("entry");
		for (DynamicObject entityEntry : entityEntrys) {
			if (AccountTypeEnum.STANDARDCOST.getValue().equals(entityEntry.getString("accounttype"))) {
				// Seq values are kept as strings in a HashSet, so duplicates collapse and the
				// order in the message is not fixed.
				seqSet.add(entityEntry.getString("seq"));
			}
		}
		// 如果核算类型分录不存在计价方法为标准成本法的行，跳过校验
		if (seqSet.isEmpty()) {
			return;
		}
		// 从核算范围-》成本账簿中获取成本类型，为空时添加异常消息
		Object pkValue = entity.getDynamicObject("calrange").getDynamicObject("costaccount").getPkValue();
		// The cost book is read through the cache by the pk taken from calrange's costaccount
		// reference.
		DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache(pkValue, "cal_bd_costaccount");
		if (costAccount.getDynamicObject("costtype") == null) {
			String errorMsg = String.format(ResManager.loadKDString(
					"第%1$s行分录，若计价方法设置标准成本法，则核算范围对应的成本账簿必须选择成本类型。",
					"AccountTypeSaveValidator_0", "fi-cal-opplugin"), String.join(",", seqSet));
			this.addErrorMessage(dataEntity, errorMsg);
		}
	}
}
