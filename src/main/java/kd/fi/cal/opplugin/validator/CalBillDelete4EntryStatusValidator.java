/*
 * Adds one message to each selected bill that has at least one entry row whose entrystatus is "D"
 * or "E", so deleting it is refused until costing finishes.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 核算状态是即时核算中的不允许删除。
 */
public class CalBillDelete4EntryStatusValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] billInfos = getDataEntities();
        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObjectCollection entry = billInfo.getDataEntity().getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entry) {
                String entryStatus = dynamicObject.getString("entrystatus");
                if ("D".equals(entryStatus) || "E".equals(entryStatus)) {
                    this.addMessage(billInfo, ResManager.loadKDString("单据即时核算中，暂时不允许删除，请稍后重试。",
                            "CalBillDelete4EntryStatusValidator_0", "fi-cal-opplugin", new Object[0]));
                    // One matching row is enough for the bill, and the break keeps a second
                    // matching row from adding the same message again.
                    break;
                }
            }
        }
    }

}
