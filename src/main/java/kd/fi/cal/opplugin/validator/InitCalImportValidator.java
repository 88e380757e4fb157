/*
 * Validates imported opening-inventory bills for inventory costing and attaches per-bill error
 * messages rather than rejecting the batch. validate first calls cacheNeedColl to gather the ids
 * of cost accounts, materials, storage orgs and policies from every bill. It then batch-loads
 * lookups into maps keyed by those ids or by "storageOrgId_materialId" strings. It walks each
 * bill's header and entry lines, and for each entry calls verifyAssist and then
 * checkEntryAndSubEntry. checkEntryAndSubEntry calls checkDataConsistency and checkPrecision on
 * the plain path. Two scratch collections, dataEntityEle and stdEleStrList, are created once in
 * validate and shared by every entry check.
 */
package kd.fi.cal.opplugin.validator;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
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
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.helper.AccountType4CostAdjustHelper;
import kd.fi.cal.common.helper.CostElementHelper;
import kd.fi.cal.common.helper.IDGenerator;
import kd.fi.cal.common.helper.InitCalBillHelper;
import kd.fi.cal.common.helper.MaterialHelper;
import kd.fi.cal.common.helper.MustInputDimHelper;
import kd.fi.cal.common.helper.OrgHelper;
import kd.fi.cal.common.helper.ParamsHelper;
import kd.fi.cal.common.helper.PeriodHelper;
import kd.fi.cal.common.helper.SCMHelper;
import kd.fi.cal.common.model.MaterialCostInfo;

/**
 * 描述：存货核算初始期初库存
 * 
 */
public class InitCalImportValidator extends AbstractValidator {

    /**
     * Runs in three phases: collect ids from all bills, batch-load every lookup once for the whole
     * batch, then check bills one by one. Most failures call addErrorMessage and either continue
     * or skip to the next bill, so one bill can collect several messages. Only an unparsable
     * auxiliary value throws, from verifyAssist.
     */
    @Override
    public void validate() {
        // 获取数据包
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // The sizes passed to the HashSet constructors are only initial capacities; the sets grow
        // as needed.
        int size = dataEntities.length;
        DynamicObject[] billInfoArr = new DynamicObject[size];
        Set<Long> materialIdSet = new HashSet<Long>(512);
        Set<Long> storageorgIdSet = new HashSet<Long>(16);
        Set<Long> costAccountIdSet = new HashSet<Long>(16);
        Set<String> auxkeySet = new HashSet<>(16);
        Set<String> storageorgNumSet = new HashSet<String>(16);
        Set<Long> mversionMatSet = new HashSet<>(32);
        Set<Long> calPolicyIdSet = new HashSet<>(16);
        Map<Long, Set<String>> accountDivideDimsMap = new HashMap<>(16);
        Set<Long> accountIdSet = new HashSet<>(16);
        // Only cost accounts with a non-null, non-zero id are passed on, so bills without a cost
        // account add nothing to the divide-dimension query.
        for (ExtendedDataEntity billInfo : dataEntities) {
            Long costaccountId = billInfo.getDataEntity().getLong("costaccount.id");
            if (costaccountId != null && costaccountId.longValue() != 0L) {
                accountIdSet.add(costaccountId);
            }
        }
        accountDivideDimsMap = MustInputDimHelper.getAccountDivideDims(accountIdSet);
        // Fills billInfoArr index-aligned with dataEntities, fills the id sets passed after it,
        // and gives entries without an id a generated one. Every map built below depends on these
        // sets, so this call has to come before them.
        cacheNeedColl(dataEntities, size, billInfoArr, materialIdSet, storageorgIdSet, costAccountIdSet,
            auxkeySet, storageorgNumSet, mversionMatSet, calPolicyIdSet);

        // The number of distinct materials sizes the two inventory-info maps, since each material
        // can add entries to both.
        int matSize = materialIdSet.size();

        // 以createorg为唯一组织统一库存信息
        Map<String, DynamicObject> material2InvInf = new HashMap<>(matSize);
        // 虚拟组织共享存货组织的库存信息
        Map<String, DynamicObject> material2GlobalInvInf = new HashMap<>(matSize);

        // 存货账簿核算本位币缓存
        Map<Long, DynamicObject> policy2CurrencyMap = new HashMap<>(16);
        // One query loads the local currency of every calculation policy met in the batch. The
        // result is keyed by policy id so each bill can find its currency's amount and price
        // precision later.
        DynamicObject[] policyArr = BusinessDataServiceHelper.load("cal_bd_calpolicy", "id,currency",
            new QFilter[] {new QFilter("id", "in", calPolicyIdSet)});
        for (DynamicObject policy : policyArr) {
            policy2CurrencyMap.put(policy.getLong("id"), policy.getDynamicObject("currency"));
        }

        // 物料在独占库存组织下的是否启用批号管理
        Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);
        // 物料在公共库存组织下的是否启用批号管理
        Map<String, Boolean> publiceEnableLotMap = new HashMap<>(16);
        // 物料库存信息及批号管理缓存
        for (long storageId : storageorgIdSet) {
            // Queried once per storage org for all materials in the batch. Each returned record is
            // filed under two keys, so an entry can find it either through the org that created
            // the record or through the storage org that was queried.
            DynamicObjectCollection materialInvInfs = MaterialHelper.getMaterialInvInfs(materialIdSet, storageId);
            for (DynamicObject materialInv : materialInvInfs) {
                long material = materialInv.getLong("masterid");
                long createorg = materialInv.getLong("createorg");
                // Keyed by creating org; when several storage orgs return the same record, the
                // last one written for that createorg_material key is kept.
                material2InvInf.put(createorg + "_" + material, materialInv);
                material2GlobalInvInf.put(storageId + "_" + material, materialInv);
                String key = storageId + "_" + material;
                boolean enableLot = materialInv.getBoolean("enablelot");
                // Splits the lot flag by ownership. With storage org 100 and material 7, a record
                // created by org 100 goes to privateEnableLotMap under "100_7". A record for
                // storage org 200 but created by org 100 goes to publiceEnableLotMap under
                // "200_7".
                if (Long.compare(storageId, createorg) == 0) {
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    publiceEnableLotMap.put(key, enableLot);
                }
            }
        }
        // 物料的默认版本缓存
        Map<Long, Long> material2Mversion = new HashMap<>(mversionMatSet.size());
        // Only materials flagged for version management are queried.
        DynamicObjectCollection mversionColl = MaterialHelper.getMversionColl(mversionMatSet);
        for (DynamicObject mversionDyn : mversionColl) {
            long materialId = mversionDyn.getLong("material");
            // 一个物料只获取一次版本信息
            if (material2Mversion.get(materialId) == null) {
                material2Mversion.put(materialId, mversionDyn.getLong("id"));
            }
        }
        Map<Long, DynamicObject> costAcc2StartPeriod = new HashMap<>(costAccountIdSet.size());
        // 成本账簿是否按要素核算
        Map<Long, Boolean> costAcc2CalByEle = new HashMap<>(costAccountIdSet.size());
        // 成本账簿对应的启用期间
        for (long costAccountId : costAccountIdSet) {
            // 一个成本账簿只获取一次启用期间
            if (costAcc2StartPeriod.get(costAccountId) == null) {
                costAcc2StartPeriod.put(costAccountId, PeriodHelper.getStartPeriod(costAccountId));
            }
            if (costAcc2CalByEle.get(costAccountId) == null) {
                costAcc2CalByEle.put(costAccountId, ParamsHelper.getCostElementByCostAccount(costAccountId));
            }
        }
        // 库存组织对应的全部在用仓库，用于校验仓库是否有至少一个符合条件
        Map<String, Long[]> storageWarehs = new HashMap<>(storageorgNumSet.size());
        // Loads the in-use warehouse ids per storage org number. The entry loop uses this array to
        // decide whether a typed warehouse belongs to the entry's storage org.
        for (String storageorgNum : storageorgNumSet) {
            storageWarehs.put(storageorgNum, SCMHelper.getAllInUseWarehouseIDs(storageorgNum));
        }

