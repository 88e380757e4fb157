/*
 * Audits cost adjustment bills in two stages that the operation framework calls in order:
 * beginOperationTransaction normalises headers and entries, resolves accounting ranges and
 * valuation types, rejects materials whose valuation does not fit the difference type, assigns
 * queue types and fills cost-element detail rows. endOperationTransaction then updates inventory
 * balances, either through the real-time buffer pool or under a global lock after move-information
 * and FIFO steps. It can then check linked balances for other already-matched adjustments and for
 * period-end quantity and amount of opposite sign, and throws if any are found. The isNewBalance
 * field and several operation option variables choose between the old and new balance models and
 * steer which branches run.
 */
package kd.fi.cal.opplugin.bill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.business.balance.BalanceCalculator;
import kd.fi.cal.business.balance.BalanceOpInvoker;
import kd.fi.cal.business.balance.PurPriceDiffCalculator;
import kd.fi.cal.business.calculate.out.CalMoveInvoker;
import kd.fi.cal.business.calculate.out.IntimeBufferPoolHandle;
import kd.fi.cal.business.helper.ExceCostHelper;
import kd.fi.cal.business.process.inner.CalMoveDlock;
import kd.fi.cal.business.process.inner.QueueTypeHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.enums.ActionEnum;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CalBalanceModelHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.CostTypeHelper;
import kd.fi.cal.common.helper.MaterialCategoryHandle;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.WriteLogHelper;
import kd.fi.cal.common.model.CostAdjustDetailParams;
import kd.fi.cal.common.util.ArrayUtils;
import kd.fi.cal.common.util.CommonUtils;
import kd.fi.cal.common.util.DBUtil;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.CalBillMustInputValidator;
import kd.fi.cal.opplugin.validator.CostAdjustBillAuditValidator;

/**
 * @Description:成本调整单审核操作插件
 */
