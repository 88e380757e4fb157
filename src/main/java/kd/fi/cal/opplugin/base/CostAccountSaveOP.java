/*
 * Save plugin for cost account records: it loads extra fields, guards edits of existing accounts
 * with validators, and reacts to changes inside and after the transaction. At transaction start
 * the stored account is compared with the first entity in the batch. A changed dividebasis
 * unaudits the account's enabled ranges with status C and caches their ids, while a changed
 * booktype sets an option flag. After the transaction that flag triggers a rebuild of all group
 * records. When both balance tables are empty, the balance model parameters and rule states are
 * switched.
 */
package kd.fi.cal.opplugin.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.fi.cal.business.balance.recal.CalBalRecalHandle;
import kd.fi.cal.business.calculate.billgroup.CostAccountGroupRecordHelper;
import kd.fi.cal.business.helper.DomainBalHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.opplugin.validator.BaseDataModifyValidator;
import kd.fi.cal.opplugin.validator.CostAccountIsMainValidator;
import kd.fi.cal.opplugin.validator.CostAccountMustInputValidator;
import kd.fi.cal.opplugin.validator.CostAccountTypeValidator;

/**
 * <p>
 * 成本账簿修改了划分依据时，
 * 将对应已审核的核算范围反审核；
 * </p>
 * <p>
 * 账簿类别变化时，保存后重建分组记录
 * </p>
 *
 */
public class CostAccountSaveOP extends AbstractOperationServicePlugIn {
    /**
     * Option variable written in beginOperationTransaction and read in
     * afterExecuteOperationTransaction; only its presence is tested there, not its value.
     */
    private static final String ISREFRESHGROUPRECORD = "isrefreshgrouprecord";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // These fields are loaded onto the data entities because canModify reads calorg, calsystem
        // and calpolicy from them and beginOperationTransaction reads dividebasis.
        e.getFieldKeys().add("calorg.id");
        e.getFieldKeys().add("calorg.orgpattern");
        e.getFieldKeys().add("calorg.orgpattern.patterntype");
        e.getFieldKeys().add("ismainaccount");
        e.getFieldKeys().add("dividebasis");
        e.getFieldKeys().add("calsystem");
        e.getFieldKeys().add("calpolicy");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only the first entity of the batch is compared with its stored copy; other entities in
        // the same save are not checked here.
        Object id = e.getDataEntities()[0].getPkValue();

