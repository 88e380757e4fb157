/*
 * Rejects unaudit of bills dated before the current period of their cost account. Account ids are
 * gathered first so the current periods of all accounts come from one call, then each bill's book
 * date is compared with its account's period begin date.
 */
package kd.fi.cal.opplugin.validator;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.PeriodHelper;

public class CostAdjustBillUnAuditValidator extends AbstractValidator {



    @Override
    public void validate() {
        Set<Long> costAccountIds = new HashSet<Long>(16);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject billInfo = extendedDataEntity.getDataEntity();
            Long costAccount = billInfo.getLong("costaccount_id");
            costAccountIds.add(costAccount);
        }
        // Keyed by account id; an account with no current period has no entry.
        Map<Long, DynamicObject> costAccountPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject billInfo = extendedDataEntity.getDataEntity();
            Date bookdate = billInfo.getDate("bookdate");
            Long costAccount = billInfo.getLong("costaccount_id");
            DynamicObject currentPeriod = costAccountPeriodMap.get(costAccount);
            String srcsys = billInfo.getString("srcsys");
            // Bills pass when their account has no current period, when the book date is on or
            // after the begin date (before is strict), or when the source system is "C".
            if (currentPeriod != null && bookdate.before(currentPeriod.getDate("begindate")) &&
                    (StringUtils.isEmpty(srcsys) || !"C".equals(srcsys))) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("\u6210\u672c\u8c03\u6574\u5355\u4e3a\u5f80\u671f\u6570\u636e\u4e0d\u5141\u8bb8\u53cd\u5ba1\u6838\u3002", "CostAdjustBillUnAuditValidator_0", "fi-cal-opplugin", new Object[0]));
            }
        }
    }

}
