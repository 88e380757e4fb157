/*
 * Checks cost adjustment bills before audit. It first gathers the distinct cost-account ids of the
 * batch and loads their current periods in one call. Then, for each bill, it checks the book date
 * against that period, requires a currency, and checks each entry row's valuation type against the
 * difference type. The checks do not stop each other, so one bill can collect several errors.
 */
package kd.fi.cal.opplugin.validator;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;

public class CostAdjustBillAuditValidator extends AbstractValidator {

    /**
     * 验证当前期间，不允许审核前期期间的成本调整单
     */
    @Override
    public void validate() {
        // A set, so bills that share a cost account ask for its period only once.
        Set<Long> costAccountIds = new HashSet<>(16);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject billInfo = extendedDataEntity.getDataEntity();
            Long costAccount = billInfo.getLong("costaccount_id");
            costAccountIds.add(costAccount);
        }

        Map<Long, DynamicObject> costAccountPeriodMap = PeriodHelper.getCurrentPeriods(costAccountIds);
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            DynamicObject billInfo = extendedDataEntity.getDataEntity();
            String diffType = billInfo.getString("difftype");
            Date bookdate = billInfo.getDate("bookdate");
            Long costAccount = billInfo.getLong("costaccount_id");
            // 获取当前期间
            DynamicObject currentPeriod = costAccountPeriodMap.get(costAccount);
            String srcsys = billInfo.getString("srcsys");
            // A bill booked before the current period's begin date fails unless srcsys is C. Bills
            // whose cost account has no current period skip this check.
            if (currentPeriod != null && bookdate.before(currentPeriod.getDate("begindate"))
                    && (StringUtils.isEmpty(srcsys) || !"C".equals(srcsys))) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("成本调整单为往期数据不允许审核。", "CostAdjustBillAuditValidator_0",
                                "fi-cal-opplugin", new Object[0]));
            }
            // 单据上币种不能为空
            DynamicObject currency = billInfo.getDynamicObject("currency");
            // Checked for every bill, whatever the outcome of the date check.
            if (currency == null) {
                addErrorMessage(extendedDataEntity,
                        ResManager.loadKDString("币种不能为空，请检查成本账簿绑定的核算政策中的本位币字段。",
                                "CostAdjustBillAuditValidator_1", "fi-cal-opplugin", new Object[0]));
            }
            // 验证分录行计价方法是否是标准成本法
            DynamicObjectCollection entry = billInfo.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entry) {
                String accountType = dynamicObject.getString("accounttype");
                int rowNumber = dynamicObject.getInt("seq");
                // Standard-cost rows are rejected only when the bill's difference type is
                // ACT_COST. One error is added per such row, naming its seq.
                if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)
                        && CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(diffType)) {
                    // The row's seq fills the %1$s slot of the localized text.
                    String msg = String.format(
                            ResManager.loadKDString("第%1$s行计价方法是标准成本法，不允许手工新增、手工导入。",
                                    "CostAdjustBillSubmitOp_22", "fi-cal-opplugin", new Object[0]),
                            rowNumber);
                    addErrorMessage(extendedDataEntity, msg);
                }
            }
        }
    }

}