        // A new account has no stored row, so neither the range unaudit nor the regroup flag
        // applies to it.
        if (QueryServiceHelper.exists("cal_bd_costaccount", id)) {
            DynamicObject oldInfo = BusinessDataServiceHelper.loadSingle(id,
                    "cal_bd_costaccount", "id,dividebasis,booktype");

            // A stored account without dividebasis counts as changed, so its ranges are unaudited
            // as well.
            if (oldInfo != null && (oldInfo.getDynamicObject("dividebasis") == null || oldInfo.getDynamicObject("dividebasis").getLong("id") != e.getDataEntities()[0].getDynamicObject("dividebasis").getLong("id"))) {
                QFilter q = new QFilter("costaccount", "=", id);
                q.and("enable", "=", "1");
                q.and("status", "=", "C");

                // Only the ids are needed: they feed both the unaudit call and the cached string.
                DynamicObjectCollection calRanges = QueryServiceHelper.query(
                        "cal_bd_calrange", "id", q.toArray());
                if (!calRanges.isEmpty()) {
                    Set<Long> calRangeIdSet = new HashSet<>();

                    StringBuilder sBuffer = new StringBuilder(32);
                    for (DynamicObject calRange : calRanges) {
                        calRangeIdSet.add(calRange.getLong("id"));
                        sBuffer.append(calRange.getLong("id"));
                        sBuffer.append(',');
                    }

                    String calRangeIds = sBuffer.toString();
                    // The loop leaves exactly one trailing comma and the list is not empty here,
                    // so cutting the last character is enough; ids 101 and 102 give "101,102," and
                    // then "101,102".
                    calRangeIds = calRangeIds.substring(0, calRangeIds.length() - 1);
                    // Unaudit runs as its own operation on cal_bd_calrange with default options,
                    // from within this save's transaction step.
                    OperationResult result = OperationServiceHelper.executeOperate("unaudit", "cal_bd_calrange",
                            calRangeIdSet.toArray(),
                            OperateOption.create());

                    // Any error or validation message from the unaudit counts as failure, even
                    // when other ranges were unaudited.
                    List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
                    if (!errors.isEmpty()) {
                        StringBuilder strContain = new StringBuilder();
                        for (IOperateInfo error : errors) {
                            OperateInfo operror = (OperateInfo) error;
                            strContain.append(operror.getMessage());
                        }
                        strContain.append(ResManager.loadKDString("(成本账簿修改划分依据，触发对应核算范围反审核失败)",
                                "CostAccountSaveOP_0", "fi-cal-opplugin", new Object[0]));
                        // Throwing stops this save; the message lists every unaudit message
                        // followed by the localized reason.
                        throw new KDBizException(strContain.toString());

                    } else {
                        // 以随机号为键缓存已反审核的核算范围id
                        String randomid = getOption().getVariableValue("randomid");
                        // The cached ids can be found again only through the value of the randomid
                        // option variable used as key.
                        AppCache.get("cal").put(randomid, calRangeIds);
                    }
                }

            }
            // Checked whether or not the divide basis changed: a changed book type sets the
            // regroup flag.
            if (oldInfo != null && oldInfo.getDynamicObject("booktype").getLong("id") != e.getDataEntities()[0].getDynamicObject("booktype").getLong("id")) {
                getOption().setVariableValue(ISREFRESHGROUPRECORD, "true");
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Present only when beginOperationTransaction found a stored booktype different from the
        // saved one.
        if (getOption().containsVariable(ISREFRESHGROUPRECORD)) {
            // The rebuild is wrapped in a Runnable handed to ThreadPools.executeOnce under this
            // class's name instead of being called directly.
            ThreadPools.executeOnce(CostAccountSaveOP.class.getName(), new Runnable() {
                @Override
                public void run() {
                    CostAccountGroupRecordHelper costAccountGroupRecordHelper = new CostAccountGroupRecordHelper();
                    costAccountGroupRecordHelper.rebuildAllGroupRecord();
                }
            });
        }
        // Checked after each save, not only when the account changed: whenever both cal_balance
        // and cal_bal hold no rows, the switch below runs again.
        if (isHashNoDataBalance()) {
            // 启动核算期间变更引擎
            CalBalRecalHandle.periodChangeEngine(Boolean.TRUE);
            // 更新业务组模型全局参数
            CalDbParamServiceHelper.updateParam(CalDbParamConstant.BIZGROUP_MODEL, "true", null);
            // 禁用一组余额规则，启用另一组余额规则
            List<String> enablePks = new ArrayList<>(2);
            // The rules of enablePks are enabled and those of disablepks are disabled.
            enablePks.add("1925354803823900672");
            enablePks.add("1925355340115997696");
            enablePks.add("1928940555946265600");
            enablePks.add("1928940777875277824");
            // Enabling is done before disabling; both lists are passed to CalBalanceModelHelper as
            // primary key strings.
            CalBalanceModelHelper.updateBalRuleStatus("enable", enablePks);
            List<String> disablepks = new ArrayList<>(2);
            disablepks.add("1169503483590606848");
            disablepks.add("1169503961279889408");
            disablepks.add("1169492639108562944");
            disablepks.add("1169499921376608256");
            disablepks.add("1169502514765103104");
            disablepks.add("1159354520774529024");
            disablepks.add("1169491377411588096");
            disablepks.add("1169502927140683776");
            CalBalanceModelHelper.updateBalRuleStatus("disable", disablepks);
            // 开启余额数据压缩参数
            CalDbParamServiceHelper.updateParam(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION, "true", null);
            // 禁用领域余额
            DomainBalHelper domainBalHelper = new DomainBalHelper();
            domainBalHelper.disableDomainBal();
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // For any existing entity, changing calorg, calsystem or calpolicy adds
        // BaseDataModifyValidator.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Only existing accounts are checked; the first one that fails canModify adds a single
            // validator for the whole batch, and break keeps it from being added twice.
            if (QueryServiceHelper.exists("cal_bd_costaccount", dataEntity.getPkValue()) && !canModify(dataEntity)) {
                BaseDataModifyValidator validator = new BaseDataModifyValidator();
                String entityKey = billEntityType.getName();
                validator.setOption(this.getOption());
                validator.setEntityType((BasedataEntityType) billEntityType);
                validator.setEntityKey(entityKey);
                validator.setOperationName(ResManager.loadKDString("保存", "CostAccountSaveOP_1", "fi-cal-opplugin", new Object[0]));
                validator.setOperateKey("save");
                validator.setOperateType("save");
                e.addValidator(validator);
                break;
            }
        }
        // These two validators are added on every run of this plugin, whatever the operation.
        e.addValidator(new CostAccountIsMainValidator());
        e.addValidator(new CostAccountTypeValidator());
        // CostAccountMustInputValidator is added only when the operation's meta type is save, so
        // other operation types bound to this plugin skip it.
        String key = (String) this.operateMeta.get("type");
        if ("save".equals(key)) {
            e.addValidator(new CostAccountMustInputValidator());
        }
    }

    /**
     * Returns true only when a stored row exists and its calorg, calsystem and calpolicy ids all
     * match the incoming entity; a missing stored row gives false.
     */
    private boolean canModify(DynamicObject info) {
        DynamicObject oldInfo = BusinessDataServiceHelper.loadSingle(
                info.getPkValue(), "cal_bd_costaccount",
                "id,calorg,calsystem,calpolicy");
        if (oldInfo != null
                && oldInfo.getDynamicObject("calorg").getLong("id") == info.getDynamicObject("calorg").getLong("id")
                && oldInfo.getDynamicObject("calsystem").getLong("id") == info.getDynamicObject("calsystem").getLong("id")
                && oldInfo.getDynamicObject("calpolicy").getLong("id") == info.getDynamicObject("calpolicy").getLong("id")) {

            return true;
        }

        return false;
    }

    /**
     * Reads at most one id from each of cal_balance and cal_bal and returns true only when both
     * are empty; try-with-resources closes both data sets.
     */
    private Boolean isHashNoDataBalance() {
        try (DataSet balanceData = QueryServiceHelper.queryDataSet("kd.fi.cal.opplugin.base.CostAccountSaveOP.isHashNoDataBalance", "cal_balance", "id", null, null, 1);
             DataSet balData = QueryServiceHelper.queryDataSet("kd.fi.cal.opplugin.base.CostAccountSaveOP.isHashNoDataBalance", "cal_bal", "id", null, null, 1)) {
            return  balanceData.isEmpty() && balData.isEmpty();
        }
    }

}
