/*
 * Validates bills for the delete-voucher operation. A bill missing calorg or createtype gets an
 * error and no further checks. Otherwise the org's dischargetype application parameter is read.
 * When that value is set and is not "C", a purchase or outsourcing write-off bill under the
 * "deletevoucher" key is blocked. Each bill whose cost account has no current period is also
 * flagged.
 */
package kd.fi.cal.opplugin.validator;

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
 * 核算组差异调整单，删除凭证OP插件校验器
 */
public class GroupDiffBillDeleteVoucherValidator extends AbstractValidator {
    
    /**
     * Caches cost account id to current period for the life of this validator. A null period is
     * stored but still counts as a miss, so only found periods save a repeat lookup.
     */
    private Map<Long, DynamicObject> currentPeriodCache = new HashMap<>(16);
    @Override
    public void validate(){
        // This local array shadows the inherited dataEntities field, and both refer to the same
        // batch.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("calorg");
            String createtype = (String) dataEntity.getValue("createtype");
            if(null == org || null == createtype || "".equals(createtype)){
                addMessage(dataEntity, ResManager.loadKDString("请输入核算组织、创建类型。",
                        "CostAdjustBillDeleteVoucherValidator_0", "fi-cal-opplugin"), ErrorLevel.Error);
                continue;
            }
            //暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的单据不允许手工删除凭证
            Long orgId = (Long) org.get("id");
            // The parameter is read again for every bill, with no caching by org.
            String dischargetype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", "10", orgId, 0L, "dischargetype");
            boolean isWriteOff = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype) || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype);
            String operateKey = getOperateKey();
            // A null dischargetype skips this check, so the bill goes on to the period check.
            if(null != dischargetype && !"C".equals(dischargetype) && isWriteOff && "deletevoucher".equals(operateKey)){
                addMessage(dataEntity, ResManager.loadKDString("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的成本调整单不允许手工删除凭证，凭证统一由应付模块处理。",
                        "CostAdjustBillDeleteVoucherValidator_1", "fi-cal-opplugin"), ErrorLevel.Error);
            }
            // This check runs even after the write-off error, so one bill can receive both
            // messages.
            DynamicObject currentPeriod = getCurrentPeriod(dataEntity);
            if(null == currentPeriod){
                addMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化。",
                        "CostAdjustBillSubmitOp_0", "fi-cal-opplugin"), ErrorLevel.Error);
            }
        }
    }

    private DynamicObject getCurrentPeriod(ExtendedDataEntity dataEntity){
        // The bill must have a cost account, because a null one throws NullPointerException on
        // getLong.
        DynamicObject costaccount = (DynamicObject) dataEntity.getValue("costaccount");
        DynamicObject period = currentPeriodCache.get(costaccount.getLong("id"));
        if (null == period){
            period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            currentPeriodCache.put(costaccount.getLong("id"), period);
        }
        return period;
    }
}
