/*
 * Limits deletion of balance records to opening data imported during initialization: records with
 * a non-zero period are rejected outright. For opening records, the system control entries for the
 * record's organization and cost book are queried, and deletion is refused if any of them is
 * flagged isenabled.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalanceDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		// 校验是否是期初导入的数据，以及成本账簿是否已经结束初始化
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity data = dataEntities[i];
			// Period 0 marks opening balance data, and any other period is refused without
			// querying.
			int period = (Integer) data.getValue("period");
			if(period !=0){
				addErrorMessage(data,
						ResManager.loadKDString("不允许删除非初始化数据。", "BalanceDeleteValidator_0", "fi-cal-opplugin"));
				continue;
			}
			// The raw id values of the cost book and organization are converted to strings for the
			// filter.
			String costaccount = data.getValue("costaccount_id").toString();
			String calorg = data.getValue("calorg_id").toString();
			// The filter matches control records by organization and by an entry for this cost
			// book, and returns the entry columns of matching rows.
			QFilter filter = new QFilter("org.id", "=", calorg);
			filter.and(new QFilter("entry.costaccount.id", "=", costaccount));
			String fields = "entry.id,entry.costaccount.id,entry.isenabled";
			DynamicObjectCollection rs = QueryServiceHelper.query("cal_sysctrlentity", fields,
					new QFilter[] { filter });
			for (int j = 0; j < rs.size(); j++) {
				DynamicObject sysCtrlEntry = rs.get(j);
				Object enable = sysCtrlEntry.get("entry.isenabled");
				// isenabled true means initialization has ended for this cost account. The break
				// limits a bill to one message.
				if(Boolean.parseBoolean(enable.toString())){
					addErrorMessage(data,
							ResManager.loadKDString("只有未结束初始化的成本账簿才能删除期初导入的数据。", "BalanceDeleteValidator_1", "fi-cal-opplugin"));
					break;
				}
			}
		}
	}

}
