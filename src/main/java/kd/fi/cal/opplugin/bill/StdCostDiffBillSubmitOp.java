/*
 * Validates and prepares standard cost difference bills inside the submit-style operation
 * pipeline. onPreparePropertys declares every header, entry and subentry field that later stages
 * read. onAddValidators adds a mandatory-input validator and an inline validator. The inline
 * validator checks the book date against each cost account's current period, the cost-carryover
 * subentries and the auxiliary-property count. beginOperationTransaction then fills period and
 * calculation range through CostAdjustBillOpHelper, stamps the last-update user and time on
 * submit, and marks entries with status B. It then renumbers rows, rejects rows without a
 * calculation range, and copies non-updatable field settings onto entries of hand-created bills.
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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.CostAdjustBilCreateTypeEnum;
import kd.fi.cal.common.helper.CommonSettingHelper;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.util.DateUtils;
import kd.fi.cal.opplugin.validator.CalBillMustInputValidator;

/**
 * Operation plugin whose hooks the platform calls in order: property preparation, validator
 * registration, then the transaction start. Each later hook relies on the fields declared in the
 * first.
 */
public class StdCostDiffBillSubmitOp  extends AbstractOperationServicePlugIn {

    /**
     * Thirteen subentry amount keys. Each is requested in onPreparePropertys, and the validator
     * treats a material row as all-zero only when every one of these is null or zero in every one
     * of its subentries. The entry-level diff_* keys loaded later use the same suffixes.
     */
    private static final String[] SUB_AMT_FIELDS = new String[]{"ddiff_g", "ddiff_h", "ddiff_k", "ddiff_p", "ddiff_q", "ddiff_r", "ddiff_m", "ddiff_s", "ddiff_t", "ddiff_c", "ddiff_x", "ddiff_w", "ddiff_y"};

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("srcsys");
        e.getFieldKeys().add("isupdatecost");
        e.getFieldKeys().add("entryentity.warehouse.isopenlocation"); //是否启用库位
        e.getFieldKeys().add("entryentity.material.isuseauxpty");
        e.getFieldKeys().add("entryentity.material.configproperties");//属性
        e.getFieldKeys().add("biztype");
        e.getFieldKeys().add("costaccount");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("costaccount.id");
        e.getFieldKeys().add("calorg");
        e.getFieldKeys().add("createtype");
        e.getFieldKeys().add("period");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("bookdate");
        e.getFieldKeys().add("entryentity.storageorgunit");
        e.getFieldKeys().add("lastupdateuser");
        e.getFieldKeys().add("lastupdatetime");
        e.getFieldKeys().add("entryentity.lot");
        e.getFieldKeys().add("entryentity.material");
        e.getFieldKeys().add("entryentity.warehouse");
        e.getFieldKeys().add("entryentity.location");
        e.getFieldKeys().add("entryentity.assist");
        e.getFieldKeys().add("entryentity.project");
        e.getFieldKeys().add("entryentity.ownertype");
        e.getFieldKeys().add("entryentity.owner");
        e.getFieldKeys().add("entryentity.calrange");
        e.getFieldKeys().add("entryentity.accounttype");
        e.getFieldKeys().add("entryentity.caldimension");
        e.getFieldKeys().add("entryentity.signnum");
        e.getFieldKeys().add("entryentity.invbillid");
        e.getFieldKeys().add("entryentity.mversion");
        e.getFieldKeys().add("entryentity.adjustamt");
        e.getFieldKeys().add("entryentity.costdomainkey");
        e.getFieldKeys().add("entryentity.noupdatecalfields");
        e.getFieldKeys().add("entryentity.stocktype");

        // Extra entry fields come from the common settings and are added with the entryentity
        // prefix so the validators can read them. An empty set adds nothing.
        Set<String> exFieldSet = CommonSettingHelper.getExFieldSet();
        //添加辅助字段到addValidate中使用
        for (String entryField : exFieldSet) {
            e.getFieldKeys().add("entryentity." + entryField);
        }
        e.getFieldKeys().add("entryentity.configuredcode");
        e.getFieldKeys().add("entryentity.tracknumber");
        e.getFieldKeys().add("entryentity.seq");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("entryentity.ecostcenter");

