/*
 * Stops the deletion of cost adjustment bills that were generated from other documents. Each
 * bill's entry rows are scanned in order. The first row whose srcbizentityobject is
 * aca_wipadjustbill, sca_unabsorbdiff or sca_finishdiffbill adds one message through addMessage
 * and ends the scan.
 */
package kd.fi.cal.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CostAdjustBillDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] billInfos = this.getDataEntities();

        for (ExtendedDataEntity billInfo : billInfos) {
            DynamicObject billObject = billInfo.getDataEntity();
            DynamicObjectCollection entry = billObject.getDynamicObjectCollection("entryentity");
            // Rows with any other source, and bills with no rows, add nothing.
            for (DynamicObject dynamicObject : entry) {
                String srcbizentityobject = dynamicObject.getString("srcbizentityobject");
                // 删除单据类型校验
                if ("aca_wipadjustbill".equals(srcbizentityobject)) {
                    addMessage(billInfo, ResManager.loadKDString("系统生成的成本调整单不允许手工删除。",
                            "CostAdjustBillDeleteValidator_2", "fi-cal-opplugin", new Object[0]));
                    // Breaking here keeps it to one message per bill, even when several rows
                    // match.
                    break;
                } else if ("sca_unabsorbdiff".equals(srcbizentityobject)
                        || "sca_finishdiffbill".equals(srcbizentityobject)) {
                    addMessage(billInfo,
                            ResManager.loadKDString("完工结算差异单和未吸收费用差异单生成的标准成本差异单不允许删除。",
                                    "CostAdjustBillDeleteValidator_0", "fi-cal-opplugin", new Object[0]));
                    break;
                }

            }

        }
    }

}
