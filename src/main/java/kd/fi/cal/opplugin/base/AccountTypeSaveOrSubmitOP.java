/*
 * Registers validators for saving or submitting account-type settings and loads the entry fields
 * they read. A plain save adds no validators, while a submit or an import-tagged save adds an
 * inline entry check plus AccountTypeDuplicateValidator bound to getMainEntityName. getMainKey and
 * getMainEntityName let subclasses reuse the flow for another field and entity.
 */
package kd.fi.cal.opplugin.base;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.opplugin.validator.AccountTypeDuplicateValidator;

public class AccountTypeSaveOrSubmitOP extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        e.getFieldKeys().add("calrange");
        e.getFieldKeys().add("entry.material");
        e.getFieldKeys().add("entry.materialgroup");
        e.getFieldKeys().add("entry.seq");
        e.getFieldKeys().add(getMainKey());
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        Map<String,String> map = this.getOption().getVariables();
        boolean importFlag = false;
        // Only the presence of the importtype variable matters, not its value.
        if(map != null && map.containsKey("importtype")){
            importFlag = true;
        }
        String key = (String)operateMeta.get("type");
        // Returning here leaves an interactive save without either validator, so those rules are
        // enforced only on other operations or on import.
        if("save".equals(key) && !importFlag){
            return;
        }
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity: dataEntities) {
                    doCheck(dataEntity);
                }
            }
            private void doCheck(ExtendedDataEntity dataEntity) {

                DynamicObject dynamicObject = dataEntity.getDataEntity();
                DynamicObjectCollection coll = dynamicObject.getDynamicObjectCollection("entry");
                // i counts entries from zero and messages show i+1, so the third entry is reported
                // as row 3.
                int i = 0;
                Set<String> materialNumbers = new HashSet<>();
                for(DynamicObject entry : coll){

                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                    // The two conditions exclude each other, so a single entry raises at most one
                    // of these two messages.
                    if(material== null && materialGroup == null){
                        String errMsg = String.format(ResManager.loadKDString("第%1$s行分录，物料和物料分类不能同时为空。","AccountTypeSaveOrSubmitOP_1","fi-cal-opplugin",new Object[0]),i+1);
                        addErrorMessage(dataEntity, errMsg);
                    }
                    if(material!= null && materialGroup != null){
                        String errMsg = String.format(ResManager.loadKDString("第%1$s行分录，物料和物料分类只能维护一个。","AccountTypeSaveOrSubmitOP_3","fi-cal-opplugin",new Object[0]),i+1);
                        addErrorMessage(dataEntity, errMsg);
                    }

                    //对于物料进行唯一性校验，不能重复
                    if(material != null){
                        String materialNumber  = material.getString("number");
                        // Set.add returns false on a repeat. For numbers A, B, A, only row 3 is
                        // reported, not the first A, and group entries are never checked for
                        // duplicates.
                        if(!materialNumbers.add(materialNumber)){
                            String errMsg = String.format(ResManager.loadKDString("第%1$s行分录，有重复的物料编码: ","AccountTypeSaveOrSubmitOP_2","fi-cal-opplugin",new Object[0]),i+1) + materialNumber;
                            addErrorMessage(dataEntity, errMsg);
                        }
                    }
                    i++;
                }
            }
        });

        AccountTypeDuplicateValidator validator = new AccountTypeDuplicateValidator();
        // The duplicate validator is pointed at the entity name from getMainEntityName, so a
        // subclass override changes which entity it checks.
        validator.setEntity(getMainEntityName());
        e.addValidator(validator);
    }

    /**
     * This is the field key that onPreparePropertys loads, and subclasses override it to name
     * their own field.
     */
    public String getMainKey(){
        return "entry.accounttype";
    }

    public String getMainEntityName(){
        return "cal_bd_accounttype";
    }

}