public class CostAdjustBillAuditOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(CostAdjustBillAuditOp.class);
    private static final String NOTEMPTY_GROUPFIELD = "calrangeid";
    /**
     * Column name carried from the matched cost-adjustment data set into the select and group-by
     * of both insertBalanceCostAdjust overloads.
     */
    private static final String EXPORTFLAG = "exportflag";
    /**
     * Header fields handed to CostTypeHelper.getCostTypeByBill in getParamsByMaterial to resolve
     * one cost type per bill id.
     */
    private static String[] costtypeFields = new String[]{"auditdate", "costaccount", "calorg", "storageorgunit", "accounttype"};
    /**
     * Read once when the plugin is built; it picks the balance model in updateBal, updateBalDel,
     * the ignoreop branch and the choice of insertBalanceCostAdjust overload, while
     * checkBalQtyAmtDC reads the model again on its own.
     */
    protected boolean isNewBalance = CalBalanceModelHelper.isNewBalance();

    /**
     * Requests every header and entry field that the later steps read or write, so the data
     * entities passed to the transaction events carry them; several keys are listed twice, which
     * the set of keys absorbs.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        super.onPreparePropertys(args);
        args.getFieldKeys().add("isupdatecost");
        args.getFieldKeys().add("entryentity.warehouse.isopenlocation");
        args.getFieldKeys().add("entryentity.material.isuseauxpty");
        args.getFieldKeys().add("entryentity.material.configproperties");
        args.getFieldKeys().add("biztype");
        args.getFieldKeys().add("costaccount.id");
        args.getFieldKeys().add("auditdate");
        args.getFieldKeys().add("bizdate");
        args.getFieldKeys().add("bookdate");
        args.getFieldKeys().add("billno");
        args.getFieldKeys().add("costaccount");
        args.getFieldKeys().add("calorg");
        args.getFieldKeys().add("difftype");
        args.getFieldKeys().add("createtype");
        args.getFieldKeys().add("entryentity.storageorgunit");
        args.getFieldKeys().add("lastupdateuser");
        args.getFieldKeys().add("auditor");
        args.getFieldKeys().add("lastupdatetime");
        args.getFieldKeys().add("entryentity.lot");
        args.getFieldKeys().add("entryentity.adjustamt");
        args.getFieldKeys().add("entryentity.material");
        args.getFieldKeys().add("entryentity.warehouse");
        args.getFieldKeys().add("entryentity.location");
        args.getFieldKeys().add("entryentity.assist");
        args.getFieldKeys().add("entryentity.project");
        args.getFieldKeys().add("entryentity.ownertype");
        args.getFieldKeys().add("entryentity.owner");
        args.getFieldKeys().add("entryentity.calrange");
        args.getFieldKeys().add("entryentity.accounttype");
        args.getFieldKeys().add("entryentity.caldimension");
        args.getFieldKeys().add("entryentity.queuetype");
        args.getFieldKeys().add("entryentity.signnum");
        args.getFieldKeys().add("entryentity.invbillid");
        args.getFieldKeys().add("period");
        args.getFieldKeys().add("bizdate");
        args.getFieldKeys().add("currency");
        args.getFieldKeys().add("entryentity.mversion");
        args.getFieldKeys().add("entryentity.seq");
        args.getFieldKeys().add("auditdate");
        args.getFieldKeys().add("entryentity.invbizdate");
        args.getFieldKeys().add("entryentity.invauditdate");
        args.getFieldKeys().add("entryentity.invbillid");
        args.getFieldKeys().add("entryentity.invbillentryid");
        args.getFieldKeys().add("entryentity.invbizentityobject");
        args.getFieldKeys().add("entryentity.invbillnum");
        args.getFieldKeys().add("entryentity.subentryentity");
        args.getFieldKeys().add("entryentity.invbiztype");
        args.getFieldKeys().add("entryentity.transtype");
        args.getFieldKeys().add("entryentity.costdomainkey");
        args.getFieldKeys().add("entryentity.ecalstatus");
        args.getFieldKeys().add("entryentity.entrystatus");
        args.getFieldKeys().add("entryentity.tracknumber");
        args.getFieldKeys().add("entryentity.configuredcode");
        args.getFieldKeys().add("entryentity.productline");
        args.getFieldKeys().add("entryentity.noupdatecalfields");
        args.getFieldKeys().add("entryentity.stocktype");
        args.getFieldKeys().add("srcsys");
        args.getFieldKeys().add("calstatus");
        // Extra entry fields from the common settings are requested under entryentity so
        // handleInvDateAndExField can overwrite them with values copied from cost records.
        Set<String> exFieldSet =
            CommonSettingHelper.getExFieldSet();
        for (String entryField : exFieldSet) {
            args.getFieldKeys().add("entryentity." + entryField);
        }
    }

    /**
     * Both validators run before beginOperationTransaction; bills they reject do not reach the
     * steps below.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new CostAdjustBillAuditValidator());
        args.addValidator(new CalBillMustInputValidator());
    }

    /**
     * Runs inside the operation transaction, so any KDBizException thrown here stops the audit of
     * the whole batch rather than of a single bill.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        // The helper sets period and accounting range on the entries first, because the
        // account-type resolution and the null-range check below read the range that it writes.
        DynamicObject[] costAdjustBill = args.getDataEntities();
        CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(costAdjustBill);
        // 初始化日期及核算范围
        helper.handleBillPeriod(costAdjustBill);
        helper.handleBillCalRange(costAdjustBill);
        // Runs before the difftype checks, so a bill whose difftype was empty is already set to
        // "B" when the loop below reads it.
        handleInvDateAndExField(costAdjustBill);
        // 按核算范围处理计价方法
        AccountType4CostAdjustHelper accountType4CostAdjustHelper =
            new AccountType4CostAdjustHelper(costAdjustBill);
        // Sets each entry's valuation type from its accounting range; the standard-cost checks in
        // the loop read the result.
        accountType4CostAdjustHelper.handleCalRangeAccountType();

        // Throws for any entry still without an accounting range after handleBillCalRange, listing
        // bill number and row numbers.
        checkNullCalRange(costAdjustBill);
        // 校验分录物料的计价方法与差异类型是否匹配
        Set<String> materialNames = new HashSet<>(16);
        Set<String> notStandardMaterialNames = new HashSet<>(16);
        Set<DynamicObject> needInsertSubentryInfos = new HashSet<>(16);
        for (DynamicObject dynamicObject : costAdjustBill) {
            String diffType = dynamicObject.getString("difftype");
            String createType = dynamicObject.getString("createtype");
            // 重置序号
            DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
            // Renumbers entry seq from 1 in collection order, overwriting whatever the client
            // sent.
            int seq = 1;
            for (DynamicObject entry : entrys) {
                entry.set("seq", seq);
                seq++;
            }
            // Only the first entry's detail rows decide whether the whole bill is queued for
            // cost-element insertion, so a bill whose first entry has none is treated as having
            // none at all.
            DynamicObjectCollection subentryentity =
                entrys.get(0).getDynamicObjectCollection("subentryentity");
            if (null == subentryentity || subentryentity.size() <= 0) {
                needInsertSubentryInfos.add(dynamicObject);
            }
            // For difftype "B", only hand-made or end-balance bills are checked, and only
            // standard-cost entries are collected; for any other difftype, entries that are not
            // standard cost and have no inventory bill number are collected.
            if ("B".equals(diffType)) {
                if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(createType)
                    || CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType)) {
                    DynamicObjectCollection entry =
                        dynamicObject.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entryInfo : entry) {
                        String accountType = entryInfo.getString("accountType");
                        if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)) {
                            materialNames.add("【" + entryInfo.getString("material.name") + "】");
                        }
                    }
                }
            } else {
                // 计价方法是非标准成本法且无库存单据号的物料，不允许审核标准成本差异单。
                DynamicObjectCollection entry =
                    dynamicObject.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryInfo : entry) {
                    String accountType = entryInfo.getString("accountType");
                    String invBillNum = entryInfo.getString("invbillnum");
                    if (!AccountTypeEnum.STANDARDCOST.getValue().equals(accountType)
                        && StringUtils.isEmpty(invBillNum)) {
                        notStandardMaterialNames.add("【" + entryInfo.getString("material.name") + "】");
                    }
                }
            }
        }
        // Offending materials from all bills are gathered before throwing, so one message lists
        // them all; names are wrapped in 【】, merged as a set and joined with commas in no fixed
        // order.
        if (!materialNames.isEmpty()) {
            String errorMsg = String.format(
                ResManager.loadKDString("存在计价方法是标准成本法的物料“%1$s”，不允许生成调整实际成本的成本调整单。",
                    "CostAdjustBillAuditOp_2", "fi-cal-opplugin"),
                String.join(",", materialNames));
            throw new KDBizException(errorMsg);
        }
        if (!notStandardMaterialNames.isEmpty()) {
            String errorMsg = String.format(
                ResManager.loadKDString(
                    "存在计价方法是非标准成本法的物料“%1$s”，不允许手工新增计价方法是非标准成本法的标准成本差异单。",
                    "CostAdjustBillAuditOp_3", "fi-cal-opplugin"),
                String.join(",", notStandardMaterialNames));
            throw new KDBizException(errorMsg);
        }

        // Queue types are assigned after the valuation checks pass, so rejected batches never get
        // them.
        QueueTypeHelper.assingQueueType4CostAdjust(costAdjustBill, false, null);

        // Repeats the header and entry normalisation on the same entities; it rewrites the same
        // fields, seq included, from the same sources.
        handleInvDateAndExField(costAdjustBill);
        QueueTypeHelper.assingQueueType4CostAdjust(args.getDataEntities(), false, null);
        // 优先使用操作参数中缓存的成本调整明细参数，否则按物料计算
        List<Object[]> paramList = new ArrayList<>();
        // An option value holds a JSON list of CostAdjustDetailParams; each becomes [adjustAmt,
        // entryId, costSubElementId, costElementId], the placeholder order of the update SQL. An
        // absent or empty value falls back to deriving the amounts from the materials.
        if (getOption().containsVariable("CostAdjustDetailParms")) {
            String params = getOption().getVariableValue("CostAdjustDetailParms");
            if (StringUtils.isNotEmpty(params)) {
                List<CostAdjustDetailParams> costAdjustDetailParams =
                    SerializationUtils.fromJsonStringToList(params, CostAdjustDetailParams.class);
                for (CostAdjustDetailParams param : costAdjustDetailParams) {
                    paramList.add(new Object[] {param.getAdjustAmt(), param.getEntryid(),
                        param.getCostSubElementId(), param.getCostElementId()});
                }
            } else {
                paramList = getParamsByMaterial(costAdjustBill);
            }
        } else {
            paramList = getParamsByMaterial(costAdjustBill);
        }
        //更新物料信息
        MaterialCategoryHandle.handle4Bill(costAdjustBill);

        //设置成本项目
        if (!needInsertSubentryInfos.isEmpty()) {
            CostElementHelper.insertCostElements(needInsertSubentryInfos.toArray(new DynamicObject[0]));
            // Only the entries of the bills that just got their detail rows take the amounts; the
            // other bills' detail rows already hold theirs.
            Set<Object> insertedEntryIds = new HashSet<>(16);
            for (DynamicObject bill : needInsertSubentryInfos) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    insertedEntryIds.add(entry.getPkValue());
                }
            }
            // param[1] is the entry id; it is compared by equals with the boxed primary keys, so
            // entries of the other bills drop out, for example bills A (new rows) and B (existing
            // rows) leave only A's entries' parameters.
            paramList.removeIf(param -> !insertedEntryIds.contains(param[1]));
            // Adds each amount onto the detail row matching entry, sub-element and element, which
            // the insertion above has just created.
            updateCostElement(paramList);
            // 更新单据体调整金额
            updateBillEntryAdjustAmt(paramList);
        }

    }

    /**
     * Two passes over the bills: the first normalises header and entry fields and collects entries
     * linked to cost records, then a single query reads dates, biz type, trans type and shared
     * extra fields of those records, and the second pass copies them onto the linked entries.
     * Bills created as CAL_OUT_BEFORE_PERIOD are normalised but take part in neither the lookup
     * nor the copy.
     */
    private void handleInvDateAndExField(DynamicObject[] costAdjustBills) {
        Set<Long> costRecordEntryIds = new HashSet<>(16);
        Set<Long> costRecordIds = new HashSet<>(16);
        // 记录成本域，用于过滤核算成本记录
        Set<Long> costAccountIds = new HashSet<>(16);
        // The current user is loaded once and used only for bills whose lastupdateuser is empty.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        for (DynamicObject info : costAdjustBills) {
            // 初始化表头
            info.set("bizdate", DateUtils.getDayStartTime(info.getDate("bizdate")));
            info.set("bookdate", DateUtils.getDayStartTime(info.getDate("bookdate")));
            //成本核算标记
            info.set("calstatus", "A");
            String srcsys = info.getString("srcsys");
            //增加来源系统标记
            if (StringUtils.isEmpty(srcsys)) {
                info.set("srcsys", "A");
            }
            //更新最后更新人，最后更新时间
            if (null == info.get("lastupdateuser")) {
                info.set("lastupdateuser_id", userDyc.getPkValue());
                info.set("lastupdatetime", new Date());
            }
            // A non-empty auditor_id option other than "0" sets both the auditor and the last
            // update user on every bill, even where the lastupdateuser step above already ran.
            if (getOption().containsVariable("auditor_id")) {
                String auditor_id = getOption().getVariableValue("auditor_id");
                if (!StringUtils.isEmpty(auditor_id) && !"0".equals(auditor_id)) {
                    info.set("auditor_id", auditor_id);
                    //最后更新人也修改
                    info.set("lastupdateuser_id", auditor_id);
                }
            }
            //默认差异类型
            String difftype = info.getString("difftype");
            // An empty difftype defaults to "B", which routes such bills through the "B" branches
            // in both transaction events.
            if (StringUtils.isEmpty(difftype)) {
                info.set("difftype", "B");
            }
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            //初始化分录
            for (DynamicObject entryinfo : entrys) {
                // The entry statuses are reset before the createtype check, so
                // CAL_OUT_BEFORE_PERIOD bills get them too.
                entryinfo.set("ecalstatus", "A");
                entryinfo.set("entrystatus", "C");
            }
            String createType = info.getString("createtype");
            if (CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType)) {
                continue;
            }
            // Cost accounts of the bills that do take part narrow the cost-record query below.
            costAccountIds.add(info.getDynamicObject("costaccount").getLong("id"));
            // The bill's bookdate, not its bizdate, becomes the entry's invbizdate for entries
            // that are not linked to a cost record.
            Date bizDate = info.getDate("bookdate");
            Date auditDate = info.getDate("auditdate");
            int count = 1;
            for (DynamicObject entryinfo : entrys) {
                String invbizentityobject = entryinfo.getString("invbizentityobject");
                Long invbillentryid = entryinfo.getLong("invbillentryid");
                Long invbillid = entryinfo.getLong("invbillid");
                // An entry counts as linked only when its source entity is cal_costrecord or
                // cal_costrecord_subentity and it has an entry id; the other entries take the
                // bill's own dates right away.
                if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null
                    && ("cal_costrecord".equals(invbizentityobject)
                        || "cal_costrecord_subentity".equals(invbizentityobject))) {
                    costRecordEntryIds.add(invbillentryid);
                    costRecordIds.add(invbillid);
                } else {
                    entryinfo.set("invbizdate", bizDate);
                    entryinfo.set("invauditdate", auditDate);
                }
                // Renumbers seq from 1 in collection order, matching the renumbering in
                // beginOperationTransaction.
                entryinfo.set("seq", count++);
            }
        }
        // With no linked entries there is nothing to look up, so no query runs.
        if (costRecordEntryIds.isEmpty()) {
            return;
        }
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("entry.id");
        selectFields.append(",bizdate");
        selectFields.append(",bookdate");
        selectFields.append(",auditdate");
        selectFields.append(",biztype");
        selectFields.append(",transtype");
        Set<String> fields = new HashSet<>(16);
        Set<String> exFields = CommonSettingHelper.getExFieldSet();
        MainEntityType costAdjustEntityType =
            MetadataServiceHelper.getDataEntityType("cal_costadjust_subentity");
        MainEntityType costRecordEntityType =
            MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
        // An extra field is copied only when it exists as an entry-level property on both the
        // adjustment and cost-record entities; it is aliased to its own name so row.get(field)
        // finds it.
        for (String exField : exFields) {
            IDataEntityProperty costadjustField = costAdjustEntityType.findProperty(exField);
            IDataEntityProperty costrecordField = costRecordEntityType.findProperty(exField);
            if (costadjustField != null && costrecordField != null
                && costadjustField.getParent() instanceof EntryType
                && costrecordField.getParent() instanceof EntryType) {
                fields.add(exField);
                selectFields.append(",entry.");
                selectFields.append(exField);
                selectFields.append(" as ");
                selectFields.append(exField);
            }
        }
        // Rows must match the entry id, the header id and one of the collected cost accounts
        // together.
        QFilter q = new QFilter("entry.id", "in", costRecordEntryIds);
        q.and("id", "in", costRecordIds);
        q.and("costaccount", "in", costAccountIds);

        // Flat map keyed by entry id and suffix, for example entry 1001 gives keys
        // "1001-invbizdate", "1001-invauditdate", "1001-invbiztype", "1001-transtype" and "1001-"
        // plus each extra field name.
        Map<String, Object> costRecordFieldMap = new HashMap<>(costRecordEntryIds.size());

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "cal_costrecord_subentity", selectFields.toString(), q.toArray(), null)) {
            for (Row row : dataSet) {
                Long entryId = row.getLong("entry.id");
                // The record's bookdate is stored under the invbizdate key, mirroring the bookdate
                // choice used for unlinked entries.
                Date bizdate = row.getDate("bookdate");
                Date auditdate = row.getDate("auditdate");
                Object biztype = row.get("biztype");
                Object transtype = row.get("transtype");

                costRecordFieldMap.put(entryId + "-invbizdate", bizdate);
                costRecordFieldMap.put(entryId + "-invauditdate", auditdate);
                costRecordFieldMap.put(entryId + "-invbiztype", biztype);
                costRecordFieldMap.put(entryId + "-transtype", transtype);

                for (String field : fields) {
                    costRecordFieldMap.put(entryId + "-" + field, row.get(field));
                }

            }
        }

        // The second pass skips the same createtype so those bills keep their entries untouched.
        for (DynamicObject info : costAdjustBills) {
            String createType = info.getString("createtype");
            if (CostAdjustBilCreateTypeEnum.CAL_OUT_BEFORE_PERIOD.getValue().equals(createType)) {
                continue;
            }
            Date bizDate = info.getDate("bookdate");
            Date auditDate = info.getDate("auditdate");

            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryinfo : entrys) {
                String invbizentityobject = entryinfo.getString("invbizentityobject");
                Long invbillentryid = entryinfo.getLong("invbillentryid");

                if (StringUtils.isNotEmpty(invbizentityobject) && invbillentryid != null
                    && ("cal_costrecord".equals(invbizentityobject)
                        || "cal_costrecord_subentity".equals(invbizentityobject))) {
                    Object invBookDate = costRecordFieldMap.get(invbillentryid + "-invbizdate");
                    Object invAuditDate = costRecordFieldMap.get(invbillentryid + "-invauditdate");
                    // When no cost record row came back for the entry, the bill's bookdate and
                    // auditdate are used, while biz type, trans type and extra fields are set to
                    // null because the map holds no value for them.
                    if (invBookDate == null) {
                        invBookDate = bizDate;
                        invAuditDate = auditDate;
                    }
                    entryinfo.set("invbizdate", invBookDate);
                    entryinfo.set("invauditdate", invAuditDate);
                    entryinfo.set("invbiztype",
                        costRecordFieldMap.get(invbillentryid + "-invbiztype"));
                    entryinfo.set("transtype",
                        costRecordFieldMap.get(invbillentryid + "-transtype"));

                    for (String field : fields) {
                        entryinfo.set(field,
                            costRecordFieldMap.get(invbillentryid + "-" + field));
                    }
                }

            }
        }
    }

    /**
     * Runs at the end of the operation transaction; it updates balances, optionally checks linked
     * balances and throws if direction errors were recorded.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        super.endOperationTransaction(args);
        BalanceCalculator calculator = new BalanceCalculator();
        // calBalanceEntryIds collects the entries of every bill, whereas calBallanceIdSet and
        // costAccountMap hold only difftype "B" bills, the latter grouped by cost account for
        // FIFO.
        ArrayList<Object> calBalanceEntryIds = new ArrayList<>(16);
        Set<Long> calBallanceIdSet = new HashSet<>(32);
        DynamicObject[] costAdjustBill = args.getDataEntities();
        //核算成本域
        Map<Long, Set<Long>> costAccountMap = new HashMap<>(16);
        Set<Long> allBillIds = new HashSet<>(16);

        // End-balance bills map to their entry ids; this map drives the split-path balance update,
        // the reverse update at the end and the material names in the error text.
        Map<Long, Set<Long>> endAdjIdEntryIdsMap = new HashMap<>(16);
        // 获取单据ID与物料信息的映射关系，以便在校验数据出现问题时提示哪些物料有问题
        Map<Long, Map<String, String>> adjIdAndMaterialInfo = new HashMap<>(16);
        for (int i = 0; i < costAdjustBill.length; i++) {
            DynamicObject info = costAdjustBill[i];
            String diffType = info.getString("difftype");
            allBillIds.add(info.getLong("id"));
            String createType = info.getString("createtype");
            boolean isEndBalBill =
                CostAdjustBilCreateTypeEnum.END_BAL_BILL.getValue().equals(createType);
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                if (isEndBalBill) {
                    Set<Long> endBalAdjEntryIds = endAdjIdEntryIdsMap.computeIfAbsent(
                        info.getLong("id"), k -> new HashSet<>(16));
                    // 将单据id与物料名称组成映射关系以便输出日志出按物料，而非单据的异常校验信息
                    Map<String, String> materialInfo = adjIdAndMaterialInfo
                        .computeIfAbsent(info.getLong("id"), k -> new HashMap<>());
                    endBalAdjEntryIds.add((Long)entry.getPkValue());
                    materialInfo.put("name", entry.getDynamicObject("material").getString("name"));
                    materialInfo.put("number",
                        entry.getDynamicObject("material").getString("number"));
                }
            }
            if ("B".equals(diffType)) {
                calBallanceIdSet.add(info.getLong("id"));
                for (DynamicObject entry : entrys) {
                    calBalanceEntryIds.add(entry.getPkValue());
                }
                long costAccountId = info.getLong("costaccount.id");
                Set<Long> idSet = costAccountMap.get(costAccountId);
                if (idSet != null) {
                    idSet.add(info.getLong("id"));
                } else {
                    idSet = new HashSet<>(16);
                    idSet.add(info.getLong("id"));
                    costAccountMap.put(costAccountId, idSet);
                }
            } else {
                for (DynamicObject entry : entrys) {
                    calBalanceEntryIds.add(entry.getPkValue());
                }
            }
        }
        // 忽略操作时只更新余额表
        if (getOption().containsVariable("ignoreop")) {
            if (isNewBalance) {
                Object[] entryIds = calBalanceEntryIds.toArray();
                updateBal(calculator, allBillIds, entryIds);
            }
            return;
        }
        //按照拆单规则，拆分
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            IntimeBufferPoolHandle handle = new IntimeBufferPoolHandle(costAdjustBill,
                "cal_costadjust_subentity", ActionEnum.AUDIT.getValue(), false);
            handle.insertIntoPool();
            //根据实时成本拆单结果，得到未进入对应实时成本队列的单据和单据分录,走原有逻辑

            Map<Long, Set<Long>> noInPoolBillIdEntryIdMap = handle.getNoInPoolBillEntryIdMap();
            Set<Long> billids = handle.getBillids();
            // Keeps only end-balance bills that the pool handle reports in its bill ids; these are
            // applied here and reversed by updateBalDel after the checks below.
            endAdjIdEntryIdsMap.keySet().retainAll(billids);
            Set<Long> notInPoolBillIds = new HashSet<>(16);
            Set<Long> notInPoolEntryIds = new HashSet<>(16);
            for (Map.Entry<Long, Set<Long>> noInPoolBillIdEntryIdEnt : noInPoolBillIdEntryIdMap
                .entrySet()) {
                notInPoolBillIds.add(noInPoolBillIdEntryIdEnt.getKey());
                notInPoolEntryIds.addAll(noInPoolBillIdEntryIdEnt.getValue());
            }
            notInPoolBillIds.addAll(endAdjIdEntryIdsMap.keySet());
            for (Set<Long> entryIds : endAdjIdEntryIdsMap.values()) {
                notInPoolEntryIds.addAll(entryIds);
            }
            Object[] entryIds = notInPoolEntryIds.toArray();
            // With the new model and at least one end-balance bill, the update runs in a new
            // transaction that commits apart from the outer one.
            if (this.isNewBalance && endAdjIdEntryIdsMap.size() > 0) {
                try (TXHandle handler = TX.requiresNew()) {
                    updateBal(calculator, notInPoolBillIds, entryIds);
                }
            } else {
                updateBal(calculator, notInPoolBillIds, entryIds);
            }
        } else {
            // 全局唯一锁
            CalMoveDlock allCalMoveDlock = new CalMoveDlock();
            Map<String, DLock> allKeyLockMap = allCalMoveDlock.addLockBatchByCostAdjust(allBillIds);
            allCalMoveDlock.releaseLockAfterTxEnd(new ArrayList<>(allKeyLockMap.values()));
            //1、更新库存核算辅助信息
            if (!calBallanceIdSet.isEmpty()) {
                handleMoveAdd(calBallanceIdSet);
            }
            // 2、先进先出处理
            for (Map.Entry<Long, Set<Long>> entry : costAccountMap.entrySet()) {
                long costAccountId = entry.getKey();
                //先进先出
                handleFifo(entry, costAccountId);
            }
            //3、执行余额表更新
            Object[] entryIds = calBalanceEntryIds.toArray();
            updateBal(calculator, allBillIds, entryIds);
        }
        // Starts empty and is always serialised into the errorcostadjentryidmap option, so callers
        // see an empty map when no check ran or nothing failed.
        Map<Long, Set<Long>> errorCostAdjEntryidMap = new HashMap<>(16);
        //查询余额表关联成本调整单明细
        if (getOption().containsVariable("cal_balance_costadjust") && !isNewBalance) {
            try (AlgoContext context = Algo.newContext()) {
                errorCostAdjEntryidMap = insertBalanceCostAdjust(costAdjustBill, calculator);
            }
        }
        if (getOption().containsVariable("cal_balance_costadjust") && isNewBalance) {
            try (AlgoContext context = Algo.newContext()) {
                errorCostAdjEntryidMap = insertBalanceCostAdjust(costAdjustBill);
            }
        }
        getOption().setVariableValue("errorcostadjentryidmap",
            SerializationUtils.toJsonString(errorCostAdjEntryidMap));
        Set<Long> allEndAdjEntryIds = new HashSet<>(16);
        for (Set<Long> endAdjEntryIds : endAdjIdEntryIdsMap.values()) {
            allEndAdjEntryIds.addAll(endAdjEntryIds);
        }
        // Reverses the balance effect of the end-balance bills applied in the split branch, after
        // the check has seen them.
        if (CalDbParamServiceHelper.getBoolean(CalDbParamConstant.ENTRY_SPLIT_INTIME_CAL)) {
            updateBalDel(calculator, endAdjIdEntryIdsMap.keySet(), allEndAdjEntryIds.toArray());
        }
        //导出错误信息
        if (errorCostAdjEntryidMap != null && !errorCostAdjEntryidMap.isEmpty()) {
            // 抛出异常信息的时候，需要按物料标准去展示对应异常，所以需要将Map<单据， 异常>进行转换
            logger.info("exception sum export audit fail{}", errorCostAdjEntryidMap);
            Set<Long> costAdjustIds = errorCostAdjEntryidMap.keySet();
            StringBuilder sb = new StringBuilder();
            for (Long costAdjustId : costAdjustIds) {
                // 获取单据ID对应的物料信息,多笔分录对应到一个，所以这里循环单据去获取物料
                Map<String, String> materialInfo = adjIdAndMaterialInfo.get(costAdjustId);
                if (materialInfo != null && !materialInfo.isEmpty()) {
                    String name = materialInfo.get("name") == null ? "" : materialInfo.get("name");
                    String number =
                        materialInfo.get("number") == null ? "" : materialInfo.get("number");
                    sb.append(name).append(":").append(number).append(" ");
                }
            }
            String exceptionInfo = String.format(ResManager.loadKDString(
                "出单失败，物料“%1$s”出单后造成余额表中存在数量和金额方向不一致的数据。",
                "ExceExportBillTask_7", "fi-cal-formplugin"), sb.toString());
            throw new KDBizException(exceptionInfo);
        }
    }

    /**
     * 【执行先进先出】
     */
    private void handleFifo(Map.Entry<Long, Set<Long>> entry, long costAccountId) {
        // Passes the bill ids of one cost account with the bill entity name and "1" to the FIFO
        // run.
        new CalMoveInvoker().doCalAdjBillFifo(entry.getValue().toArray(new Long[] {}), "cal_costadjustbill",
            "1", costAccountId);
    }

    /**
     * 更新余额表
     */
    private void updateBal(BalanceCalculator calculator, Set<Long> notInPoolBillIds,
        Object[] entryIds) {
        if (!this.isNewBalance) {
            if (getOption().containsVariable("not_update_bal")) {
                return;
            }
            String acctId = CacheKeyUtil.getAcctId();

            // The lock key includes the account id from the cache key, so audits in different
            // accounts do not block each other.
            String lockKey = "fi-cal-billsynclock_updatebal" + acctId;

            DLock dlock = DLock.createReentrant(lockKey, "fi-cal-billsynclock_updatebal");
            try {
                dlock.lock();
                calculator.updateBalance4CostAdjust(entryIds);
                new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjust(entryIds);

            } finally {
                // 事务结束后释放锁
                TX.addCommitListener(new CommitListener() {

                    @Override
                    public void onEnded(boolean rollbacked) {
                        try (TXHandle txHandle = TX.notSupported()) {
                            dlock.close();
                        }
                    }

                });

            }
        } else {
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.setEntity("cal_costadjust_subentity");
            // 更新余额表
            balanceOpInvoker.invokeBalOp(notInPoolBillIds, null);
        }

    }

    /**
     * 反向更新余额表
     */
    private void updateBalDel(BalanceCalculator calculator, Set<Long> billIds, Object[] entryIds) {
        if (!this.isNewBalance) {
            if (getOption().containsVariable("not_update_bal")) {
                return;
            }
            calculator.updateBalance4CostAdjustDel(entryIds);
            new PurPriceDiffCalculator().updatePurPriceDiff4CostAdjustDel(entryIds);
        } else {
            BalanceOpInvoker balanceOpInvoker = new BalanceOpInvoker();
            balanceOpInvoker.setEntity("cal_costadjust_subentity");
            // 反向更新余额表
            balanceOpInvoker.invokeBalReverseOp(billIds, null);
        }
    }

    /**
     * 更新单据体分录新成本调整金额
     *
     * @param paramList 参数
     */
    private void updateBillEntryAdjustAmt(List<Object[]> paramList) {
        // Collects the distinct entry ids from position 1 of each parameter row; an empty list
        // leaves the bill entries untouched.
        Set<Long> entryIds = new HashSet<>(16);
        for (Object[] params : paramList) {
            entryIds.add((Long)params[1]);
        }
        if (!entryIds.isEmpty()) {
            CostElementHelper.calCostAdjustCost(entryIds.toArray(new Long[] {}));
        }
    }

    /**
     * 【执行更新核算辅助信息】
     */
    private void handleMoveAdd(Set<Long> billIds) {
        // Passes every difftype "B" bill id with the bill entity name and "1" to the
        // move-information update.
        new CalMoveInvoker().doCalAdjBill(billIds.toArray(new Long[] {}),
            "cal_costadjustbill", "1");
    }

    /**
     * Adds each amount to the current value rather than replacing it, for example a detail row at
     * 0 and a parameter of 150 becomes 150, and the same batch run twice gives 300.
     */
    private void updateCostElement(List<Object[]> paramList) {
        String updateSql =
            "update t_cal_costadjust_detail set fadjustamt = fadjustamt+? where fentryid = ? and fcostsubelementid = ? and fcostelementid = ?";
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), updateSql, paramList);
    }

    /**
     * 从物料中获取参数及参数计算成本调整金额
     *
     * @param infos 单据
     * @return 参数列表
     */
    private List<Object[]> getParamsByMaterial(DynamicObject[] infos) {
        boolean calByCostElement =
            ParamsHelper.getCostElementByCostAccount(infos[0].getLong("costaccount_id"));
        Map<String, Long[]> materialCostElementMap =
            CostElementHelper.getMaterialCostElement(infos);
        List<Object[]> paramList = new ArrayList<>(16);
        //获取成本类型
        Map<Long, Long> bill2CosttypeMap = CostTypeHelper.getCostTypeByBill(infos, costtypeFields);
        Long[] costElementIds = CostElementHelper.getDefaultMaterialElements();
        for (DynamicObject info : infos) {
            // Bills without a resolved cost type use 0, so their key becomes "0|" plus the
            // material id.
            long costType =
                bill2CosttypeMap.get(info.getLong("id")) == null ? 0L : bill2CosttypeMap.get(info.getLong("id"));
            DynamicObjectCollection entrys = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                long materialId = entry.getLong("material_id");
                BigDecimal adjustAmt = entry.getBigDecimal("adjustamt");
                long entryId = entry.getLong("id");
                long materialCostSubElement = 0L;
                long materialCostElement = 0L;
                if (calByCostElement) {
                    materialCostSubElement =
                        materialCostElementMap.get(costType + "|" + materialId) == null ? costElementIds[0]
                            : materialCostElementMap.get(costType + "|" + materialId)[0];
                    materialCostElement =
                        materialCostElementMap.get(costType + "|" + materialId) == null ? costElementIds[1]
                            : materialCostElementMap.get(costType + "|" + materialId)[1];
                } else {
                    materialCostSubElement = costElementIds[0];
                    materialCostElement = costElementIds[1];
                }
                paramList.add(new Object[] {adjustAmt, entryId, materialCostSubElement,
                    materialCostElement, });
            }
        }
        return paramList;
    }

    /**
     * 成本调整单关联库存余额表
     *
     * @param costAdjustBills
     */
    private Map<Long, Set<Long>> insertBalanceCostAdjust(DynamicObject[] costAdjustBills,
        BalanceCalculator calculator) {

        Set<Long> costAdjustIdSet = new HashSet<>(32);//成本调整单id的集合
        //成本域的Id
        Long costAccountId = null;
        for (int i = 0; i < costAdjustBills.length; i++) {
            costAdjustIdSet.add(costAdjustBills[i].getLong("id"));
            if (costAccountId == null) {
                costAccountId = (Long)costAdjustBills[i].getDynamicObject("costaccount").getPkValue();
            }
        }
        //关联的余额表id
        Set<Long> balanceIds = new HashSet<>(16);
        // 用来存放对应的余额表Id对应的 成本调整单、对应的分录
        Map<Long, Map<Long, Set<Long>>> balIdAndAdjustIdAndEntryId = new HashMap<>(16);
        // One row per adjustment entry with its balance id; the data set is closed in the finally
        // block even when a row fails.
        DataSet dataSet = calculator.getCostAdjustsBalance(costAdjustIdSet.toArray());//Balance与成本调整分录对应，一分录一行
        try {
            for (Row row : dataSet) {
                Long balId = row.getLong("balanceid");
                balanceIds.add(balId);
                Long costAdjustId = row.getLong("costadjustbillid");
                Long costAdjustEntryId = row.getLong("entryid");
                //按余额表、成本调整单组装分录
                if (!balIdAndAdjustIdAndEntryId.containsKey(balId)) {
                    Map<Long, Set<Long>> adjIdAndEntryId = new HashMap<Long, Set<Long>>();
                    Set<Long> entryIds = new HashSet<Long>();
                    entryIds.add(costAdjustEntryId);
                    adjIdAndEntryId.put(costAdjustId, entryIds);
                    balIdAndAdjustIdAndEntryId.put(balId, adjIdAndEntryId);
                    continue;
                }
                Map<Long, Set<Long>> adjIdAndEntryId = balIdAndAdjustIdAndEntryId.get(balId);

                if (!adjIdAndEntryId.containsKey(costAdjustId)) {
                    Set<Long> entryIds = new HashSet<Long>();
                    entryIds.add(costAdjustEntryId);
                    adjIdAndEntryId.put(costAdjustId, entryIds);
                    continue;
                }
                Set<Long> entryIds = adjIdAndEntryId.get(costAdjustId);
                entryIds.add(costAdjustEntryId);
            }
        } finally {
            if (dataSet != null) {
                dataSet.close();
            }
        }
        //追加操作参数中传入的余额表id
        String cal_balance_costadjust_ids = getOption().getVariableValue("cal_balance_costadjust_ids");
        if (!StringUtils.isEmpty(cal_balance_costadjust_ids)) {
            List<Long> ids = JSONObject.parseObject(cal_balance_costadjust_ids, List.class);
            if (ids != null) {
                balanceIds.addAll(ids);
            }
        }
        // With no cost-account cache this call always yields false, so old-model balance data is
        // built without cost elements.
        boolean costElementByCostAccount =
            getCostElementByCostAccount(balanceIds, balIdAndAdjustIdAndEntryId, null, null);
        //余额表
        QFilter balFilter = new QFilter("id", "in", balanceIds);
        DataSet curBalanceDataSet = ExceCostHelper.buildBalanceData(balFilter, costElementByCostAccount);
        Set<String> balDimFields = ExceCostHelper.getBalDimFields("", false);
        DynamicObject period = PeriodHelper.getCurrentPeriod(costAccountId);
        // Bills being audited are excluded, so the match below finds only other adjustment bills.
        QFilter adjFilter = new QFilter("id", "not in", costAdjustIdSet);
        //匹配的成本调整单
        DataSet costAdjust_matched =
            ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount,
                balDimFields, new QFilter[] {adjFilter}, costAccountId, (Long)period.getPkValue(), false);

        //期末余额表和成本调整单维度匹配
        JoinDataSet joinDataSet = curBalanceDataSet.join(costAdjust_matched);
        for (String balDimField : balDimFields) {
            joinDataSet.on(balDimField, balDimField);
        }
        DataSet matchedDataSet = joinDataSet
            .select(curBalanceDataSet.getRowMeta().getFieldNames(),
                new String[] {"costadjustbillid", "costadjustbillno", EXPORTFLAG,
                    "exportflagbak", "margin"})
            .finish();
        //按余额与成本调整单分组汇总
        DataSet exportedDataSet = matchedDataSet.groupBy(ArrayUtils
            .concatAll(curBalanceDataSet.getRowMeta().getFieldNames(), new String[][] {
                {"costadjustbillid", "costadjustbillno", EXPORTFLAG, "exportflagbak"}}))
            .sum("margin").finish();
        if (!exportedDataSet.isEmpty()) {
            /**
             * 【出单失败，数据已出单请刷新后再操作。】
             */
            throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。",
                "ExceExportBillTask_6", "fi-cal-formplugin"));
        }
        //检查数量金额方向
        // Only the balances linked to these bills, as in the new model.
        return checkBalQtyAmtDC(balIdAndAdjustIdAndEntryId.keySet(), balIdAndAdjustIdAndEntryId, null, null);
    }

    /**
     * 成本调整单关联库存余额表
     *
     * @param costAdjustBills
     */
    private Map<Long, Set<Long>> insertBalanceCostAdjust(DynamicObject[] costAdjustBills) {
        Set<Long> calBalanceIds = new HashSet<>(16);
        Set<Long> costAdjustIdSet = new HashSet<>(32);
        for (int i = 0; i < costAdjustBills.length; i++) {
            costAdjustIdSet.add(costAdjustBills[i].getLong("id"));
        }
        Set<Long> balIds = new HashSet<>(16);
        // The same query runs against t_cal_bal_sp and, by table-name replacement, t_cal_bal_tp;
        // the union covers detail rows in either table, each joined to the main balance on key
        // column and period.
        String selectSql = "select t2.fid as fbalanceid,t1.fbillid as fbillid,t1.fentryid as fdetailid from t_cal_bal_sp t1 inner join t_cal_bal t2 on t1.fkeycol = t2.fkeycol and t1.fperiod = t2.fperiod where t1.fbillid in " + DBUtil
            .getInStringFromSet2(costAdjustIdSet);
        DataSet balanceDataSet = DB.queryDataSet(this.getClass().getName(),
            CommonUtils.getCalDBRouteKey(), selectSql).union(
            DB.queryDataSet(this.getClass().getName(), CommonUtils.getCalDBRouteKey(),
                selectSql.replace("t_cal_bal_sp", "t_cal_bal_tp")));
        //先取成本调整单分录 获取余额表
        Map<Long, Map<Long, Set<Long>>> balAndAdjustIdAndEntryId = new HashMap<>(16);//余额Id，成本调整单Id，分录Id
        String costAdjustSql =
            "id,costaccount,billno,entryentity.id as entryid,entryentity.adjustamt as adjustamt,entryentity.subentryentity.id as detailid";
        DataSet costAdjust = QueryServiceHelper.queryDataSet(this.getClass().getName(),
            "cal_costadjust_subentity", costAdjustSql,
            new QFilter[] {new QFilter("id", "in", costAdjustIdSet)}, null);
        // Joined on detail id, so an entry with several detail rows yields several rows; the entry
        // id sets below absorb the repeats.
        DataSet balanceAndAdj = balanceDataSet.join(costAdjust).on("fdetailid", "detailid")
            .select(new String[] {"fbalanceid"},
                new String[] {"id", "entryid", "billno", "adjustamt", "costaccount"})
            .finish();
        Map<Long, Boolean> costAccount_costElement = new HashMap<>();
        Map<Long, Long> costAdj_costAccount = new HashMap<>();
        // The first row's cost account is used for the later match, even when the bills span
        // several cost accounts.
        Long curCostAccountId = null;
        for (Row row : balanceAndAdj) {
            Long balanceId = row.getLong("fbalanceid");
            Long costAdjId = row.getLong("id");
            Long entryid = row.getLong("entryid");
            Long costAccountId = row.getLong("costaccount");
            if (curCostAccountId == null) {
                curCostAccountId = costAccountId;
            }
            // This overload is called only when isNewBalance is true, so each distinct cost
            // account's setting is looked up once and cached here.
            if (isNewBalance) {
                getFromCache(costAccount_costElement, costAccountId);
            }
            //记录成本调整单对应的成本域
            costAdj_costAccount.put(costAdjId, costAccountId);
            Map<Long, Set<Long>> adjIdAndEntryId = balAndAdjustIdAndEntryId.get(balanceId);
            if (adjIdAndEntryId == null) {
                adjIdAndEntryId = new HashMap<>();
                Set<Long> entryIds = new HashSet<>();
                entryIds.add(entryid);
                adjIdAndEntryId.put(costAdjId, entryIds);
                balAndAdjustIdAndEntryId.put(balanceId, adjIdAndEntryId);
            }
            Set<Long> entryIds = adjIdAndEntryId.get(costAdjId);
            if (entryIds == null) {
                entryIds = new HashSet<>();
                entryIds.add(entryid);
                adjIdAndEntryId.put(costAdjId, entryIds);
            } else {
                entryIds.add(entryid);
            }
        }
        // Walks the map built above; every lookup finds an existing set, so the net effect is
        // collecting each linked balance id into balIds and calBalanceIds.
        for (Map.Entry<Long, Map<Long, Set<Long>>> entry : balAndAdjustIdAndEntryId.entrySet()) {
            Long balanceId = entry.getKey();
            Map<Long, Set<Long>> adjIdAndEntryIds = entry.getValue();
            for (Map.Entry<Long, Set<Long>> costAdjEntry : adjIdAndEntryIds.entrySet()) {
                Long costAdjustId = costAdjEntry.getKey();
                Set<Long> costAdjEntryIds = costAdjEntry.getValue();
                for (Long costAdjustEntryId : costAdjEntryIds) {
                    balIds.add(balanceId);
                    calBalanceIds.add(balanceId);
                    Map<Long, Set<Long>> adjustIdAndEntryId =
                        balAndAdjustIdAndEntryId.get(balanceId);
                    if (adjustIdAndEntryId == null) {
                        adjustIdAndEntryId = new HashMap<>();
                        Set<Long> entryIds = new HashSet<>();
                        entryIds.add(costAdjustEntryId);
                        adjustIdAndEntryId.put(costAdjustId, entryIds);
                        balAndAdjustIdAndEntryId.put(balanceId, adjustIdAndEntryId);
                    }
                    Set<Long> entryIds = adjustIdAndEntryId.get(costAdjustId);
                    if (entryIds == null) {
                        entryIds = new HashSet<>();
                        entryIds.add(costAdjustEntryId);
                        adjustIdAndEntryId.put(costAdjustId, entryIds);
                    } else {
                        entryIds.add(costAdjustEntryId);
                    }
                }
            }
        }

        // Balance ids from the option are added only to calBalanceIds, so they enter the match
        // query but not the direction check, which uses balIds.
        String cal_balance_costadjust_ids =
            getOption().getVariableValue("cal_balance_costadjust_ids");
        if (!StringUtils.isEmpty(cal_balance_costadjust_ids)) {
            List<Long> ids = JSONObject.parseObject(cal_balance_costadjust_ids, List.class);
            if (ids != null) {
                calBalanceIds.addAll(ids);
            }
        }
        // True when any bill under a linked balance belongs to a cost account whose cached setting
        // enables cost elements.
        boolean costElementByCostAccount = getCostElementByCostAccount(calBalanceIds,
            balAndAdjustIdAndEntryId, costAccount_costElement, costAdj_costAccount);

        //余额表信息
        QFilter balFilter = new QFilter("id", "in", calBalanceIds);
        DataSet curBalanceDataSet =
            ExceCostHelper.buildBalanceData(balFilter, costElementByCostAccount);
        Set<String> balDimFields = ExceCostHelper.getBalDimFields("", false);
        //先排除存在单据里面的成本调整单
        QFilter adjFilter = new QFilter("id", "not in", costAdjustIdSet);
        // No period is passed here, unlike the old-model overload.
        DataSet costAdjust_matched =
            ExceCostHelper.createCostAdjust_matched_BALEND(costElementByCostAccount, balDimFields,
                new QFilter[] {adjFilter}, curCostAccountId, null, false);

        //期末余额表和成本调整单维度匹配
        JoinDataSet joinDataSet = curBalanceDataSet.join(costAdjust_matched);
        for (String balDimField : balDimFields) {
            joinDataSet.on(balDimField, balDimField);
        }

        DataSet dataSet = joinDataSet
            .select(curBalanceDataSet.getRowMeta().getFieldNames(),
                new String[] {"costadjustbillid", "costadjustbillno", EXPORTFLAG,
                    "exportflagbak", "margin"})
            .finish();
        //按余额与成本调整单分组汇总
        DataSet exportedDataSet = dataSet.groupBy(ArrayUtils
            .concatAll(curBalanceDataSet.getRowMeta().getFieldNames(), new String[][] {
                {"costadjustbillid", "costadjustbillno", EXPORTFLAG, "exportflagbak"}}))
            .sum("margin").finish();
        if (!exportedDataSet.isEmpty()) {
            /**
             * 【出单失败，数据已出单请刷新后再操作。】
             */
            throw new KDBizException(ResManager.loadKDString("出单失败，数据已出单请刷新后再操作。",
                "ExceExportBillTask_6", "fi-cal-formplugin"));
        }
        //检查数量金额方向
        return checkBalQtyAmtDC(balIds, balAndAdjustIdAndEntryId, costAccount_costElement,
            costAdj_costAccount);
    }

    /**
     * Memoises the cost-element setting per cost account, filling the map on first lookup.
     */
    private Boolean getFromCache(Map<Long, Boolean> costAccountId_costElement, Long costAccountId) {
        if (costAccountId_costElement.containsKey(costAccountId)) {
            return costAccountId_costElement.get(costAccountId);
        } else {
            boolean costElementByCostAccount = ParamsHelper.getCostElementByCostAccount(costAccountId);
            costAccountId_costElement.put(costAccountId, costElementByCostAccount);
            return costElementByCostAccount;
        }
    }

    /**
     * 校验出单后余额表期末数量与金额方向是否一致
     *
     * @param balanceIds 余额表id
     * @param costAdjust 该余额表关联的成本调整单
     */
    private Map<Long, Set<Long>> checkBalQtyAmtDC(Set<Long> balanceIds,
        Map<Long, Map<Long, Set<Long>>> costAdjust,
        Map<Long, Boolean> costAccountId_costElement, Map<Long, Long> costAdj_costAccount) {
        Map<Long, Set<Long>> result = new HashMap<>(16);
        if (balanceIds.isEmpty()) {
            return result;
        }
        if (getOption().containsVariable("checkBalQtyAmtDc")) {
            boolean costElementByCostAccount = getCostElementByCostAccount(balanceIds, costAdjust,
                costAccountId_costElement, costAdj_costAccount);
            QFilter qfilter = new QFilter("id", "in", balanceIds);
            String periodEndQtyField = "periodendqty";
            String periodEndActualCostField = "periodendactualcost";
            // The new model reads baseqty_bal and actualcost_bal, but when cost elements apply the
            // loop switches back to periodendqty and periodendactualcost.
            boolean isNewBalance = CalBalanceModelHelper.isNewBalance();
            if (isNewBalance) {
                periodEndQtyField = "baseqty_bal";
                periodEndActualCostField = "actualcost_bal";
            }
            //查询余额表
            DataSet balDataSet =
                ExceCostHelper.getCalBal_balanceDataSet(costElementByCostAccount, qfilter, isNewBalance);
            if (balDataSet == null) {
                throw new KDBizException("cal_bal is Empty");
            }
            for (Row balRow : balDataSet) {
                Long balanceId = balRow.getLong("id");
                if (costElementByCostAccount) {
                    periodEndQtyField = "periodendqty";
                    periodEndActualCostField = "periodendactualcost";
                }
                BigDecimal periodendqty = balRow.getBigDecimal(periodEndQtyField);
                BigDecimal periodendactualcost = balRow.getBigDecimal(periodEndActualCostField);
                // Zero on either side passes: quantity -5 with cost 120 is flagged, quantity 0
                // with cost -3 is not.
                boolean negQtyPosAmt = periodendqty.compareTo(BigDecimal.ZERO) < 0
                    && periodendactualcost.compareTo(BigDecimal.ZERO) > 0;
                boolean posQtyNegAmt = periodendqty.compareTo(BigDecimal.ZERO) > 0
                    && periodendactualcost.compareTo(BigDecimal.ZERO) < 0;
                if (negQtyPosAmt || posQtyNegAmt) {
                    // 记录日志便于问题分析和处理
                    WriteLogHelper.writeInfoLog(logger,
                        "exception sum export director error balance id {}", balanceId);
                    WriteLogHelper.writeInfoLog(logger, "exception sum export director error qty{}",
                        periodendqty);
                    WriteLogHelper.writeInfoLog(logger, "exception sum export director error amt{}",
                        periodendactualcost);
                    // Merges every bill and entry set of the flagged balance into the result, so a
                    // bill linked to two flagged balances gets the union of its entries.
                    Map<Long, Set<Long>> curMap = costAdjust.get(balanceId);
                    for (Map.Entry<Long, Set<Long>> entry : curMap.entrySet()) {
                        Long curKey = entry.getKey();
                        Set<Long> curValues = entry.getValue();
                        if (result.containsKey(curKey)) {
                            Set<Long> values = result.get(curKey);
                            values.addAll(curValues);
                            continue;
                        }
                        result.put(curKey, curValues);

                    }
                }
            }
        }
        return result;
    }

    /**
     * Without a cache map the answer is false. With one, it turns true as soon as a bill under any
     * listed balance belongs to a cost account whose cached value is true; balances with no bills
     * and bills with no known account are skipped, and a missing cache entry counts as false.
     */
    private boolean getCostElementByCostAccount(Set<Long> balanceIds,
        Map<Long, Map<Long, Set<Long>>> balanceIdAndAdjust,
        Map<Long, Boolean> costAccountId_costElement, Map<Long, Long> costAdj_costAccount) {
        //返回值：是否按成本元素核算
        boolean costElementByCostAccount = false;
        if (costAccountId_costElement != null) {
            boolean flag = false;
            //循环余额表
            for (Long balanceId : balanceIds) {
                // Set by the inner loop; the check at the start of the next balance ends the scan
                // once the answer is known.
                if (flag) {
                    return costElementByCostAccount;
                }
                //取出来的是成本调整单ID->分录Id
                Map<Long, Set<Long>> costAdjId_entryIds = balanceIdAndAdjust.get(balanceId);
                if (costAdjId_entryIds == null) {
                    continue;
                }
                //循环成本调整单
                for (Long cosAdjId : costAdjId_entryIds.keySet()) {
                    Long costAccount = costAdj_costAccount.get(cosAdjId);
                    if (costAccount == null) {
                        continue;
                    }
                    //只要有一个成本域启用了成本元素即按成本元素核算
                    if (costAccountId_costElement.get(costAccount) == null
                        || !costAccountId_costElement.get(costAccount)) {
                        continue;
                    }
                    costElementByCostAccount = true;
                    flag = true;
                    break;

                }
            }
            return costElementByCostAccount;
        } else {
            return costElementByCostAccount;
        }
    }

    /**
     * Collects the 1-based row numbers whose calrange is null or "0" per bill, renumbers seq along
     * the way and throws once with one line per bill. Bill X with empty rows 2 and 5 yields a line
     * naming X with "2,5", the numbers in no fixed order.
     */
    private void checkNullCalRange(DynamicObject[] costAdjustBill) {
        StringBuilder msg = new StringBuilder();
        for (DynamicObject info : costAdjustBill) {
            String billnum = info.getString("billno");
            Set<String> seqs = new HashSet<>(16);
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryRow = entry.get(i);
                int rowNum = i + 1;
                Object calrangeid = entryRow.get("calrange");
                // 重置序号
                entryRow.set("seq", rowNum);
                if (calrangeid == null || "0".equals(calrangeid.toString())) {
                    seqs.add(rowNum + "");
                }
            }
            if (!seqs.isEmpty()) {
                String msgTemplate = ResManager.loadKDString("单据“%1$s”第%2$s行分录未找到核算范围。",
                    "CostAdjustBillSubmitOp_23", "fi-cal-opplugin");
                String errorMsg = String.format(msgTemplate + "\r\n", billnum, String.join(",", seqs));
                msg.append(errorMsg);
            }
        }
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }
    }

}
