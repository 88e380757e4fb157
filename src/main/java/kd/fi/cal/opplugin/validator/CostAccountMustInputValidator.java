package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 保存成本账簿时的校验
 */
public class CostAccountMustInputValidator extends AbstractValidator {

	/**
	 * Checks every record of the batch.
	 */
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject entity = dataEntity.getDataEntity();
			// Standard cost needs carry-forward by cost element to be enabled in the linked cost
			// policy.
			if (entity.getBoolean("enablestandardcost")){//如果成本账簿启用标准成本，判断分项结转是否为：是
				DynamicObject calPolicy = entity.getDynamicObject("calpolicy");
				boolean flag = calPolicy.getBoolean("calbycostelement");
				if(!flag){
					this.addErrorMessage(dataEntity,ResManager.loadKDString("目前分项结转为“否”,当成本账簿启用标准成本时，分项结转必须是开启状态。", "CostAccountMustInputValidator_3",
							"fi-cal-opplugin", new Object[0]));//目前分项结转为“否”,当成本账簿启用标准成本时，分项结转必须是开启状态。
				}
			}
			// An id of 0 marks an unsaved record; the check goes on with the next record either way.
			Long costAccountId = entity.getLong("id");
			if (costAccountId.longValue() == 0L) {
				continue;
			}
		}
	}

}
