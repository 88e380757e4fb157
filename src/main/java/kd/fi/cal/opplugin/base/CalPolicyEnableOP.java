/*
 * On the bizenable operation, before the transaction runs, every record is set to enable "1", its
 * disabling user and time are cleared, and the records are saved. A validator rejects records that
 * are already enabled, and onPreparePropertys loads the three fields involved.
 */
package kd.fi.cal.opplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 政策维度：启用
 *
 */
public class CalPolicyEnableOP extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //单据属性界面的字段 Key
        e.getFieldKeys().add("enable");
        // Both the enable step and the validator use these fields, so they must be loaded with the
        // records.
        e.getFieldKeys().add("forbidden");
        e.getFieldKeys().add("forbiddentime");
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String key = e.getOperationKey();
        // Other operation keys leave the records untouched.
        if("bizenable".equals(key)){
            doBeforeEnable(e);
        }
    }

    private void doBeforeEnable(BeforeOperationArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        DynamicObject dynamicObject = null;
        for (int i = 0; i < dynamicObjects.length; i++) {
            dynamicObject = dynamicObjects[i];
            //启用，状态为1
            dynamicObject.set("enable","1");
            // Clearing both fields removes the user and time stored when the record was disabled.
            dynamicObject.set("forbidden",null);
            dynamicObject.set("forbiddentime",null);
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
                // Compares against the string "1", the value doBeforeEnable writes.
                if ("1".equals(dynamicObject.get("enable"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("数据已是启用状态。", "CalPolicyEnableOP_0", "fi-cal-opplugin", new Object[0]));
                }
            }
        });

    }
}
