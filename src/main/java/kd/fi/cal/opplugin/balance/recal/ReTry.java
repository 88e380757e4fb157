/*
 * Re-sends balance recalculation tasks to the `fi.cal.recal_queue` queue. A validator rejects any
 * task that `CalBalReCalCache` reports as running. Each remaining task's key is then published as
 * a JSON object under `taskid`, and its status is set to "E". After the publisher is closed, all
 * the tasks are saved together.
 */
package kd.fi.cal.opplugin.balance.recal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.balance.recal.CalBalReCalCache;

/**
 * @Description 余额表重算重试 op
 */
public class ReTry extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // `status` must be loaded, because it is changed and saved in `beginOperationTransaction`.
        e.getFieldKeys().add("status");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] datas = this.getDataEntities();
                for(ExtendedDataEntity data : datas) {
                    Object pk = data.getDataEntity().getPkValue();
                    if(CalBalReCalCache.isRunning(pk)) {
                        addErrorMessage(data, ResManager.loadKDString("消息在消费中，请勿重试", "ReTry_0", "fi-cal-opplugin", new Object[0]));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // 消息发送
        MessagePublisher pub = MQFactory.get().createSimplePublisher("fi", "fi.cal.recal_queue");
        try {
            for(DynamicObject data : datas) {
                // The initial capacity of 1 matches the single `taskid` entry.
                JSONObject param = new JSONObject(1);
                param.put("taskid", data.getPkValue());
                pub.publish(param.toJSONString());
                data.set("status", "E");
            }
        } finally {
            if(pub != null) {
                pub.close();
            }
        }
        // 更新状态
        SaveServiceHelper.save(datas);
    }

}
