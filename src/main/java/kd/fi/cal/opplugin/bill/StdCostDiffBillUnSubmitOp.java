/*
 * Resets the entry status of every entry in each bill being unsubmitted to "A" inside the
 * operation transaction. It loads srcsys and entryentity.entrystatus for this.
 */
package kd.fi.cal.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public class StdCostDiffBillUnSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keeps the field keys the base class adds before this class adds its own.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("srcsys");//线上线下标识
        e.getFieldKeys().add("entryentity.entrystatus");//单据分录状态
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costAdjustBill = e.getDataEntities();
        for (int i = 0; i < costAdjustBill.length; i++) {
            DynamicObject info = costAdjustBill[i];
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            // Each entry is reset, including bills whose entries are already "A"; an empty entry
            // collection leaves the bill unchanged.
            for (DynamicObject entryDyc : entrys) {
                entryDyc.set("entrystatus", "A");
            }
        }
    }

}
