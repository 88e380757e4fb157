/*
 * On the bizdisable operation, before the transaction runs, every record is set to enable "0",
 * stamped with the current user and time, and saved. A validator rejects records that are already
 * disabled. onPreparePropertys loads the fields these steps read and write.
 */
package kd.fi.cal.opplugin.base;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 政策维度：禁用
 *
 */
public class CalPolicyDisableOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //单据属性界面的字段 Key
        e.getFieldKeys().add("enable");
        // The validator and doBeforeDisable read and write these fields, so they must be loaded
        // with the data entities.
        e.getFieldKeys().add("forbidden");
        e.getFieldKeys().add("forbiddentime");
        e.getFieldKeys().add("createtime");
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String key = e.getOperationKey();
        // Other operation keys leave the records unchanged.
        if("bizdisable".equals(key)){
            doBeforeDisable(e);
        }
    }

    private void doBeforeDisable(BeforeOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        DynamicObject dynamicObject = null;
        //禁用时存储当前用户、当前时间
        String userId = RequestContext.get().getUserId();
        // The user is loaded once and shared by every record in the batch.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        Date date = new Date();
        // One timestamp is shared, so all records disabled together carry the same disable time.
        Timestamp time = new Timestamp(date.getTime());
        for (int i = 0; i < dynamicObjects.length; i++) {
            dynamicObject = dynamicObjects[i];
            //禁用，状态为0
            dynamicObject.set("enable","0");
            dynamicObject.set("forbidden",user);
            dynamicObject.set("forbiddentime",time);
        }
        //保存单据
        SaveServiceHelper.save(dynamicObjects);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    doCheck(dataEntity);
                }
            }

            private void doCheck(ExtendedDataEntity dataEntity) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                // Compares against the string "0", the same value doBeforeDisable writes.
                if ("0".equals(dynamicObject.get("enable"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("数据已是禁用状态。","CalPolicyDisableOP_0","fi-cal-opplugin", new Object[0]));
                }
            }
        });

    }
}
