/*
 * Save and submit plugin for divide basis records, whose dividebasis value is a comma-separated
 * list of balance entity field keys. Validation rejects a record whose key set equals that of any
 * other record. It also adds BaseDataModifyValidator when an existing record's keys change. At
 * transaction start each entity's value is stripped of an outer comma, and a displayname built
 * from the balance fields' display names is stored.
 */
package kd.fi.cal.opplugin.base;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.opplugin.validator.BaseDataModifyValidator;

/**
 *   划分依据的保存和提交的操作
 *
 *
 */
public class DivideBasisSaveOrSubmitOP extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        // Other operation keys bound to this plugin leave dividebasis and displayname untouched.
        if("save".equals(key) || "submit".equals(key)){
            doBefore(e);
        }

    }


    /**
     * 描述：单据到底层持久化前，处理数据：去掉划分依据首尾逗号并生成显示名称
     * @param e
     */
    private void doBefore(BeginOperationTransactionArgs e) {
        DynamicObject[] dynamicObjects = e.getDataEntities();
        DynamicObject dynamicObject = null;

        String dividebasis = null;
        for(int i = 0 ; i < dynamicObjects.length ; i++){
            dynamicObject = dynamicObjects[i];
            dividebasis = dynamicObject.getString("dividebasis");
            // The trimmed value is written back, so ",a,b," is stored as "a,b" and displayname is
            // built from that same string.
            dividebasis = trimComma(dividebasis);
            dynamicObject.set("dividebasis",dividebasis);
            dynamicObject.set("displayname",getDisplayName(dividebasis));
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 校验不存在相同维度的划分依据
        e.addValidator(new AbstractValidator(){

            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    doCheck(dataEntity);
                }
            }

            private void doCheck(ExtendedDataEntity dataEntity) {
                DynamicObject dynamicObject = dataEntity.getDataEntity();
                String dividebasis = dynamicObject.getString("dividebasis");
                String name = dynamicObject.getString("name");
                String number = dynamicObject.getString("number");
                // Throwing here stops validation for the whole batch instead of adding a message
                // to this one entity.
                if(dividebasis == null || name == null || number == null){
                    throw new KDBizException(ResManager.loadKDString("请先检查必录项。","DivideBasisSaveOrSubmitOP_2", "fi-cal-opplugin", new Object[0]));
                }

                String newDivideBasis = trimComma(dividebasis);
                Set<String> newSet = new HashSet<>(16);
                // Both sides become HashSets, so key order and repeats are dropped before
                // comparing: a new "b,a" and a stored "a,b" both give the set of a and b.
                for (String field : newDivideBasis.split(",")) {
                    newSet.add(field);
                }
                // Every other divide basis record is loaded and checked; excluding this entity's
                // own pk keeps an existing record from matching itself.
                QFilter q = new QFilter("id","<>",dynamicObject.getPkValue());
                DynamicObjectCollection oldInfos = QueryServiceHelper.query("cal_bd_dividebasis", "id,number,dividebasis", new QFilter[] { q });
                Set<String> oldSet;
                String oldDivideBasis;
                for (DynamicObject oldInfo : oldInfos) {
                    oldDivideBasis = trimComma(oldInfo.getString("dividebasis"));
                    oldSet = new HashSet<>(16);
                    for (String field : oldDivideBasis.split(",")) {
                        oldSet.add(field);
                    }
                    if (CommonUtils.isSetEqual(newSet, oldSet)) {
                        String msg = String.format(
                                ResManager.loadKDString("存在相同维度的划分依据,编码为%1$s", "DivideBasisSaveOrSubmitOP_0",
                                        "fi-cal-opplugin", new Object[0]),
                                oldInfo.get("number") + "");
                        addErrorMessage(dataEntity, msg);
                        // Only the first matching record is reported for each entity.
                        return;
                    }
                }

                return;
            }
        });

        for (DynamicObject dataEntity : e.getDataEntities()) {
            // One validator for the batch is enough, so the loop stops at the first existing
            // record whose trimmed dividebasis differs from the stored one.
            if (QueryServiceHelper.exists("cal_bd_dividebasis", dataEntity.getPkValue()) && !canModify(dataEntity)) {
                BaseDataModifyValidator validator = new BaseDataModifyValidator();
                String entityKey = billEntityType.getName();
                validator.setOption(this.getOption());
                validator.setEntityType((BasedataEntityType) billEntityType);
                validator.setEntityKey(entityKey);
                validator.setOperationName(ResManager.loadKDString("保存", "DivideBasisSaveOrSubmitOP_1", "fi-cal-opplugin", new Object[0]));
                validator.setOperateKey("save");
                validator.setOperateType("save");
                e.addValidator(validator);
                break;
            }
        }
    }

    /**
     * Compares trimmed strings, not sets, so reordering "a,b" to "b,a" counts as a modification
     * here although the duplicate check treats them as equal; a missing stored row returns false.
     */
    private boolean canModify(DynamicObject info) {
        DynamicObject oldInfo = BusinessDataServiceHelper.loadSingle(
                info.getPkValue(), "cal_bd_dividebasis",
                "id,dividebasis");
        if (oldInfo != null) {
            String dividebasis = trimComma(info.getString("dividebasis"));
            String oldDividebasis = trimComma(oldInfo.getString("dividebasis"));
            if (dividebasis.equals(oldDividebasis)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keys are looked up on cal_bal under the new balance model, otherwise on cal_balance. Each
     * non-empty key must be a property of that entity. With no key at all, the name is empty.
     */
    private String getDisplayName(String dividebasis) {
        StringBuilder displayname = new StringBuilder();

        String balanceEntity = CalBalanceModelHelper.isNewBalance() ? "cal_bal" : "cal_balance";
        MainEntityType entitytype = EntityMetadataCache.getDataEntityType(balanceEntity);
        String[] divideBasisArr = dividebasis.split(",");
        for(String s : divideBasisArr){
            if (StringUtils.isEmpty(s)) {
                continue;
            }
            IDataEntityProperty pro = entitytype.findProperty(s);
            displayname.append(pro.getDisplayName()).append('+');
        }
        // Each name is followed by '+' and the last one is cut off: keys "a,,b" give "A+B", where
        // A and B are the property display names.
        return displayname.length() == 0 ? "" : displayname.substring(0,displayname.length() - 1);
    }

    /**
     * Removes at most one comma from each end: ",,a,," becomes ",a,", and a lone "," becomes an
     * empty string.
     */
    private String trimComma(String dividebasis) {
        if(dividebasis.startsWith(",")){
            dividebasis = dividebasis.substring(1,dividebasis.length());
        }
        if(dividebasis.endsWith(",")){
            dividebasis = dividebasis.substring(0,dividebasis.length() - 1);
        }

        return dividebasis;
    }

}
