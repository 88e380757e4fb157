/*
 * Runs the submit operation for cost adjustment bills: it loads the fields the later steps read,
 * validates each bill, then fills and normalises the bills inside the transaction. The first
 * validator checks that the book date is not before the current period start of the cost account,
 * that auxiliary properties are complete, and that entry rows carry nonzero adjustment amounts; a
 * second, generic validator checks required fields. The transaction step fills period and
 * calculation range through a helper before rejecting rows that still lack a range. It also stamps
 * the last update user and time on submit, defaults the diff type and entry status, renumbers
 * entry seq, and copies no-update field strings onto hand-created bills. The framework runs the
 * validators before beginOperationTransaction, and both rely on the field keys registered in
 * onPreparePropertys.
 */
package kd.fi.cal.opplugin.bill;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.enums.CostAdjustBillDiffTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.CalBillMustInputValidator;

/**
 * 成本调整单 提交 操作插件
 */
public class CostAdjustBillSubmitOp extends AbstractOperationServicePlugIn {
    /**
     * Registers every field key the validators and the transaction step read, so the loaded data
     * entities carry them; a field read later but left out here would not be loaded for this
     * operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("isupdatecost");
        e.getFieldKeys().add("entryentity.warehouse.isopenlocation");
        e.getFieldKeys().add("entryentity.material.isuseauxpty");
        e.getFieldKeys().add("entryentity.material.configproperties");
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("difftype");//差异类型
        e.getFieldKeys().add("createtype");//单据来源
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("entryentity.storageorgunit");
        e.getFieldKeys().add("difftype");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("srcsys");
        e.getFieldKeys().add("entryentity.lot");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.assist");//辅助属性
        e.getFieldKeys().add("entryentity.project");
        e.getFieldKeys().add("entryentity.ownertype");//货主类型
        e.getFieldKeys().add("entryentity.owner");//货主
        e.getFieldKeys().add("entryentity.calrange");//核算范围
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.caldimension");//核算维度
        e.getFieldKeys().add("entryentity.signnum");//序列号
        e.getFieldKeys().add("entryentity.invbillid");
        e.getFieldKeys().add("entryentity.mversion");
        e.getFieldKeys().add("entryentity.adjustamt");//调整金额
        e.getFieldKeys().add("entryentity.costdomainkey");
        e.getFieldKeys().add("entryentity.noupdatecalfields");
        e.getFieldKeys().add("entryentity.stocktype");

        // Extra entry fields come from the common settings, and each is prefixed with
        // "entryentity." so it loads per entry row.
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        for (String entryField : exFieldSet) {
            e.getFieldKeys().add("entryentity." + entryField);
        }

        e.getFieldKeys().add("entryentity.configuredcode");
        e.getFieldKeys().add("entryentity.tracknumber");//跟踪号
        e.getFieldKeys().add("entryentity.seq");

        // The cost element subentry amount is read by the validator to decide whether a row has
        // any nonzero adjustment.
        e.getFieldKeys().add("sub_adjustamt");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("entryentity.ecostcenter");
        e.getFieldKeys().add("entryentity.entrystatus");
    }

    /**
     * 增加服务端校验
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Collects material ids from every bill first, so material info is fetched in one cache
        // call instead of once per row.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billInfos = this.getDataEntities();
                Set<Long> materialIds = new HashSet<>(16);
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    if (null != entrys){
                        for (DynamicObject dynamicObject : entrys) {
                            // Rows without a material are skipped, so their ids never enter the
                            // lookup.
                            if (dynamicObject.get("material") == null) {
                                continue;
                            }
                            Long materialId = dynamicObject.getLong("material.id");
                            materialIds.add(materialId);
                        }
                    }
                }
                // A sub entity type limited to these three properties keeps the cached material
                // objects small; only isuseauxpty and auxptyentry are read below.
                List<String> selectKeys = new ArrayList<>(16);
                selectKeys.add("isuseauxpty");
                selectKeys.add("name");
                selectKeys.add("auxptyentry");
                MainEntityType subType = (MainEntityType) EntityMetadataCache
                        .getSubDataEntityType("bd_material", selectKeys);
                // 加载物料信息
                Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), subType);
                // Caches the current period per cost account id, so bills sharing an account look
                // up the period once.
                Map<Long, DynamicObject> costAccount2CurPeriodMap = new HashMap<>(16);
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    String srcsys = bill.getString("srcsys");
                    String difftype = bill.getString("difftype");
                    //记账日期
                    Date bookdate = bill.getDate("bookdate");
                    //成本账簿
                    DynamicObject costaccount = bill.getDynamicObject("costaccount");
                    // Bills without a cost account skip every check in this validator, including
                    // the entry row checks.
                    if (null == costaccount) {
                        continue;
                    }
                    Long costaccountId = costaccount.getLong("id");
                    //获取当前核算期间
                    DynamicObject period = costAccount2CurPeriodMap.get(costaccountId);
                    if (null == period) {
                        period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                        costAccount2CurPeriodMap.put(costaccountId, period);
                    }
                    // A missing current period throws instead of adding a message, so one such
                    // bill stops validation of the whole batch.
                    if (null == period) {
                        throw new KDBizException(ResManager.loadKDString("成本账簿未结束初始化。",
                                "CostAdjustBillSubmitOp_0", "fi-cal-opplugin", new Object[0]));
                    }
                    Date beginDate = period.getDate("begindate");
                    // 单据上的记账日期必须是当期日期之后
                    boolean compareDate = DateUtils.compareDate(bookdate, beginDate);
                    // 来源系统不是C时校验记账日期
                    if (!compareDate && (StringUtils.isEmpty(srcsys) || !"C".equals(srcsys))) {
                        // The message wording is chosen by diff type: ACT_COST gets the cost
                        // adjustment text, any other value, including empty, gets the standard
                        // cost difference text.
                        if (CostAdjustBillDiffTypeEnum.ACT_COST.getValue().equals(difftype)) {
                            throw new KDBizException(ResManager.loadKDString("成本调整单单据记账日期不能小于此成本账簿的当期期间起始日期。",
                                    "CostAdjustBillSubmitOp_1", "fi-cal-opplugin", new Object[0]));
                        } else {
                            throw new KDBizException(ResManager.loadKDString("标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期。",
                                    "CostAdjustBillSubmitOp_8", "fi-cal-opplugin", new Object[0]));
                        }
                    }

                    // rowNumber is the 1-based row position used in every message for this entry.
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    int size = entrys.size();
                    for (int i = 0; i < size; i++) {
                        int rowNumber = i + 1;
                        DynamicObject entryInfo = entrys.get(i);
                        if (null != entryInfo.getDynamicObject("material")) {
                            Object materialID = entryInfo.getDynamicObject("material").getPkValue();
                            String storageorgunit = entryInfo.getString("storageorgunit.id");
                            // Rows without a storage org skip both the auxiliary property check
                            // and the amount check.
                            if(StringUtils.isEmpty(storageorgunit)){
                                continue;
                            }
                            Object assist = entryInfo.get("assist");
                            DynamicObject materialInfo = materialInfoMap.get(materialID);
                            // A material missing from the cache result skips all checks for that
                            // row.
                            if (null != materialInfo) {
                                boolean isUseAuxPty = materialInfo.getBoolean("isuseauxpty");
                                if (isUseAuxPty) {
                                    DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");// 物料辅助属性分录
                                    // The check runs only when the material defines auxiliary
                                    // property rows and the entry has an assist value.
                                    if (null != auxCol && auxCol.size() != 0 && null != assist) {
                                        // The assist value is JSON whose keys are counted against
                                        // the material's auxiliary rows; for example, a material
                                        // with 3 auxiliary rows and a JSON value with 2 keys
                                        // yields an error for that row. Only the counts are
                                        // compared, not which keys are present.
                                        String auxValue = ((DynamicObject) assist).get("value").toString();
                                        try {
                                            Map<String, Object> map = JSONUtils.cast(auxValue, HashMap.class);
                                            int billAuxSize = map.size();
                                            if (auxCol.size() != billAuxSize) {
                                                String content = String.format(ResManager.loadKDString("请输入“物料明细”第%1$s行“辅助属性”。",
                                                        "CostAdjustBillSubmitOp_13", "fi-cal-opplugin", new Object[0]), rowNumber);
                                                this.addErrorMessage(billInfo, content);
                                            }
                                        } catch (IOException e) {
                                        	 String content = String.format(ResManager.loadKDString("解析辅助属性值是异常%1$s",
                                                     "CostAdjustBillSubmitOp_14", "fi-cal-opplugin", new Object[0]), e.getMessage());
                                            throw new KDBizException(content);
                                        }
                                    }
                                }

                                //成本要素
                                DynamicObjectCollection subEntrys = entryInfo.getDynamicObjectCollection("subentryentity");
                                // This stays true when the row has no cost element rows at all, so
                                // an empty subentry collection counts as all zero.
                                boolean isZero = true;
                                // Stops at the first subentry with a nonzero amount; a null amount
                                // counts as zero.
                                for (DynamicObject subEntry : subEntrys) {
                                    if (null != subEntry.getBigDecimal("sub_adjustamt") &&
                                            BigDecimal.ZERO.compareTo(subEntry.getBigDecimal("sub_adjustamt")) != 0) {
                                        isZero = false;
                                        break;
                                    }
                                }
                                // For diff type "B" a row passes when either the entry amount or
                                // any subentry amount is nonzero; for example, adjustamt 0 with
                                // subentries 0 and 5 passes, while adjustamt null with no
                                // subentries fails.
                                if ("B".equals(difftype)) {
                                    boolean adjustAmtEmpty = false;
                                    BigDecimal adjustAmt = entryInfo.getBigDecimal("adjustamt");
                                    if ((null == adjustAmt) || BigDecimal.ZERO.compareTo(adjustAmt) == 0) {
                                        adjustAmtEmpty = true;
                                    }
                                    if (adjustAmtEmpty && isZero){
                                        String content = String.format(ResManager.loadKDString("第%1$s行分录 , 调整金额不能为空或等于0。",
                                                "CostAdjustBillSubmitOp_16", "fi-cal-opplugin", new Object[0]), rowNumber);
                                        this.addErrorMessage(billInfo, content);
                                    }
                                } else {
                                    // For any other diff type only the subentry amounts decide, so
                                    // a nonzero entry adjustamt alone does not pass.
                                    if (isZero) {
                                        String content = String.format(ResManager.loadKDString("第%1$s行分录 , 对应的结转明细行调整金额均为0。",
                                                "CostAdjustBillSubmitOp_17", "fi-cal-opplugin", new Object[0]), rowNumber);
                                        this.addErrorMessage(billInfo, content);
                                    }
                                }
                            }
                        }
                    }

                }
            }

        });

        //计算类服务端通用校验器
        e.addValidator(new CalBillMustInputValidator());
    }

    /**
     * Runs after validation; the helper fills period and calculation range first, so the
     * missing-range check below sees the helper's results.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costAdjustBill = e.getDataEntities();

        //处理当前核算期间与期间
        CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(costAdjustBill);
        helper.handleBillPeriod(costAdjustBill);
        //处理核算范围
        helper.handleBillCalRange(costAdjustBill);

        // The current user is loaded once and shared by every bill in the batch.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        for (DynamicObject info : costAdjustBill) {
            // Stamping happens only for the "submit" operation key; other keys still get the diff
            // type and status defaults below.
            if ("submit".equals(e.getOperationKey())) {
                //最后更新人
                info.set("lastupdateuser", userDyc);
                //最后更新时间
                info.set("lastupdatetime", new Date());
                info.set("bookdate",info.get("bookdate"));
            }

            String diffType = info.getString("difftype");
            // An empty diff type is set to "B" when the bill is stored.
            if (StringUtils.isEmpty(diffType)) {
                info.set("difftype", "B");
            }
            for (DynamicObject entryDyc : info.getDynamicObjectCollection("entryentity")) {
                // Every entry row is marked with status "B", whatever its previous value.
                entryDyc.set("entrystatus", "B");
            }

        }

        // Messages are gathered across all bills, so one exception lists every bill's rows that
        // lack a range.
        StringBuilder msg = new StringBuilder();
        for (DynamicObject info : costAdjustBill) {
            String billnum = info.getString("billno");
            Set<String> seqs = new HashSet<>(16);
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryRow = entry.get(i);
                int rowNum = i + 1;
                Object calrangeid = entryRow.get("calrange");
                // seq is rewritten to the 1-based position, so it matches the row numbers quoted
                // in the message.
                entryRow.set("seq",rowNum);
                // A null range or an id whose string form is "0" counts as not found; for example,
                // rows 2 and 4 give "2,4" in the message, though HashSet iteration does not
                // guarantee ascending order.
                if (calrangeid == null || "0".equals(calrangeid.toString())) {
                    seqs.add(rowNum + "");
                }
            }
            if (!seqs.isEmpty()) {
                String msgTemplate = ResManager.loadKDString("单据“%1$s”第%2$s行分录未找到核算范围。",
                        "CostAdjustBillSubmitOp_23", "fi-cal-opplugin", new Object[0]);
                String errorMsg = String.format(msgTemplate + "\r\n", billnum, String.join(",", seqs));
                msg.append(errorMsg);
            }
        }
        // The exception is thrown only after every bill has been checked.
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }

        //单据来源为手录的单据
        List<DynamicObject> handCreateBillList = new ArrayList<>();
        for (DynamicObject bill : costAdjustBill) {
            String billsrctype = bill.getString("createtype");
            if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billsrctype)) {
                handCreateBillList.add(bill);
            }
        }
        DynamicObject[] handCreateBills = handCreateBillList.toArray(new DynamicObject[0]);

        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
        // Keys of this map take the form storageOrgId#materialId, the same form built below for
        // the lookup.
        Map<String, Long> unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(handCreateBills);
        // Maps each storage inventory id to its no-update field string, read for the cost
        // adjustment subentity.
        Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId,"cal_costadjust_subentity","entryentity");

        for (DynamicObject info : costAdjustBill) {
            String billsrctype = info.getString("createtype");
            if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billsrctype)) {
                for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                    DynamicObject material = entry.getDynamicObject("material");
                    long materialId = material.getLong("id");
                    DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                    long storageOrgId = storageorgunit.getLong("id");
                    // For example, storage org 100 and material 200 give the key "100#200", which
                    // leads to the inventory id and then to the string written onto the entry.
                    String curUnionKey = storageOrgId + "#" + materialId;
                    Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                    String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                    entry.set("noupdatecalfields", noUpdateStr);
                }
            }
        }
    }

    /**
     * Queries the cost account's calpolicy.calbycostelement flag and returns TRUE when any
     * returned row has it set, FALSE otherwise, including when no row matches.
     */
    private Boolean isCalByElement(Long costAccountId) {
        QFilter filter = new QFilter("id", "=", costAccountId);
        DataSet data = QueryServiceHelper.queryDataSet("kd.fi.cal.opplugin.bill.CostAdjustBillSubmitOp.isCalByElement", "cal_bd_costaccount",
                "id,calorg,calpolicy.calbycostelement as isCalByElement", filter.toArray(), null);
        for (Row row : data) {
            if (row.getBoolean("isCalByElement")) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }
}
