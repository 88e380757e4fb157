/*
 * Validates bills for the generate-voucher operation. A bill without calorg or createtype gets an
 * error and is skipped. Otherwise the org's dischargetype application parameter decides the next
 * check: when it is set and is not "C", a purchase or outsourcing write-off bill under the
 * "generatevoucher" key is refused. Every bill that passes the first check is then checked for a
 * current period on its cost account, using a per-instance cache.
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
 * 核算组差异调整单，生成凭证OP插件校验器
 */
public class GroupDiffBillGenerateVoucherValidator extends AbstractValidator {
    
    /**
     * Maps cost account id to current period for the life of this validator. A null result is
     * stored but still triggers a new lookup on the next call.
     */
    private Map<Long, DynamicObject> currentPeriodCache = new HashMap<>(16);
    @Override
    public void validate(){
        // This local array shadows the inherited dataEntities field.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = (DynamicObject) dataEntity.getValue("calorg");
            String createtype = (String) dataEntity.getValue("createtype");
            if(null == org || null == createtype || "".equals(createtype)){
                addMessage(dataEntity, ResManager.loadKDString("请输入核算组织和创建类型。",
                        "CostAdjustBillGenerateVoucherValidator_0", "fi-cal-opplugin"), ErrorLevel.Error);
                continue;
            }
            Long orgId = (Long) org.get("id");
            String paramEidtion = "10";
            // The parameter is fetched for each bill with the same edition value of "10".
            String dischargetype = (String) SystemParamServiceHelper.getAppParameter("/KIUHEXROK3D", paramEidtion, orgId, 0L, "dischargetype");
            boolean isWriteOff = CostAdjustBilCreateTypeEnum.PUR_WIRTEOFF.getValue().equals(createtype) || CostAdjustBilCreateTypeEnum.OM_WRITEOFF.getValue().equals(createtype);
            //暂估冲回方式为，“月初一次冲回”或“单到冲回”时，创建类型是“采购核销”，“委外核销”的差异单，生成凭证的时候提示：（暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的差异单不允许手工生成凭证，凭证统一由应付模块处理）
            if(null != dischargetype && !"C".equals(dischargetype)) {
                if (isWriteOff) {
                    String operateKey = getOperateKey();
                    if ("generatevoucher".equals(operateKey)) {
                        String msg = ResManager.loadKDString("暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的差异单不允许手工生成凭证，凭证统一由应付模块处理。",
                                "CostAdjustBillGenerateVoucherValidator_20", "fi-cal-opplugin");
                        addMessage(dataEntity, msg , ErrorLevel.Error);
                    }
                }
            }
            // This check runs whether or not the write-off error was added, so one bill can get
            // both errors.
            DynamicObject currentPeriod = getCurrentPeriod(dataEntity);
            if(null == currentPeriod){
                addMessage(dataEntity, ResManager.loadKDString("成本账簿未结束初始化。",
                        "CostAdjustBillSubmitOp_0", "fi-cal-opplugin"), ErrorLevel.Error);
            }
        }
    }

    private DynamicObject getCurrentPeriod(ExtendedDataEntity dataEntity){
        // A bill without a cost account throws NullPointerException on getLong.
        DynamicObject costaccount = (DynamicObject) dataEntity.getValue("costaccount");
        DynamicObject period = currentPeriodCache.get(costaccount.getLong("id"));
        if (null == period){
            period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            currentPeriodCache.put(costaccount.getLong("id"), period);
        }
        return period;
    }
}