        List<String> selectKeys = new ArrayList<String>(16); // 提前申明集合长度
        selectKeys.add("isuseauxpty");// 启用辅助属性
        selectKeys.add("name");// 物料名称
        selectKeys.add("auxptyentry");// 物料辅助属性分录
        // 获取物料对象
        MainEntityType subType = (MainEntityType)EntityMetadataCache.getSubDataEntityType("bd_material", selectKeys);
        Map<Object, DynamicObject> materialInfoMap =
            BusinessDataServiceHelper.loadFromCache(materialIdSet.toArray(), subType);

        // 处理期初库存核算范围取值
        new AccountType4CostAdjustHelper(billInfoArr).handleCalRangeAccType4InitBill();

        // 标准成本信息缓存
        Map<String, List<MaterialCostInfo>> stdMaterialMap = InitCalBillHelper.cacheMatCostInfoMap(billInfoArr);
        // Holds every valid "costElementId|subElementId" pair. checkEntryAndSubEntry checks each
        // sub-entry's pair against it to confirm that the element and sub-element belong together.
        Set<String> defaultMatchElement = CostElementHelper.getAllCostEleStr();
        // Both collections are reused for every entry; checkEntryAndSubEntry clears them, so each
        // entry starts with them empty.
        Set<String> dataEntityEle = new HashSet<>(8);
        List<String> stdEleStrList = new ArrayList<>(8);
        // 循环数据包进行数据校验
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject bill = billInfo.getDataEntity();