        e.getFieldKeys().add("entryentity.entrystatus");
        e.getFieldKeys().add("entryentity.subentryentity");
        e.getFieldKeys().add("costsubelement");
        e.getFieldKeys().add("costelement");
        e.getFieldKeys().add("sub_material");
        e.getFieldKeys().add("sub_currency");
        e.getFieldKeys().add("sub_adjustamt");
        // The thirteen amount keys are added one index at a time. Growing SUB_AMT_FIELDS therefore
        // needs a matching line here, or the new key may not be loaded.
        e.getFieldKeys().add(SUB_AMT_FIELDS[0]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[1]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[2]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[3]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[4]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[5]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[6]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[7]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[8]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[9]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[10]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[11]);
        e.getFieldKeys().add(SUB_AMT_FIELDS[12]);
        e.getFieldKeys().add("entryentity.adjustamt");
        e.getFieldKeys().add("entryentity.diff_g");
        e.getFieldKeys().add("entryentity.diff_h");
        e.getFieldKeys().add("entryentity.diff_k");
        e.getFieldKeys().add("entryentity.diff_p");
        e.getFieldKeys().add("entryentity.diff_q");
        e.getFieldKeys().add("entryentity.diff_r");
        e.getFieldKeys().add("entryentity.diff_m");
        e.getFieldKeys().add("entryentity.diff_s");
        e.getFieldKeys().add("entryentity.diff_t");
        e.getFieldKeys().add("entryentity.diff_c");
        e.getFieldKeys().add("entryentity.diff_x");
        e.getFieldKeys().add("entryentity.diff_w");
        e.getFieldKeys().add("entryentity.diff_y");

    }

    /**
     * Registers the shared mandatory-input validator first, then an anonymous validator with the
     * bill-specific rules below.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        //录入必填
        e.addValidator(new CalBillMustInputValidator());
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // All bills in the batch are checked together, so lookups such as the material
                // cache and the current periods are shared across bills.
                ExtendedDataEntity[] billInfos = getDataEntities();
                Map<Long, Set<Long>> storMaterialsMap = new HashMap<>(16);

                Set<Long> materialIds = new HashSet<Long>(16);
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    if (null == entrys) {
                        continue;
                    }
                    for (DynamicObject dynamicObject : entrys) {

                        // Rows without a storage organization or material are skipped before their
                        // ids are read. Such rows take no part in the material lookup below.
                        if (null == dynamicObject.get("storageorgunit") || null == dynamicObject.get("material")) {
                            continue;
                        }

                        Long storageorgunitId = dynamicObject.getLong("storageorgunit.id");
                        Long materialId = dynamicObject.getLong("material.id");
                        // Collected material ids feed the single cached load of material data
                        // below. The set removes duplicates, so each material is loaded once even
                        // when many rows share it.
                        materialIds.add(materialId);
                        if (null == storageorgunitId || null == materialId) {
                            continue;
                        }

                        Set<Long> materials = storMaterialsMap.get(storageorgunitId);
                        if (null == materials) {
                            Set<Long> newMaterials = new HashSet<>();
                            newMaterials.add(materialId);
                            storMaterialsMap.put(storageorgunitId, newMaterials);
                            continue;
                        }
                        materials.add(materialId);
                    }
                }

                Map<String, Boolean> enableMap = new HashMap<>();
                for (Map.Entry<Long, Set<Long>> entry : storMaterialsMap.entrySet()) {
                    long stoId = entry.getKey();
                    Set<Long> matIds = entry.getValue();
                    QFilter qFilter = new QFilter("masterid", "in", matIds);
                    DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo",
                            stoId, qFilter, "id,masterid,enablelot");
                    for (DynamicObject dynamicObject : stockMaterialInfos) {
                        Object material = dynamicObject.get("masterid");
                        if (material instanceof DynamicObject) {
                            material = ((DynamicObject) material).getLong("id");
                        }
                        String key = stoId + "_" + material;
                        boolean enable = dynamicObject.getBoolean("enablelot");
                        if (null == enableMap.get(key)) {
                            enableMap.put(key, enable);
                        }
                    }
                }

                List<String> selectKeys = new ArrayList<>(16);
                selectKeys.add("isuseauxpty");
                selectKeys.add("name");
                selectKeys.add("auxptyentry");

                // Builds a reduced material type holding only the three listed properties and
                // loads all collected materials from cache in one call. The result is keyed by
                // primary key, which is why rows look it up with getPkValue.
                MainEntityType subType = (MainEntityType) EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);
                Map<Object, DynamicObject> materialInfoMap = BusinessDataServiceHelper.loadFromCache(materialIds.toArray(), subType);


                // Caches the current period per cost account, so bills sharing an account query
                // PeriodHelper once per validation run.
                Map<Long, DynamicObject> costAccount2CurPeriodMap = new HashMap<>(16);
                // 校验期间的开始日期不能大于单据记账日期
                for (ExtendedDataEntity billInfo : billInfos) {
                    DynamicObject bill = billInfo.getDataEntity();
                    Date bookdate = bill.getDate("bookdate");
                    DynamicObject costaccount = bill.getDynamicObject("costaccount");
                    if (costaccount == null) {
                        continue;
                    }
                    Long costaccountId = costaccount.getLong("id");
                    DynamicObject period = costAccount2CurPeriodMap.get(costaccountId);
                    if (null == period) {
                        period = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                        costAccount2CurPeriodMap.put(costaccountId, period);
                    }
                    // A missing current period aborts the whole operation with an exception
                    // instead of adding a per-bill error. No bill in the batch passes.
                    if (null == period) {
                        throw new KDBizException(ResManager.loadKDString("成本账簿未结束初始化。", "CostAdjustBillSubmitOp_0",
                                "fi-cal-opplugin", new Object[0]));
                    }
                    Date beginDate = period.getDate("begindate");
                    // A false result means the book date falls before the begin date of the
                    // account's current period. This also throws and stops the whole batch rather
                    // than flagging one bill.
                    boolean compareDate = DateUtils.compareDate(bookdate, beginDate);
                    if (!compareDate) {
                        //单据记账日期必须大于此成本账簿的当期期间开始日期或相等
                        throw new KDBizException(ResManager.loadKDString("标准成本差异单单据记账日期不能小于此成本账簿的当期期间起始日期。", "CostAdjustBillSubmitOp_8",
                                "fi-cal-opplugin", new Object[0]));
                    }

                    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                    int size = entrys.size();
                    for (int i = 0; i < size; i++) {
                        // Row numbers in messages are 1-based, so list index 0 is reported as row
                        // 1.
                        int rowNumber = i + 1;
                        DynamicObject entryInfo = entrys.get(i);

                        DynamicObject materialObj = entryInfo.getDynamicObject("material");
                        if (null == materialObj) {
                            continue;
                        }

                        // Each material row must carry at least one cost-carryover subentry.
                        // Missing ones are reported as an error on the bill, and validation of
                        // that bill continues.
                        DynamicObjectCollection subentryentitys = entryInfo.getDynamicObjectCollection("subentryentity");
                        if(null == subentryentitys || subentryentitys.isEmpty()) {
                            addErrorMessage(billInfo,
                                    ResManager.loadKDString("单据的物料明细必须至少有一条成本结转明细分录。", "StdCostDiffBillImportValidator_1",
                                            "fi-cal-opplugin", new Object[0]));
                        }

                        // 成本结转明细 所有项目金额不能同时为空或者0
                        boolean subentryentityAllZero = true;
                        // One nonzero amount anywhere clears the flag. The break leaves only the
                        // field loop, so later subentries are still scanned. Example: two
                        // subentries, the first all zero and the second with ddiff_k = 5, clear
                        // the flag, so no error is added.
                        for (DynamicObject subentryentity : subentryentitys) {
                            for (String subamtfield : SUB_AMT_FIELDS) {
                                BigDecimal amtField = subentryentity.getBigDecimal(subamtfield);
                                if(amtField != null && amtField.compareTo(BigDecimal.ZERO) != 0) {
                                    subentryentityAllZero = false;
                                    break;
                                }
                            }
                        }

                        if(subentryentityAllZero) {
                            addErrorMessage(billInfo,
                                    ResManager.loadKDString("单据的全部成本结转明细的金额不能同时为空或者0。", "StdCostDiffBillImportValidator_3",
                                            "fi-cal-opplugin", new Object[0]));
                        }

                        Object materialID = materialObj.getPkValue();

                        // The auxiliary-property check runs only for rows with a storage
                        // organization. Materials missing from the cache end processing of that
                        // row.
                        String storageorgunit = entryInfo.getString("storageorgunit.id");
                        if (!StringUtils.isEmpty(storageorgunit)) {

                            Object assist = entryInfo.get("assist");
                            DynamicObject materialInfo = materialInfoMap.get(materialID);
                            if (materialInfo == null) {
                                continue;
                            }

                            boolean isUseAuxPty = materialInfo.getBoolean("isuseauxpty");
                            // For materials that use auxiliary properties and define aux entries,
                            // the bill's assist value is parsed as JSON and its key count must
                            // equal the number of aux entries. Example: a material with 3 aux
                            // entries and an assist value of a JSON object with 2 keys gets the
                            // "enter auxiliary property" error for that row. Rows without an
                            // assist value skip this count check.
                            if (isUseAuxPty) {
                                DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
                                if (null != auxCol && auxCol.size() != 0) {
                                    if (null != assist) {
                                        String auxValue = ((DynamicObject) assist).get("value").toString();
                                        try {
                                            Map<String, Object> map = JSONUtils.cast(auxValue, HashMap.class);
                                            int billAuxSize = map.size();
                                            if (auxCol.size() != billAuxSize) {
                                                String content = String.format(ResManager.loadKDString("请输入“物料明细”第%1$s行“辅助属性”。", "CostAdjustBillSubmitOp_13",
                                                        "fi-cal-opplugin", new Object[0]), rowNumber);
                                                addErrorMessage(billInfo, content);
                                            }

                                        } catch (IOException e) {
                                            String content = String.format(ResManager.loadKDString("解析辅助属性值是异常%1$s", "CostAdjustBillSubmitOp_14",
                                                    "fi-cal-opplugin", new Object[0]), (e.getMessage()));
                                            throw new KDBizException(content);
                                        }
                                    }
                                }
                            }

                        }

                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] costAdjustBill = e.getDataEntities();
        CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(costAdjustBill);
        helper.handleBillPeriod(costAdjustBill);

        helper.handleBillCalRange(costAdjustBill);

        // The current user is loaded once and shared by every bill that gets stamped below.
        DynamicObject userDyc = BusinessDataServiceHelper.loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user");
        for (DynamicObject info : costAdjustBill) {
            String operationKey = e.getOperationKey();
            // Only the submit operation key stamps the last-update user and time. Every operation
            // that reaches this plugin still sets each entry's status.
            if ("submit".equals(operationKey)) {
                info.set("lastupdateuser", userDyc);
                info.set("lastupdatetime", new Date());
                info.set("bookdate", info.get("bookdate"));
            }
            for (DynamicObject entryDyc : info.getDynamicObjectCollection("entryentity")) {
                //暂存B
                entryDyc.set("entrystatus", "B");
            }
        }

        // Missing calculation ranges are collected across all bills before anything is thrown, so
        // one exception lists every affected bill with one line per bill.
        StringBuilder msg = new StringBuilder();
        for (DynamicObject info : costAdjustBill) {
            String billnum = info.getString("billno");
            Set<String> seqs = new HashSet<>(16);
            DynamicObjectCollection entry = info.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject entryRow = entry.get(i);
                int rowNum = i + 1;
                Object calrangeid = entryRow.get("calrange");
                // The seq value is rewritten to the row's current 1-based position, so the numbers
                // in the message match the renumbered rows.
                entryRow.set("seq", rowNum);
                // A null calrange or an id of "0" counts as missing. Example: if rows 2 and 4 of a
                // bill lack a range, the message names that bill with rows 2 and 4. Because seqs
                // is a HashSet, the order of the numbers in the joined text is not fixed.
                if (null == calrangeid || "0".equals(calrangeid.toString())) {
                    seqs.add(rowNum + "");
                }
            }
            if (!seqs.isEmpty()) {
                String msgTemplate = ResManager.loadKDString("单据“%1$s”第%2$s行分录未找到核算范围。", "CostAdjustBillSubmitOp_23",
                        "fi-cal-opplugin", new Object[0]);
                String errorMsg = String.format(msgTemplate + "\r\n", billnum, String.join(",", seqs));
                msg.append(errorMsg);
            }
        }
        if (msg.length() > 0) {
            throw new KDBizException(msg.toString());
        }

        // Only bills whose createtype equals the HAND value are passed to the non-updatable-field
        // helper. Other bills keep their existing noupdatecalfields.
        List<DynamicObject> handCreateBillList = new ArrayList<>();
        for (DynamicObject bill : costAdjustBill) {
            String billsrctype = bill.getString("createtype");
            if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billsrctype)) {
                handCreateBillList.add(bill);
            }
        }
        DynamicObject[] handCreateBills = handCreateBillList.toArray(new DynamicObject[0]);
        MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
        // Two-step lookup. A storage-org and material key maps to an inventory info id, and that
        // id maps to the non-updatable field text for the cal_costadjust_subentity entries. The
        // key built below must match the helper's key format.
        Map<String, Long> unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(handCreateBills);
        Map<Object, String> storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId, "cal_costadjust_subentity", "entryentity");
        for (DynamicObject info : costAdjustBill) {
            // 按单据行的库存组织物料取不可调整字段
            String billsrctype = info.getString("createtype");
            //只处理手动新增的单据
            if (CostAdjustBilCreateTypeEnum.HAND.getValue().equals(billsrctype)) {
                for (DynamicObject entry : info.getDynamicObjectCollection("entryentity")) {
                    DynamicObject material = entry.getDynamicObject("material");
                    long materialId = material.getLong("id");
                    DynamicObject storageorgunit = entry.getDynamicObject("storageorgunit");
                    long storageOrgId = storageorgunit.getLong("id");
                    // Key format is storage organization id, "#", material id. For example, org
                    // 100 and material 200 give "100#200".
                    String curUnionKey = storageOrgId + "#" + materialId;
                    Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                    // When either lookup finds no entry, the text obtained here is null, and that
                    // null is what gets stored on the entry.
                    String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                    entry.set("noupdatecalfields", noUpdateStr);
                }
            }
        }
    }
}
