/*
 * Rejects bills dated before their cost book's current accounting period, but only when the
 * database parameter for this check is on. A first pass collects the cost book ids of bills that
 * have a cost book, a period and a non-zero period number. Those ids go to one batch lookup of
 * current periods. A second pass applies the same skip rule and compares each bill's period number
 * against its book's current period. Field names default to costaccount, periodid and period, and
 * the three-argument constructor replaces them.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 功能描述： 公共校验，不允许处理成本账簿当前期间之前的单据
 *
 */
public class AcctPeriodValidator extends AbstractValidator {

    private String acctField = "costaccount";
    /** 期间字段 */
    private String periodField = "periodid";
    private String periodNumField = "period";

    public AcctPeriodValidator() {

    }

    /**
     * Lets callers whose bills name the cost book, period object and period number fields
     * differently reuse the check.
     */
    public AcctPeriodValidator(String acctField, String periodField, String periodNumField) {
        this.acctField = acctField;
        this.periodField = periodField;
        this.periodNumField = periodNumField;
    }

    @Override
    public void validate() {
        Boolean isCheckPeriod = CalDbParamServiceHelper.getBoolean("fallprice_period_check");
        // With the parameter off, no bill is checked at all.
        if (!isCheckPeriod) {
            return;
        }
        Set<Long> acctIds = new HashSet<>(16);
        // 收集涉及的成本账簿，再批量获取其当前核算期间
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billDyc = entity.getDataEntity();
            DynamicObject acctDyc = billDyc.getDynamicObject(this.acctField);
            DynamicObject billlPeriodDyc = billDyc.getDynamicObject(periodField);
            int billPeriodNum = billDyc.getInt(periodNumField);
            // Bills missing a cost book or period, or with period number 0, are skipped here and
            // again in the second pass, so they never fail this check.
            if (acctDyc == null || billlPeriodDyc == null || billPeriodNum == 0) {
                continue;
            }
            Long acctPk = (Long)acctDyc.getPkValue();
            acctIds.add(acctPk);
        }
        // One batch lookup replaces a query per bill; the map is keyed by cost book pk.
        Map<Long, DynamicObject> acctPeriodsMap = PeriodHelper.getCurrentPeriods(acctIds);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billDyc = entity.getDataEntity();
            DynamicObject acctDyc = billDyc.getDynamicObject(this.acctField);
            DynamicObject billlPeriodDyc = billDyc.getDynamicObject(periodField);
            int billPeriodNum = billDyc.getInt(periodNumField);
            if (acctDyc == null || billlPeriodDyc == null || billPeriodNum == 0) {
                continue;
            }
            DynamicObject curPeriodDyc = acctPeriodsMap.get(acctDyc.getPkValue());
            // A cost book with no current period returned is not checked.
            if (curPeriodDyc == null) {
                continue;
            }
            // 当前期间数字
            int currentPeriodNum = curPeriodDyc.getInt("periodyear") * 100 + curPeriodDyc.getInt("periodnumber");
            // 期间对比判断
            boolean isBeforePeriod = billPeriodNum < currentPeriodNum;
            if (isBeforePeriod) {
                // Both %1$s placeholders receive the current operation's name.
                String msgFmt = ResManager.loadKDString("只能“%1$s”当期及以后的单据，不能“%1$s”往期的单据。", "AcctPeriodValidator_0",
                        "fi-cal-opplugin", new Object[0]);
                addErrorMessage(entity, String.format(msgFmt, getOperationName()));
            }
        }

    }
}