            // 获取单据头个字段值
            Date bizDate = bill.getDate("bizdate");
            Date bookDate = bill.getDate("bookdate");
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            DynamicObject calOrg = bill.getDynamicObject("calorg");
            // Same guard as in cacheNeedColl plus bookdate. A bill missing any of these is
            // silently skipped, because its ids were not collected and its lookups would miss.
            if (costAccount == null || bizDate == null || calOrg == null || bookDate == null) {
                continue;
            }
            Set<String> divdeAndDimensioDims = accountDivideDimsMap.get(costAccount.getLong("id"));
            long costAccountId = costAccount.getLong("id");
            boolean enableStd = costAccount.getBoolean("enablestandardcost");
            // 获取成本账簿的启用期间的日期
            DynamicObject startPeriod = costAcc2StartPeriod.get(costAccountId);
            // Without a start period no date can be compared, so this bill gets one message and
            // its entries are not checked.
            if (startPeriod == null) {
                addErrorMessage(billInfo,
                    ResManager.loadKDString("成本账簿没有设置启用期间。", "InitCalImportValidator_0", "fi-cal-opplugin"));
                continue;
            }
            Date beginDate = startPeriod.getDate("begindate");
            // 如果业务日期大于成本账簿启用期间的开始日期则报错
            if (!bizDate.before(beginDate)) {
                String errorMsg = String.format(
                    ResManager.loadKDString("业务日期必须小于成本账簿启用期间的开始日期“%1$s”。", "InitCalImportValidator_43", "fi-cal-opplugin"),
                    new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                addErrorMessage(billInfo, errorMsg);
            }
            // 如果记账日期大于成本账簿启用期间的开始日期则报错
            if (!bookDate.before(beginDate)) {
                String errorMsg = String.format(
                    ResManager.loadKDString("记账日期必须小于成本账簿启用期间的开始日期“%1$s”。", "InitCalImportValidator_44", "fi-cal-opplugin"),
                    new SimpleDateFormat("yyyy-MM-dd").format(beginDate));
                addErrorMessage(billInfo, errorMsg);
            }
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");

            // A bill with no entry lines is reported and skipped.
            if (entrys == null || entrys.isEmpty()) {
                addErrorMessage(billInfo,
                    ResManager.loadKDString("单据必须至少有一行单据体。", "InitCalImportValidator_3", "fi-cal-opplugin"));
                continue;
            }
            // Unboxes the flag cached for this cost account; true switches checkEntryAndSubEntry
            // to the per-element sub-entry rules.
            boolean calByEle = costAcc2CalByEle.get(costAccountId);

            // 获取单据体信息并校验
            DynamicObject localCurrency = policy2CurrencyMap.get(costAccount.getLong("calpolicy.id"));
            // The currency supplies the amount and price precision used by the checks below, so a
            // bill whose policy has none cannot be checked further.
            if (localCurrency == null) {
                addErrorMessage(billInfo,
                    ResManager.loadKDString("成本账簿的核算政策本位币为空。", "InitCalImportValidator_14", "fi-cal-opplugin"));
                continue;
            }

            for (DynamicObject entry : entrys) {

                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject storageorgUnit = entry.getDynamicObject("storageorgunit");

                // Entries without a material or storage org are skipped here, matching
                // cacheNeedColl, which collected nothing for them.
                if (material == null || storageorgUnit == null) {
                    continue;
                }

                // A warehouse must be one of the storage org's in-use warehouses. A location given
                // without any warehouse is reported with the entry's seq number.
                if (warehouse != null) {
                    String storageOrgNum = storageorgUnit.getString("number");
                    Long[] warehsInfos = storageWarehs.get(storageOrgNum);
                    boolean hasWarehs = OrgHelper.checkWarehs(warehsInfos, warehouse.getLong("id"));
                    if (!hasWarehs) {
                        addErrorMessage(billInfo, ResManager.loadKDString("录入的仓库不属于库存组织。",
                            "InitCalImportValidator_9", "fi-cal-opplugin"));
                    }
                } else if (entry.getDynamicObject("location") != null) {
                    String errorMsg = String.format(ResManager.loadKDString("分录第%1$s行，未录入仓库，但是录入了仓位。",
                        "CostAdjustBillImportValidator_24", "fi-cal-opplugin"), entry.get("seq"));
                    addErrorMessage(billInfo, errorMsg);
                }

                long storageOrgId = storageorgUnit.getLong("id");
                long materialId = material.getLong("id");
                String materialName = material.getString("name");
                String lot = entry.getString("lot");
                DynamicObject assist = entry.getDynamicObject("assist");
                // The same "storageOrgId_materialId" key is used against all four inventory maps.
                // The createorg-keyed map is tried first, then the map keyed by the queried
                // storage org.
                String invKey = storageOrgId + "_" + materialId;
                // 物料必须设置库存信息，若设置，必须启用且已审核
                DynamicObject materialInvInf = material2InvInf.get(invKey);
                if (materialInvInf == null) {
                    materialInvInf = material2GlobalInvInf.get(invKey);
                }
                if (materialInvInf == null) {
                    addErrorMessage(billInfo, ResManager.loadKDString("物料未设置物料库存信息，或者已设置但未启用或未审核。",
                        "InitCalImportValidator_5", "fi-cal-opplugin"));
                }

                // 批号未启用，但是录入了批号
                Boolean enablelot = privateEnableLotMap.get(invKey);
                if (enablelot == null) {
                    enablelot = publiceEnableLotMap.get(invKey);
                }
                if (enablelot == null) {
                    enablelot = false;
                }

                if (StringUtils.isNotEmpty(lot) && !enablelot) {
                    addErrorMessage(billInfo, ResManager.loadKDString("物料库存策略没有启用批号管理，但是录入了批号。",
                        "InitCalImportValidator_7", "fi-cal-opplugin"));
                }

                // 校验辅助属性是否完整
                verifyAssist(billInfo, auxkeySet, entry, material, assist, materialInfoMap);
                // Inventory types not marked to carry amounts are reported but the entry is still
                // checked further.
                boolean needCal = entry.getDynamicObject("invtype").getBoolean("isforwardamount");

                if (!needCal) {
                    addErrorMessage(billInfo, ResManager.loadKDString("录入的库存类型为不参与存货核算。", "InitCalImportValidator_20", "fi-cal-opplugin"));
                }

                // 核算范围识别
                String accType = entry.getString("accounttype");
                // Combines the cost account's standard-cost switch with the entry's accounttype to
                // decide whether the entry is costed at standard.
                boolean isStd = InitCalBillHelper.isStd(enableStd, accType);
                if (isStd) {
                    // 根据分录取标准成本信息
                    List<MaterialCostInfo> stdCostInf = InitCalBillHelper.getStdCostInfFromMap(stdMaterialMap, entry);
                    // 有物料但是未维护物料成本信息
                    if (stdCostInf == null) {
                        String msg = String.format(
                            ResManager.loadKDString(
                                "成本账簿已启用标准成本或物料计价方法为标准成本法，但未维护物料“%1$s”的成本信息，或已维护但物料属性与成本信息不一致。",
                                "InitCalImportValidator_18", "fi-cal-opplugin"),
                            materialName);
                        addErrorMessage(billInfo, msg);
                    } else {
                        // Records the "elementId|subElementId" pair of each standard cost row for
                        // this entry.
                        for (MaterialCostInfo costInfo : stdCostInf) {
                            // 收集标准成本的成本要素、子要素组合字符串
                            stdEleStrList
                                .add(costInfo.getElementId() + "|" + costInfo.getSubElementId());
                        }
                    }
                }
                // Runs for every entry that got this far, including those that already raised
                // messages above, so one entry can report several problems.
                checkEntryAndSubEntry(billInfo, calByEle, entry, isStd, dataEntityEle, defaultMatchElement,
                    stdEleStrList, material, localCurrency);
            }
        }
    }

    /**
     * Applies the quantity, price, amount and cost-difference rules to one entry. Accounts that
     * cost by element use the sub-entry rules; other accounts use the entry-level rules. Problems
     * are collected into flags and reported after the branch, so each kind is reported at most
     * once per entry. A non-standard entry with a difference stops before the difference-type
     * check.
     */
    private void checkEntryAndSubEntry(ExtendedDataEntity billInfo, boolean calByEle, DynamicObject entry,
        boolean isStd, Set<String> dataEntityEle, Set<String> elementMatchList, List<String> stdEleStrList,
        DynamicObject material, DynamicObject localCurrency) {
        String materialName = material.getString("name");

        int priceprecision = localCurrency.getInt("priceprecision");
        BigDecimal entryPrice = entry.getBigDecimal("price");
        // Zero tests use compareTo, so values such as 0.00 and 0 both count as zero regardless of
        // scale.
        boolean entryPriceIsZero = entryPrice.compareTo(BigDecimal.ZERO) == 0;
        BigDecimal entryQty = entry.getBigDecimal("baseqty");
        boolean entryQtyIsZero = entryQty.compareTo(BigDecimal.ZERO) == 0;
        BigDecimal entryAmount = entry.getBigDecimal("amount");
        boolean entryAmountIsZero = entryAmount.compareTo(BigDecimal.ZERO) == 0;
        BigDecimal entryDiff = entry.getBigDecimal("costdiff");
        boolean entryDiffIsZero = entryDiff.compareTo(BigDecimal.ZERO) == 0;
        BigDecimal entryYearInQty = entry.getBigDecimal("yearinqty");
        BigDecimal entryYearInCost = entry.getBigDecimal("yearincost");
        boolean yearInCostIsZero = entryYearInCost.compareTo(BigDecimal.ZERO) == 0;
        BigDecimal entryYearIssueQty = entry.getBigDecimal("yearissueqty");
        BigDecimal entryYearIssueCost = entry.getBigDecimal("yearissuecost");
        boolean yearIssueCostIsZero = entryYearIssueCost.compareTo(BigDecimal.ZERO) == 0;

        // Only non-standard entries under accounts that do not cost by element get the consistency
        // and precision checks. A failed precision check ends this entry's checks early, so no
        // further messages pile up on a bad amount.
        if (!isStd && !calByEle) {
            // 校验数量、金额、本年累计收入数量、收入成本差异额、本年累计发出数量、发出成本差异额是否同时为空
            checkDataConsistency(billInfo, entryQty, entryAmount, entryYearInQty, entryYearInCost, entryYearIssueQty,
                entryYearIssueCost);
            // 进行金额精度校验
            if (!checkPrecision(billInfo, localCurrency, entryPrice, entryQty, entryAmount, materialName)) {
                // 当精度非法或者计算结果非法时，后面的计算可能会叠加报错，不如提前终止继续计算
                return;
            }
        }
        // 是否录入了差异
        boolean isInputCostDiff = false;
        // 成本要素|子要素是否重复
        boolean isElementRepeat = false;
        // 成本要素与子要素是否一一对应
        boolean isElementNotMatch = false;
        // 逻辑性校验
        // 是否录入了差异
        boolean isImportDiff = false;
        // 录入了单价或者单价，但是数量为0
        boolean isImportErrPrice = false;
        // 录入了金额，但是录入的是标准成本
        boolean isEntryImportAmount = false;
        boolean isErrAlgo = false;
        String errAlgoMsg = "";
        // 单据体的差异不等于0或年累计差异不等于0时，游标改为true
        boolean isEntryImportDiff = !entryDiffIsZero || entry.getBigDecimal("yearincostdiff").compareTo(BigDecimal.ZERO) != 0
            || entry.getBigDecimal("yearissuecostdiff").compareTo(BigDecimal.ZERO) != 0;
        // Setting isImportDiff both reports the error and later suppresses the difference-type
        // check, and it stops the sub-entry loop from reporting the same problem again.
        if (!isStd && isEntryImportDiff) {
            isImportDiff = true;
            String errorMsg = String.format(ResManager.loadKDString("非标准成本法物料“%1$s”单据体不可录入差异或本年累计差异值。",
                "InitCalImportValidator_45", "fi-cal-opplugin"), materialName);
            addErrorMessage(billInfo, errorMsg);
        }
        boolean hasSubPriceNoAmt = false;
        // For accounts that cost by element, values belong on the sub-entries. Yearly costs on the
        // entry are rejected, and any entry price or amount is flagged for the message after the
        // branch.
        if (calByEle) {
            // 开启分项结转的成本账簿，若物料成本估价方式不是标准成本法，则单据体可以录入单价、金额、差异、本年累计差异，
            // 但若物料成本估价方式为标准成本法，则单据体不允许录入除数量以外的值
            if (isStd && isEntryImportDiff) {
                String errorMsg = String.format(
                    ResManager.loadKDString("成本账簿的核算政策已开启分项结转，物料“%1$s”单据体不可录入差异或本年累计差异值，请在成本结转明细录值。",
                        "InitCalImportValidator_46", "fi-cal-opplugin"),
                    materialName);
                addErrorMessage(billInfo, errorMsg);
            }

            // 单据体不可录入本年累计金额
            if (!yearInCostIsZero || !yearIssueCostIsZero) {
                String errorMsg = String.format(
                    ResManager.loadKDString("成本账簿的核算政策已开启分项结转，物料“%1$s”单据体不可录本年累计金额值，请在成本结转明细录值。",
                        "InitCalImportValidator_47", "fi-cal-opplugin"),
                    materialName);
                addErrorMessage(billInfo, errorMsg);
            }

            if (!entryPriceIsZero || !entryAmountIsZero) {
                isEntryImportAmount = true;
            }
            // 获取精度，结转明细单价*数量=金额，若存在不等于，提示信息：结转明细金额与单据体金额不匹配。
            int amtprecision = localCurrency.getInt("amtprecision");
            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection("subentryentity");

            // Each sub-entry holds one cost element and sub-element pair with its own price,
            // amount and differences.
            for (DynamicObject subEntry : subEntrys) {

                DynamicObject costelement = subEntry.getDynamicObject("costelement");
                DynamicObject subElement = subEntry.getDynamicObject("costsubelement");
                // 单价
                BigDecimal subprice = subEntry.getBigDecimal("sub_price");
                boolean subpriceIsZero = subprice.compareTo(BigDecimal.ZERO) == 0;
                // 金额
                BigDecimal subamount = subEntry.getBigDecimal("sub_amount");
                boolean subamountIsZero = subamount.compareTo(BigDecimal.ZERO) == 0;
                // 单价不为0、金额为0
                if (!hasSubPriceNoAmt && !isStd && !subpriceIsZero && subamountIsZero) {
                    hasSubPriceNoAmt = true;
                }
                // 差异额不为0
                boolean hasCostDiff = subEntry.getBigDecimal("sub_costdiff").compareTo(BigDecimal.ZERO) != 0;

                // The difference flag is set before the null-element skip below, so a difference
                // on a sub-entry without element data still counts.
                if (!isInputCostDiff && hasCostDiff) {
                    isInputCostDiff = true;
                }

                if (costelement == null || subElement == null) {
                    continue;
                }

                // Built in the same "id|id" form as the pairs in defaultMatchElement, so the
                // lookup below is a plain string match.
                String elementStr = costelement.getLong("id") + "|" + subElement.getLong("id");

                // 数据包内是否重复
                if (!isElementRepeat && !dataEntityEle.add(elementStr)) {
                    isElementRepeat = true;
                    String repeatErr = String.format(
                        ResManager.loadKDString("同一单据体物料“%1$s”对应的成本子要素“%2$s”存在重复。",
                            "InitCalImportValidator_49", "fi-cal-opplugin"),
                        materialName, subElement.getString("name"));
                    addErrorMessage(billInfo, repeatErr);
                }

                // Only non-standard entries are checked against the valid pair list, and only the
                // first mismatch is reported.
                if (!isElementNotMatch && !elementMatchList.contains(elementStr) && !isStd) {
                    // 标准成本法不录入直接用系统标准成本的成本要素
                    isElementNotMatch = true;
                    String notMatchErr = String.format(
                        ResManager.loadKDString("物料“%1$s”的成本要素“%2$s”与子要素“%3$s”不是匹配关系。",
                            "InitCalImportValidator_50", "fi-cal-opplugin"),
                        materialName, costelement.getString("name"), subElement.getString("name"));
                    addErrorMessage(billInfo, notMatchErr);
                }

                // 结转明细是否录入了本年累计差异
                boolean yearCostDiff = subEntry.getBigDecimal("sub_yearincostdiff")
                    .compareTo(BigDecimal.ZERO) != 0
                    || subEntry.getBigDecimal("sub_yearissuecostdiff")
                        .compareTo(BigDecimal.ZERO) != 0;
                if (!isImportDiff && !isStd && (hasCostDiff || yearCostDiff)) {
                    isImportDiff = true;
                    String errorMsg = String.format(
                        ResManager.loadKDString("非标准成本法物料“%1$s”的结转明细不可录入差异或本年累计差异值。",
                            "InitCalImportValidator_51", "fi-cal-opplugin"),
                        materialName);
                    addErrorMessage(billInfo, errorMsg);
                }
                // The product is checked only when it can be computed and the entry is
                // non-standard. Any zero in quantity, price or amount skips it.
                if (isStd || entryQtyIsZero || subpriceIsZero || subamountIsZero) {
                    continue;
                }
                // 当能够计算时
                BigDecimal calAmout =
                    subprice.multiply(entryQty).setScale(amtprecision, RoundingMode.HALF_UP);
                BigDecimal importSubamount = subamount.setScale(amtprecision, RoundingMode.HALF_UP);
                if (calAmout.compareTo(importSubamount) != 0) {
                    isErrAlgo = true;
                    errAlgoMsg = String.format(ResManager.loadKDString(
                        "物料“%1$s”的单据体数量%2$s乘以结转明细单价%3$s不等于结转明细金额%4$s。",
                        "InitCalImportValidator_52", "fi-cal-opplugin"), materialName,
                        entryQty.stripTrailingZeros().toPlainString(), subprice.stripTrailingZeros().toPlainString(),
                        subamount.stripTrailingZeros().toPlainString());
                    // Stops at the first mismatch, so later sub-entries in this entry are not
                    // checked for duplicates, pair matches or differences.
                    break;
                }
            }
        } else {
            // 录入了差异
            if (entryDiff.compareTo(BigDecimal.ZERO) != 0) {
                isInputCostDiff = true;
            }

            // 录入了单价或金额，但是标准成本
            if (isStd && (!entryPriceIsZero || !entryAmountIsZero)) {
                isEntryImportAmount = true;
            }
            
        }
        // Emptying the shared collections here keeps this entry's element pairs out of the next
        // entry's duplicate check.
        dataEntityEle.clear();
        stdEleStrList.clear();
        // 反馈结果
        if (isEntryImportAmount) {
            if (!isStd) {
                String errorMsg = String.format(ResManager.loadKDString(
                    "成本账簿的核算政策已开启分项结转，物料“%1$s”单据体不可录入单价和金额只需录数量，根据物料成本信息自动计算金额。",
                    "InitCalImportValidator_53", "fi-cal-opplugin"),
                    materialName);
                addErrorMessage(billInfo, errorMsg);
            } else {
                String errorMsg = String.format(ResManager.loadKDString(
                    "成本账簿已启用标准成本或计价方法为标准成本法，物料“%1$s”单据体不可录入单价和金额只需录数量，根据结转明细的单价自动计算金额。",
                    "InitCalImportValidator_54", "fi-cal-opplugin"),
                    materialName);
                addErrorMessage(billInfo, errorMsg);
            }
        }
        if (entryQtyIsZero && hasSubPriceNoAmt) {
            String errorMsg = String.format(ResManager.loadKDString("物料“%1$s”结转明细录了单价，单据体未录入数量。",
                "InitCalImportValidator_55", "fi-cal-opplugin"), materialName);
            addErrorMessage(billInfo, errorMsg);
        }

        // errAlgoMsg is already formatted with the figures of the first mismatching sub-entry and
        // is passed as the message text.
        if (isErrAlgo) {
            addErrorMessage(billInfo, ResManager.loadKDString(errAlgoMsg, "InitCalImportValidator_36", "fi-cal-opplugin"));
        }
        // 差异类型
        String createType = entry.getString("createtype");
        // 存在上面的问题时，不再校验后面
        if (isImportDiff) {
            return;
        }
        // Difference type and difference must go together: a difference needs a type, and a type
        // without any difference is rejected. The message names sub-entries or the entry depending
        // on the costing mode.
        if (isInputCostDiff && StringUtils.isEmpty(createType)) {
            // 未录入差异类型
            if (calByEle) {
                String errorMsg = String.format(
                    ResManager.loadKDString("物料“%1$s”成本结转明细录入差异时，单据体的差异类型不允许为空。",
                        "InitCalImportValidator_56", "fi-cal-opplugin"),
                    materialName);
                addErrorMessage(billInfo, errorMsg);
            } else {
                String errorMsg = String.format(ResManager
                    .loadKDString("物料“%1$s”单据体录入差异时，差异类型不允许为空。", "InitCalImportValidator_57", "fi-cal-opplugin"),
                    materialName);
                addErrorMessage(billInfo, errorMsg);
            }
        } else if (!isInputCostDiff && !StringUtils.isEmpty(createType)) {
            // 录入了差异类型
            if (calByEle) {
                String errorMsg = String.format(
                    ResManager.loadKDString("物料“%1$s”成本结转明细未录入差异时，单据体的差异类型不允许录入值。",
                        "InitCalImportValidator_58", "fi-cal-opplugin"),
                    materialName);
                addErrorMessage(billInfo, errorMsg);
            } else {
                String errorMsg = String.format(
                    ResManager.loadKDString("物料“%1$s”单据体未录入差异时，差异类型不允许录入值。",
                        "InitCalImportValidator_59", "fi-cal-opplugin"),
                    materialName);
                addErrorMessage(billInfo, errorMsg);
            }
        }
    }

    /**
     * Returns false when any rule fails; the caller then stops checking the entry. The amount
     * check comes first, then the price precision check, and both can add messages.
     */
    private boolean checkPrecision(ExtendedDataEntity billInfo, DynamicObject localCurrency,
        BigDecimal price, BigDecimal qty, BigDecimal amount, String materialName) {
        // 精度校验，包含金额和单价，若不正确，返回false
        boolean verifyCorrect = true;
        if (amount.compareTo(BigDecimal.ZERO) != 0) {
            // 若录入了金额，先校验金额的精度、是否有数量、单价则校验三者的乘积关系是否正确，若不正确则报错，并不处理金额
            int amtprecision = localCurrency.getInt("amtprecision");
            // stripTrailingZeros keeps zero padding from failing the check. For example, 12.3400
            // has scale 2 and passes a precision of 2, while 12.345 has scale 3 and fails.
            if (amount.stripTrailingZeros().scale() > amtprecision) {
                String errorMsg = String.format(ResManager.loadKDString(
                    "成本账簿对应币种的金额精度是“%1$s”，单据体录入的金额“%2$s”精度不正确。", "InitCalImportValidator_60",
                    "fi-cal-opplugin"), amtprecision, amount.stripTrailingZeros().toPlainString());
                addErrorMessage(billInfo, errorMsg);
                verifyCorrect = false;
            } else if (price.compareTo(BigDecimal.ZERO) != 0
                && qty.compareTo(BigDecimal.ZERO) != 0) {
                // A mismatch is accepted if the reverse division agrees. For example, qty 3, price
                // 3.33 and amount 10.00 at precision 2 give 3.33×3 = 9.99 ≠ 10.00. But 10.00/3
                // rounds to 3.33, which equals the price, so the entry passes. Only when both
                // directions disagree is it reported.
                BigDecimal calAmount =
                    price.multiply(qty).setScale(amtprecision, RoundingMode.HALF_UP);
                if (calAmount.compareTo(amount) != 0) {
                    int priceprecision = localCurrency.getInt("priceprecision");
                    BigDecimal calprice =
                        amount.divide(qty, priceprecision, RoundingMode.HALF_UP);
                    
                    if (calprice.compareTo(price) != 0) {
                        addErrorMessage(billInfo, ResManager.loadKDString(
                            MessageFormat.format("单据体需满足数量*单价=金额" + " 或者 " + "金额/数量 =单价。", calAmount,
                                amount.stripTrailingZeros().toPlainString()),
                            "InitCalImportValidator_37", "fi-cal-opplugin"));
                        verifyCorrect = false;
                    }
                }
            }
        } else if (price.compareTo(BigDecimal.ZERO) != 0 && qty.compareTo(BigDecimal.ZERO) == 0) {
            // 没有录入数量或者金额，而且录入了单价，数据无效
            addErrorMessage(billInfo, ResManager
                .loadKDString("单据体只录了单价，未录入数量或金额，数据无效。", "InitCalImportValidator_38", "fi-cal-opplugin"));
            verifyCorrect = false;
        }
        // 单价精度校验
        if (price.compareTo(BigDecimal.ZERO) != 0) {
            int priceprecision = localCurrency.getInt("priceprecision");
            if (price.stripTrailingZeros().scale() > priceprecision) {
                String errorMsg = String.format(ResManager.loadKDString(
                    "成本账簿对应币种的单价精度是“%1$s”，物料“%2$s”单据体录入的单价“%3$s”精度不正确。", "InitCalImportValidator_61",
                    "fi-cal-opplugin"), priceprecision, materialName, price.stripTrailingZeros().toPlainString());
                addErrorMessage(billInfo, errorMsg);
                verifyCorrect = false;
            }

        }

        return verifyCorrect;
    }

    /**
     * Groups standard cost rows by material. Each map key is split on "|", and its second part is
     * parsed as the material id. For example, two keys whose second part is "42" both add their
     * element pairs to the set under 42, so the set holds the pairs from all of that material's
     * keys.
     */
    private Map<Long, Set<String>> cacheMat4Element(Set<Long> stdMaterialSet,
        Map<String, List<MaterialCostInfo>> stdMaterialMap) {
        // 每个物料对应的全部成本要素字符串的缓存，key:物料ID；value:该物料存在的成本要素ID|子要素ID
        Map<Long, Set<String>> mat4Element = new HashMap<>(stdMaterialSet.size());
        for (Map.Entry<String, List<MaterialCostInfo>> stdMatEntry : stdMaterialMap.entrySet()) {
            String key = stdMatEntry.getKey();
            List<MaterialCostInfo> matCostInfList = stdMatEntry.getValue();
            String[] keyArr = key.split("\\|");
            long materialId = Long.parseLong(keyArr[1]);
            Set<String> elementMatchList = mat4Element.get(materialId);
            // 若之前物料的标准成本信息未录入则申请新的集合用来放放置成本要素字符串
            if (elementMatchList == null) {
                elementMatchList = new HashSet<>(8);
            }
            for (MaterialCostInfo costInfo : matCostInfList) {
                // 记录物料下的每一个成本要素
                elementMatchList.add(costInfo.getElementId() + "|" + costInfo.getSubElementId());
            }
            mat4Element.put(materialId, elementMatchList);
        }
        return mat4Element;
    }

    /**
     * 校验辅助属性
     * 
     * @param billInfo 单据数据包
     * @param auxkeySet 存放辅助属性所有可能性的集合，即辅助属性全id，如enablebatch:xxx
     * @param entry 根据单据分录获取辅助属性动态对象集合
     * @param material 物料
     * @param materialInfoMap 物料对应的辅助属性动态对象集合
     */
    private void verifyAssist(ExtendedDataEntity billInfo, Set<String> auxkeySet, DynamicObject entry,
        DynamicObject material, DynamicObject assist, Map<Object, DynamicObject> materialInfoMap) {

        // The flag is read from the material object on the entry, while the aux entry rows come
        // from the material loaded by id in validate.
        if (material.getBoolean("isuseauxpty")) {
            // 获取物料的辅助属性信息
            DynamicObject materialInfo = materialInfoMap.get(material.getLong("id"));
            
            DynamicObjectCollection auxCol = materialInfo.getDynamicObjectCollection("auxptyentry");
            // 物料启用辅助属性，但物料辅助属性分录为空，或传入的单据明细辅助属性动态对象集合为空,不进行校验辅助属性值
            if (auxCol == null || auxCol.size() == 0 || assist == null) {
                return;
            }
            // 获取字符串值
            String auxValue = assist.get("value").toString();
            Map<String, Object> map;
            try {
                map = (Map<String, Object>)JSONUtils.cast(auxValue, HashMap.class);
                int billAuxSize = map.size();//单据分录启用的辅助属性个数
                // 物料分录的辅助属性的个数与单据分录的辅助属性的个数，存在不一致 
                if (auxCol.size() != billAuxSize) {
                    String errorMsg = String.format(ResManager.loadKDString("请完整录入物料“%1$s”的“辅助属性”。", "InitCalImportValidator_8", "fi-cal-opplugin"),
                        material.getLocaleString("name"));
                    addErrorMessage(billInfo, errorMsg);
                }
            } catch (IOException e) {
                String msg = String.format(
                    ResManager.loadKDString("解析辅助属性值是异常%1$s", "CostAdjustBillSubmitOp_21", "fi-cal-opplugin"), e.getMessage());
                throw new KDBizException(msg);
            }
        } else if (assist != null) {
            String errorMsg = String.format(ResManager.loadKDString("分录行号【%1$s】，物料【%2$s】未启用辅助属性，但是录入了辅助属性值。",
                "CostAdjustBillImportValidator_28", "fi-cal-opplugin"), entry.get("seq"), material.getLocaleString("name"));
            addErrorMessage(billInfo, errorMsg);
        }
    }

    /**
     * 验证数量、金额、本年累计收入数量、收入成本差异额、本年累计发出数量、发出成本差异额是否同时为空
     * 
     * @param billInfo 单据数据包
     * @param baseqty 数量
     * @param amount 金额
     * @param yearInQty 本年累计收入数量
     * @param yearInActualCost 本年累计收入成本差异额
     * @param yearIssueQty 本年累计发出数量
     * @param yearIssueActualCost 本年累计发出成本差异额
     */
    private void checkDataConsistency(ExtendedDataEntity billInfo, BigDecimal baseqty, BigDecimal amount,
        BigDecimal yearInQty, BigDecimal yearInActualCost, BigDecimal yearIssueQty,
        BigDecimal yearIssueActualCost) {

        // A line where all six values are zero carries no opening data and is reported.
        if (baseqty.compareTo(BigDecimal.ZERO) == 0 && amount.compareTo(BigDecimal.ZERO) == 0
            && yearInQty.compareTo(BigDecimal.ZERO) == 0 && yearInActualCost.compareTo(BigDecimal.ZERO) == 0
            && yearIssueQty.compareTo(BigDecimal.ZERO) == 0
            && yearIssueActualCost.compareTo(BigDecimal.ZERO) == 0) {
            // 同一行数量、金额、本年累计收入数量、收入成本差异额、本年累计发出数量、发出成本差异额同时为0的不允许录入
            addErrorMessage(billInfo, ResManager.loadKDString(
                "同一行单据体不允许数量、金额、本年累计收入数量、收入金额、本年累计发出数量、发出金额同时为0。", "InitCalImportValidator_10", "fi-cal-opplugin"));
        }

        // Signs are compared only when both values are non-zero. For example, a quantity of -5
        // with an amount of 100 gives signum -1 against 1 and is reported, while a zero on either
        // side skips the check.
        if (baseqty.compareTo(BigDecimal.ZERO) != 0 && amount.compareTo(BigDecimal.ZERO) != 0) {
            // 数量和金额不为零时，判断符号是否保持一致
            int qtySignum = baseqty.signum();
            int costSignum = amount.signum();
            if (qtySignum != costSignum) {
                addErrorMessage(billInfo,
                    ResManager.loadKDString("基本数量与金额的数据方向不一致。", "InitCalImportValidator_11", "fi-cal-opplugin"));
            }
        }

        // Same sign rule applied to the yearly inflow quantity and its cost value.
        if (yearInQty.compareTo(BigDecimal.ZERO) != 0
            && yearInActualCost.compareTo(BigDecimal.ZERO) != 0) {
            // 本年累计收入数量和本年累计收入成本差异额不为零时，数量和金额判断符号是否保持一致
            int qtySignum = yearInQty.signum();
            int costSignum = yearInActualCost.signum();
            if (qtySignum != costSignum) {
                addErrorMessage(billInfo, ResManager
                    .loadKDString("本年累计收入数量与本年累计收入金额的数据方向不一致。", "InitCalImportValidator_12", "fi-cal-opplugin"));
            }
        }

        // Same sign rule applied to the yearly issue quantity and its cost value.
        if (yearIssueQty.compareTo(BigDecimal.ZERO) != 0
            && yearIssueActualCost.compareTo(BigDecimal.ZERO) != 0) {
            // 本年累计发出数量和本年累计发出成本差异额不为零时，数量和金额判断符号是否保持一致
            int qtySignum = yearIssueQty.signum();
            int costSignum = yearIssueActualCost.signum();
            if (qtySignum != costSignum) {
                addErrorMessage(billInfo, ResManager
                    .loadKDString("本年累计发出数量与本年累计发出金额的数据方向不一致。", "InitCalImportValidator_13", "fi-cal-opplugin"));
            }
        }
    }

    /**
     * 初始化校验需要用到的缓存数据
     * 
     * @param dataEntities 单据数据包
     * @param size 数据包大小
     * @param billInfoArr 单据动态对象集合
     * @param materialIdSet 用于缓存存货核算单据录入的物料打散后的去重数据包
     * @param storageorgIdSet 用于缓存存货核算单据录入的库存组织打散后的去重数据包
     * @param costAccountIdSet 用于缓存存货核算单据录入的成本账簿打散后的去重数据包
     * @param auxkeySet 存放辅助属性所有可能性的集合，即辅助属性全id，如enablebatch:xxx
     * @param storageorgNumSet 用于缓存存货核算单据录入的库存组织的编码打散后的去重数据包
     * @param mversionMatSet 用于缓存存货核算单据录入的物料打散后去重的数据包，且物料启用版本管理
     * @param calPolicyIdSet 用于缓存存货核算单据录入的核算政策ID打散后的去重数据包
     */
    private void cacheNeedColl(ExtendedDataEntity[] dataEntities, int size, DynamicObject[] billInfoArr,
        Set<Long> materialIdSet, Set<Long> storageorgIdSet, Set<Long> costAccountIdSet, Set<String> auxkeySet,
        Set<String> storageorgNumSet, Set<Long> mversionMatSet, Set<Long> calPolicyIdSet) {
        // 循环数据包获取单据动态对象集合、物料、辅助属性、库存组织、库存组织的编码
        for (int i = 0; i < size; i++) {
            // Every bill is stored at its own index, even one skipped below, so billInfoArr stays
            // aligned with dataEntities.
            DynamicObject bill = dataEntities[i].getDataEntity();
            billInfoArr[i] = bill;
            // 校验成本账簿、业务日期、核算组织是否为空
            Date bizDate = bill.getDate("bizdate");
            DynamicObject costAccount = bill.getDynamicObject("costaccount");
            DynamicObject calOrg = bill.getDynamicObject("calorg");
            // Bills missing these fields add nothing to any set; validate skips them by the same
            // test plus bookdate.
            if (costAccount == null || bizDate == null || calOrg == null) {
                continue;
            }
            costAccountIdSet.add(costAccount.getLong("id"));
            // Collects the policy id so validate can load each policy's local currency in one
            // query.
            calPolicyIdSet.add(costAccount.getLong("calpolicy_id"));

            // 获取单据分录并判断是否为空
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys == null || entrys.isEmpty()) {
                continue;
            }
            // A new generator is made per bill for the entry table. It is only used for entries
            // whose id is still 0, so entries loaded with an id keep it.
            IDGenerator eIdGenerator = new IDGenerator("t_cal_initbillentry");
            // 遍历单据体收集物料，库存组织，辅助属性
            for (DynamicObject entry : entrys) {
                // 给单据体补id，防止重复id
                long entryId = entry.getLong("id");
                // Ids are assigned before the material and storage org test, so even entries later
                // skipped get one.
                if (entryId == 0) {
                    entry.set("id", eIdGenerator.getId());
                }
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject storageorgUnit = entry.getDynamicObject("storageorgunit");

                if (material == null || storageorgUnit == null) {
                    continue;
                }

                // 打散成本账簿到集合
                costAccountIdSet.add(costAccount.getLong("id"));
                long materialId = material.getLong("id");

                // 打散物料到集合
                materialIdSet.add(materialId);
                // 物料启用版本
                if (material.getBoolean("isenablematerialversion")) {
                    mversionMatSet.add(materialId);
                }
                // 打散库存组织、库存组织编码到集合
                storageorgIdSet.add(storageorgUnit.getLong("id"));
                storageorgNumSet.add(storageorgUnit.getString("number"));
                // 获取辅助属性动态对象集合
                DynamicObject auxpty = entry.getDynamicObject("assist");
                // 如果辅助属性值为空，就下一次循环
                if (auxpty == null)
                    continue;
                // 将所有可能性的辅助属性全id打散到集合
                Map<String, String> jsonMap =
                    (Map<String, String>)SerializationUtils.fromJsonString(auxpty.getString("value"), Map.class);
                auxkeySet.addAll(jsonMap.keySet());
            }
        }
    }
}
