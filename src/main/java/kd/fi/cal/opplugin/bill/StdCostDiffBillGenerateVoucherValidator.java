/*
 * Checks bills of this type before a voucher is generated from them, and attaches an error message
 * to each bill that fails. validate() goes through the bills one at a time. A missing accounting
 * org or create type ends that bill's checks. Otherwise it rejects write-off bills under two
 * discharge types, bill-sync bills, a missing cost account, a cost account with no current period,
 * and a book date earlier than the current period's begin date. The discharge type per org and the
 * current period per cost account come from the two helper methods, which keep them in
 * per-instance maps.
 */
package kd.fi.cal.opplugin.bill;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.DischargeTypeEnum;
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 标准成本差异单：生成凭证校验
 */
@Deprecated
public class StdCostDiffBillGenerateVoucherValidator extends AbstractValidator {
    /**
     * Current period per cost account id, filled by getCurrentPeriod and kept for the life of this
     * validator instance.
     */
    private Map<Long, DynamicObject> currentPeriodCache = new HashMap<>(16);
    /**
     * Discharge type per accounting org id, filled by getDisChargeType, so bills that share an org
     * reuse one parameter lookup.
     */
    private Map<Long, String> disChargeTypeCache = new HashMap<>(16);

    /**
     * 规则执行入口
     */
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("calorg");
            String createtype = (String) dataEntity.getValue("createtype");
            if (null == org || null == createtype || "".equals(createtype)) {
                addMessage(dataEntity, ResManager.loadKDString("请输入核算组织和创建类型。", "CostAdjustBillGenerateVoucherValidator_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                // Only this bill skips the remaining checks; later bills are still checked.
                continue;
            }

            String dischargetype = getDisChargeType(org.getLong("id"));
            boolean isWriteOff = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype) || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype);
            // A write-off create type counts only when the first entry has a non-empty source bill
            // number. When that number is empty, isWriteOff becomes false and the bill skips the
            // discharge-type rejection below.
            boolean notRedWfCreated = !"".equals(dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").get(0).getString("srcbillnum"));
            isWriteOff = isWriteOff && notRedWfCreated;
            String msgFormat;

            // Raised only when both conditions hold. The checks that follow do not stop on earlier
            // errors, so one bill can collect several messages.
            if ((DischargeTypeEnum.BILLCOMECLEAR.getValue().equals(dischargetype) || DischargeTypeEnum.BEGINPERIODCLEAR.getValue().equals(dischargetype)) && isWriteOff) {
                msgFormat = ResManager.loadKDString("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的标准成本差异单不允许手工生成凭证，凭证统一由应付模块处理。", "CostAdjustBillGenerateVoucherValidator_7", "fi-cal-opplugin", new Object[0]);
                addMessage(dataEntity, msgFormat, ErrorLevel.Error);
            }

            if (CostAdjustBilCreateTypeEnum.BILL_SYNC.getValue().equals(createtype)) {
                msgFormat = ResManager.loadKDString("单据同步的差异单不允许生成凭证，统一用核算成本记录进行生成。", "CostAdjustBillGenerateVoucherValidator_6", "fi-cal-opplugin", new Object[0]);
                addMessage(dataEntity, msgFormat, ErrorLevel.Error);
            }

            Date bookdate = (Date) dataEntity.getValue("bookdate");
            DynamicObject costAccount = (DynamicObject) dataEntity.getValue("costaccount");
            // The period check runs only when a cost account is present, because getCurrentPeriod
            // reads the account's id.
            if (costAccount == null) {
                addMessage(dataEntity, ResManager.loadKDString("成本账簿不能为空。", "CostAdjustBillSubmitOp_30", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                DynamicObject currentPeriod = getCurrentPeriod(dataEntity);
                if (null == currentPeriod) {
                    addMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                } else {
                    Date periodBeginDate = currentPeriod.getDate("begindate");
                    // A book date equal to the period's begin date passes; only an earlier date is
                    // rejected.
                    if (bookdate.compareTo(periodBeginDate) < 0) {
                        addMessage(dataEntity, ResManager.loadKDString("记账日期必须大于等于当前期间。", "CostAdjustBillDeleteVoucherValidator_2", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                }
            }
        }
    }

    /**
     * 拿到当前期间.
     */
    private DynamicObject getCurrentPeriod(ExtendedDataEntity dataEntity) {
        DynamicObject costaccount = (DynamicObject) dataEntity.getValue("costaccount");
        // Precondition: the bill has a cost account. validate() calls this only after checking
        // that costaccount is non-null.
        DynamicObject period = this.currentPeriodCache.get(costaccount.getLong("id"));
        if (null == period) {
            period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            this.currentPeriodCache.put(costaccount.getLong("id"), period);
        }
        return period;
    }

    /**
     * get暂估处理方式
     */
    private String getDisChargeType(Long calorgid) {
        // Keyed by org id, so bills under the same org read the parameter once per validator
        // instance when it is found.
        String dischargetype = this.disChargeTypeCache.get(calorgid);
        if (dischargetype == null) {
            // Parameter lookup scoped by the accounting org id, with 0 as the fourth argument. The
            // result may be null, and the check in validate() then treats it as neither discharge type.
            dischargetype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10",
                    calorgid, 0L, "dischargetype");
            this.disChargeTypeCache.put(calorgid, dischargetype);
        }
        return dischargetype;
    }
}
