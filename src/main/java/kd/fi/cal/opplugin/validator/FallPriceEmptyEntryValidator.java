/*
 * Checks the entries of fall-price bills that are not opening bills, have an org, and whose org's
 * provall application parameter is false. Each entry with a zero fall-price scale gets a row
 * message, and the bill also fails if no entry has a replenish amount.
 */
package kd.fi.cal.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.helper.ParamsHelper;

public class FallPriceEmptyEntryValidator extends AbstractValidator {
    /**
     * 非期初单据且核算组织未启用全部计提时：分录跌价比例必须填写，且补提金额不能全部为空。
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject billDyc = billInfo.getDataEntity();
            boolean isInitBill = billDyc.getBoolean("isinitbill");
            if (isInitBill) {
                continue;
            }

            DynamicObject calOrgDyc = billDyc.getDynamicObject("org");
            if (calOrgDyc == null) {
                continue;
            }
            // When the org's provall parameter is true, both entry checks are skipped for the
            // bill.
            Boolean provAll = (Boolean)ParamsHelper.getAppParam((Long)calOrgDyc.getPkValue(), "provall");
            if (provAll){
                continue;
            }

            //有以下两种情况提示给用户
            boolean emptyEntry = false;
            DynamicObjectCollection entryDycs = billDyc.getDynamicObjectCollection("entry");
            for (int i = 0; i < entryDycs.size(); i++) {
                DynamicObject entryInfo = entryDycs.get(i);
                BigDecimal scale = entryInfo.getBigDecimal("fallpricescale");
                if (scale.compareTo(BigDecimal.ZERO) == 0) {
                    String msg = String.format(ResManager.loadKDString("“物料明细”第“%1$s”行，请填写跌价比例", "FallPriceFieldValidator_16",
                        "fi-cal-opplugin"), i + 1);
                    addErrorMessage(billInfo, msg);
                }
            }

            // emptyEntry ends true only when every entry's replenish amount is null or zero; the
            // first non-zero amount sets it false and stops the loop. A bill with no entries keeps
            // the initial false and gets no message.
            for (DynamicObject entryDyc : entryDycs) {
                BigDecimal repAmount = entryDyc.getBigDecimal("replenishamount");
                if (repAmount == null || repAmount.compareTo(BigDecimal.ZERO)  == 0) {
                    emptyEntry = true;
                } else {
                    emptyEntry = false;
                    break;
                }
            }
            if(emptyEntry) {
                addErrorMessage(billInfo,
                    ResManager.loadKDString("请填写 “单据体”。", "FallPriceEmptyEntryValidator_0", "fi-cal-opplugin"));
            }

        }
    }
}
