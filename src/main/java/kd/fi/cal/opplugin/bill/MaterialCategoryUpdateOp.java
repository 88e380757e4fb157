/*
 * Loads the organisation, cost account, material, owner, stock type and storage organisation
 * fields a bill needs, then passes the bills to MaterialCategoryHandle.handle4Bill inside the
 * transaction. The bill's entity name decides which organisation field is used and whether the
 * material fields are read from the header or from an entry collection.
 */
package kd.fi.cal.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.MaterialCategoryHandle;

/**
 * @Description 更新物料分类
 */
public class MaterialCategoryUpdateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        String entity = billEntityType.getName();
        String entryKey = getBillEntryKey(entity);
        // Price provision and revision bills use "org"; every other entity uses "calorg".
        if ("cal_price_provbill".equals(entity) || "cal_price_revbill".equals(entity)) {
            e.getFieldKeys().add("org");
        } else {
            e.getFieldKeys().add("calorg");
        }
        e.getFieldKeys().add("costaccount");
        // A null entry key means these fields are loaded from the header, not from an entry.
        if (entryKey == null) {
            e.getFieldKeys().add("owner");
            e.getFieldKeys().add("material");
            e.getFieldKeys().add("stocktype");
        } else {
            e.getFieldKeys().add(entryKey + ".material");
            e.getFieldKeys().add(entryKey + ".owner");
            e.getFieldKeys().add(entryKey + ".stocktype");
        }

        // Entities on the handle's list load storageorgunit from the header; other entities load
        // it from the entry, and entities with a null entry key that are not on the list do not
        // load it.
        if (MaterialCategoryHandle.getHeadStorageorgunitEntitys().contains(entity)) {
            e.getFieldKeys().add("storageorgunit");
        } else {
            if (StringUtils.isNotEmpty(entryKey)) {
                e.getFieldKeys().add(entryKey + ".storageorgunit");
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        MaterialCategoryHandle.handle4Bill(bills);
    }

    /**
     * The default is "entry"; four listed entities use "entryentity", and four balance-type
     * entities return null.
     */
    private static String getBillEntryKey(String entity) {
        String entryKey = "entry";
        if ("cal_costadjust_subentity".equals(entity) || "cal_costadjustbill".equals(entity)
                || "cal_stdcostdiffbill".equals(entity) || "cal_initbill".equals(entity)) {
            entryKey = "entryentity";
        } else if ("cal_bal".equals(entity) || "cal_balance".equals(entity) || "cal_standcost_bal".equals(entity)
                || "cal_costdiffgroupbill".equals(entity)) {
            entryKey = null;
        }
        return entryKey;
    }

}
