/*
 * Blocks deletion of data check plans that are still enabled. The transaction step throws on the
 * first enabled plan, so a single enabled plan in a batch stops the whole delete.
 */
package kd.fi.cal.opplugin.datacheck;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;

/**
 * 巡检计划-删除巡检计划
 */
public class DataCheckPlanDeletePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // enable must be loaded for the check in beginOperationTransaction; schedule and job are
        // loaded along with it.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("schedule");
        e.getFieldKeys().add("job");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for(DynamicObject plan : e.getDataEntities()) {
            boolean enable = plan.getBoolean("enable");
            if(enable) {
                throw new KDBizException(ResManager.loadKDString("巡检计划删除失败：只能删除禁用的数据。", "DataCheckPlanRunPlugin_10", "fi-cal-opplugin", new Object[0]));
            }
        }
    }
}
