/*
 * Save plugin for cost account types. It blocks a change of groupcosttype on a type that any cost
 * account uses through booktype. It rebuilds all group records when the isingroup flag of a
 * referenced type changes. The flag is raised in beginOperationTransaction as an option variable
 * and acted on in afterExecuteOperationTransaction.
 */
package kd.fi.cal.opplugin.base;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 成本账簿类别保存服务
 *
 */
public class CostAccountTypeSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * Set at most once per operation; its presence alone triggers the rebuild.
     */
    private static final String NEED_REFRESHGROUPRECORD = "need_refreshgrouprecord";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
                    final DynamicObject info = extendedDataEntity.getDataEntity();
                    // 新增保存
                    Long actBillId = info.getLong("id");
                    // A new entity (id null or 0) has no stored type to compare, so it is skipped
                    // and the entities after it are still checked.
                    if (actBillId == null || Long.compare(0, actBillId) == 0) {
                        continue;
                    }
                    // The stored groupcosttype is compared with the incoming one after trimComma
                    // is applied to both.
                    DynamicObject accountTypeObj = QueryServiceHelper.queryOne("cal_bd_costaccounttype", "groupcosttype",
                            new QFilter("id", QCP.equals, actBillId).toArray());
                    String oldGroupType = CommonUtils.trimComma(accountTypeObj.getString("groupcosttype"));
                    String newGroupType = CommonUtils.trimComma(info.getString("groupcosttype"));
                    // 分组成本不一致，账簿引用了该类别，不能修改
                    if (!oldGroupType.equals(newGroupType)) {
                        // The reference query runs only when the value changed; one referencing
                        // cost account is enough to reject the entity.
                        DynamicObject accountObj = QueryServiceHelper.queryOne("cal_bd_costaccount", "id",
                                new QFilter("booktype", QCP.equals, actBillId).toArray());
                        if (accountObj != null) {
                            this.addErrorMessage(extendedDataEntity,
                                    ResManager.loadKDString("成本账簿类别已经被引用，账簿类别不允许修改。",
                                            "CostAccountTypeSavePlugin_0", "fi-cal-opplugin", new Object[0]));
                        }

                    }

                }

            }
        });

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        for (DynamicObject type : e.getDataEntities()) {
            // Entities not loaded from the database are new and cannot be referenced yet, so they
            // are skipped.
            if (type.getDataEntityState().getFromDatabase()) {
                // 查询原单
                DynamicObject oldType = BusinessDataServiceHelper.loadSingle(type.getPkValue(), "cal_bd_costaccounttype");
                // 账簿类别有被引用，并且是否参与分组标识变化，重建分组记录
                if (isRefered(type.getPkValue()) && oldType.getBoolean("isingroup") != type.getBoolean("isingroup")) {
                    getOption().setVariableValue(NEED_REFRESHGROUPRECORD, "true");
                    // 只要有一张单据有变化，就重跑
                    return;
                }

            }
        }
    }

    /*
     * 成本账簿是否有引用此类别
     */
    private boolean isRefered(Object typeId) {
        QFilter filter = new QFilter("booktype", QCP.equals, typeId);
        return QueryServiceHelper.exists("cal_bd_costaccount", filter.toArray());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        if (getOption().containsVariable(NEED_REFRESHGROUPRECORD)) {
            // The rebuild is wrapped in a Runnable handed to ThreadPools.executeOnce under this
            // class's name instead of being called directly.
            ThreadPools.executeOnce(CostAccountTypeSavePlugin.class.getName(), new Runnable() {
                @Override
                public void run() {
                    // 账簿类别修改重跑分组
                    CostAccountGroupRecordHelper costAccountGroupRecordHelper = new CostAccountGroupRecordHelper();
                    costAccountGroupRecordHelper.rebuildAllGroupRecord();
                }
            });
        }
    }

}
