/*
 * Blocks enabling a second cost account for the same accounting org and book type. A record is
 * checked when it is already flagged enabled or when the operation key is enable. It fails if
 * another stored, enabled cost account has the same org and book type.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算组织、账簿类型组合中的成本账簿只能启用一个
 */
public class CostAccountTypeValidator extends AbstractValidator {

    @Override
    public void validate() {
        boolean enable = true;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject costAccount = dataEntity.getDataEntity();
            if (costAccount.getBoolean("enable") || getOperateKey().equals("enable")) {
                DynamicObject bookType = costAccount.getDynamicObject("booktype");
                // Records without a book type are never checked.
                if (bookType != null) {
                    Object bookTypeId = bookType.getPkValue();
                    QFilter filter = new QFilter("calorg", "=", costAccount.getDynamicObject("calorg").getPkValue());
                    // Excluding the record itself stops a stored enabled account from clashing
                    // with its own row.
                    filter.and("id", "!=", costAccount.getPkValue());
                    filter.and("booktype", "=", bookTypeId);
                    filter.and("enable", "=", enable);
                    if (QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray())) {
                        // 同一账簿类别下相同核算组织的成本账簿只能启用一个。
                        addErrorMessage(dataEntity, ResManager.loadKDString("同一账簿类别下相同核算组织的成本账簿只能启用一个。",
                                "CostAccountTypeValidator_0", "fi-cal-opplugin", new Object[0]));
                    }
                }
            }
        }

    }

}
