/*
 * Lets a balance-recalculation operation overwrite dimension field values. onPreparePropertys
 * loads the cost account, calculation range, account type, dimension and organization fields, plus
 * every dimension field that CalBalanceModelHelper lists. beforeExecuteOperationTransaction then
 * passes the loaded entities to AccountTypeHelperNew, which does the overwriting.
 */
package kd.fi.cal.opplugin.balance;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.cal.common.helper.AccountTypeHelperNew;
import kd.fi.cal.common.helper.CalBalanceModelHelper;

/**
* 核算余额重算，覆盖维度字段值
*/
public class BalReCalCoverDimValOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("calrange.id");
        e.getFieldKeys().add("accounttype");
        e.getFieldKeys().add("caldimension.id");
        e.getFieldKeys().add("calorg.id");
        List<String> dims = CalBalanceModelHelper.getDimFieldList(Boolean.FALSE);
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_bal");
        // Each dimension is looked up in the cal_bal metadata. A basedata property is loaded
        // through its ".id" subfield and any other property by its plain key, so the helper can
        // read its raw value.
        for(String dim : dims){
            if (entityType.findProperty(dim) instanceof BasedataProp){
                e.getFieldKeys().add(dim + ".id");
            } else {
                e.getFieldKeys().add(dim);
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        AccountTypeHelperNew accountTypeHelperNew = new AccountTypeHelperNew(datas,Boolean.TRUE);
        //维度覆盖值处理
        accountTypeHelperNew.handleCalRangeAccountType4NewBal();
    }
}
