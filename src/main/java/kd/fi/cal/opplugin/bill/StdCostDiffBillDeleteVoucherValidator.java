/*
 * Validates deleting vouchers from standard cost difference bills. For each bill it requires a
 * costing organisation and a create type. It blocks a manual voucher delete on write-off bills
 * when the organisation's discharge type is set and is not "C". It also rejects bills whose book
 * date falls before the cost account's current period. Current periods are cached per cost account
 * for the life of the validator.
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
import kd.fi.cal.common.helper.PeriodHelper;

/**
 * 标准成本差异单删除凭证校验
 */
public class StdCostDiffBillDeleteVoucherValidator extends AbstractValidator {
    /**
     * This cache is keyed by cost account id; a stored null reads back as a miss, so an account
     * without a current period is looked up again on each bill.
     */
    private Map<Long, DynamicObject> currentPeriodCache = new HashMap<>(16);
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = (DynamicObject)dataEntity.getValue("calorg");
            String createtype = (String)dataEntity.getValue("createtype");
            // An empty create type counts as missing, and continue skips every later check for
            // that bill.
            if (null == org || null == createtype || "".equals(createtype)) {
                this.addMessage(dataEntity, ResManager.loadKDString("请输入核算组织、创建类型。", "CostAdjustBillDeleteVoucherValidator_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                continue;
            }

            Long orgId = (Long)org.get("id");
            String dischargetype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D","10", orgId, 0L,"dischargetype");
            // A bill counts as a write-off only for the purchase or outsourcing write-off create
            // types and only when its first entry's srcbillnum is not the empty string.
            boolean isWriteOff = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype) || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype);
            boolean notRedWfCreated = !"".equals(dataEntity.getDataEntity().getDynamicObjectCollection("entryentity").get(0).getString("srcbillnum"));
            isWriteOff = isWriteOff && notRedWfCreated;
            String operateKey = getOperateKey();
            // All four conditions must hold: a non-null discharge type other than "C", a write-off
            // bill, and the operation key "deletevoucher".
            if (null != dischargetype && !"C".equals(dischargetype) && isWriteOff &&
                    "deletevoucher".equals(operateKey)) {
                this.addMessage(dataEntity, ResManager.loadKDString("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的成本调整单不允许手工删除凭证，凭证统一由应付模块处理。",
                        "CostAdjustBillDeleteVoucherValidator_1", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
            }

            Date bookdate = (Date)dataEntity.getValue("bookdate");
            DynamicObject currentPeriod = this.getCurrentPeriod(dataEntity);
            if (null == currentPeriod) {
                this.addMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
            } else {
                Date periodBeginDate = currentPeriod.getDate("begindate");
                // Only a book date strictly earlier than the period begin date fails; a book date
                // equal to the begin date passes.
                if (bookdate.compareTo(periodBeginDate) < 0) {
                    this.addMessage(dataEntity, ResManager.loadKDString("不能删除核算已结账期间的凭证", "CostAdjustBillDeleteVoucherValidator_3", "fi-cal-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Looks up the current period by the bill's cost account id through the cache, calling
     * PeriodHelper only on a miss.
     */
    private DynamicObject getCurrentPeriod(ExtendedDataEntity dataEntity) {
        DynamicObject costaccount = (DynamicObject)dataEntity.getValue("costaccount");
        DynamicObject period = this.currentPeriodCache.get(costaccount.getLong("id"));
        if (null == period) {
            period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            this.currentPeriodCache.put(costaccount.getLong("id"), period);
        }
        return period;
    }
}
