/*
 * Checks that the entry rows of cost bills fill in the dimension fields that the costing setup
 * requires, in two passes that share state. validate first loads the required dimensions per
 * costing org and per cost account, and the lot-enabled flags per storage org and material. The
 * first pass checks these dimensions on each bill whose isupdatecost is set, or on every bill for
 * cal_initbill. A bill it skips or finds missing a value lands in noPassValBills. For entity types
 * other than cal_stdcostdiffbill, the remaining bills go through a second pass that checks lot,
 * assist and configuredcode against the dimensions of each row's costing range. Both passes report
 * through addErrorMsg, which needs billProperties from the first pass, and they share the
 * configuredcode lookup maps, which are built lazily.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.CostAdjustBillOpHelper;
import kd.fi.cal.common.helper.MaterialNoUpdateFieldHelper;
import kd.fi.cal.common.helper.MustInputDimHelper;
import kd.fi.cal.common.model.CalSpDimension;
import kd.fi.cal.common.util.CommonUtils;

public class CalBillMustInputValidator extends AbstractValidator
{
    /**
     * Ids of bills left out of the second pass: bills the first pass skipped (isupdatecost not
     * set, or no required dimensions) and any bill that addErrorMsg found missing a required
     * value.
     */
    private Set<Long> noPassValBills = new HashSet<>(16);
    /**
     * Required dimensions keyed by calorg id. Only cal_stdcostdiffbill and cal_initbill fill this
     * map; for other types it stays empty, so lookups return null.
     */
    private Map<Long, Set<String>> orgAndDiffDimsMap = new HashMap<>(16);
    /**
     * Required allocation dimensions keyed by cost account id. Only cal_costadjust_subentity and
     * cal_initbill fill this map.
     */
    private Map<Long, Set<String>> accountDivideDimsMap = new HashMap<>(16);

    /**
     * All fields of the bill's entity type. addErrorMsg uses it to spot text fields and to get
     * display names, so it must be set before the first addErrorMsg call.
     */
    private Map<String, IDataEntityProperty> billProperties;

    /**
     * Lot-enabled flag keyed "storageOrgId_materialId", taken from inventory info created by that
     * same storage org. It is read before the shared map.
     */
    private Map<String, Boolean> privateEnableLotMap = new HashMap<>(16);
    /**
     * Same key, taken from inventory info whose creating org differs from the storage org. It is
     * used only when the private map has no entry for the key.
     */
    private Map<String, Boolean> publiceEnableLotMap = new HashMap<>(16);
    /**
     * Maps "storageOrgId#materialId" to an inventory info id. It is filled together with the map
     * below the first time a configuredcode dimension is checked.
     */
    private Map<String, Long> unionKeyAndStorageInvId = null;
    /**
     * Maps an inventory info id to its string of fields that may not be updated. It stays null
     * until first needed, and that null test decides whether both maps are built.
     */
    private Map<Object, String> storageInvIdAndNoUpdateStr = null;

    @Override
    public void validate()
    {
        // Both lookups must exist before either pass, because each row of every bill reads them.
        this.initDimFileds();
        this.initEnableLotMap();

        // Runs for every entity type, cal_stdcostdiffbill included, and fills the noPassValBills
        // set that the filter below reads.
        this.doValDivideOrDiffDim();
        if(!"cal_stdcostdiffbill".equals(getEntityKey())){//核算维度不校验差异单
            Map<Long, ExtendedDataEntity> passDataEntityMap = new HashMap<>(16);
            Set<DynamicObject> passBillDyms = new HashSet<>(16);
            for (ExtendedDataEntity billInfo : dataEntities) {
                DynamicObject billDym = billInfo.getDataEntity();
                // A bill reaches the second pass only if the first pass had dimensions for it and
                // found nothing missing. For example, a cost adjust bill with isupdatecost off
                // never gets there.
                if(!noPassValBills.contains(billDym.getLong("id"))){
                    passBillDyms.add(billDym);
                    passDataEntityMap.put(billDym.getLong("id"), billInfo);
                }
            }
            // If no bill passed, neither the cost adjust helper nor the range-dimension check
            // runs.
            if(passBillDyms.size() > 0){
                DynamicObject[] passBillDymArr = passBillDyms.toArray(new DynamicObject[0]);
                // This runs before doValDimensionDim, which reads the calrange of every entry.
                if ("cal_costadjust_subentity".equals(this.getEntityKey())) {
                    CostAdjustBillOpHelper helper = new CostAdjustBillOpHelper(passBillDymArr);
                    //处理成本调整单核算范围
                    helper.handleBillCalRange(passBillDymArr);
                }

                this.doValDimensionDim(passBillDymArr, passDataEntityMap);
            }

        }
    }

    /**
     * Second pass: checks lot, assist and configuredcode using the dimensions of each row's
     * costing range. The first loop collects every cost account id and range id, so the range
     * dimensions can be loaded in one call.
     */
    private void doValDimensionDim(DynamicObject[] passBillDymArr,Map<Long, ExtendedDataEntity> passDataEntityMap)
    {
        Set<Long> accountIdSet = new HashSet<>(16);
        Set<Long> calrangeIdSet = new HashSet<>(16);
        for (DynamicObject billDym : passBillDymArr)
        {
            Long accountId = billDym.getLong("costaccount.id");
            accountIdSet.add(accountId);
            for (DynamicObject entry : billDym.getDynamicObjectCollection("entryentity"))
            {
                Object calrangObj = entry.get("calrange");
                if (calrangObj != null)
                {
                    // calrange can come back either as a loaded object or as a plain id, so both
                    // forms are reduced to a Long id.
                    if( calrangObj instanceof DynamicObject ){
                        calrangeIdSet.add(((DynamicObject) calrangObj).getLong("id"));
                    } else {
                        calrangeIdSet.add((Long) calrangObj);
                    }
                }
            }
        }
        Map<Long,CalSpDimension> calSpDimensionMap=new HashMap<>(16);
        for(Long costAccountId:accountIdSet){
            // Builds one CalSpDimension per cost account, and every bill of that account shares
            // it.
            CalSpDimension calSpDimension=new CalSpDimension(costAccountId);
            calSpDimensionMap.put(costAccountId,calSpDimension);
        }
        Map<Long, String> calrangeDimsMap = MustInputDimHelper.getCalrangeDimensions(calrangeIdSet);
        for (DynamicObject billDym : passBillDymArr)
        {
            ExtendedDataEntity billInfo = passDataEntityMap.get(billDym.getLong("id"));
            CalSpDimension calSpDimension=calSpDimensionMap.get(billDym.getLong("costAccount.id"));
            for (DynamicObject entry : billDym.getDynamicObjectCollection("entryentity"))
            {
                // For cal_initbill, standard-cost rows are skipped here; the first pass checked
                // them against the costing org's dimensions.
                if (("cal_initbill".equals(this.getEntityKey()) && AccountTypeEnum.STANDARDCOST.getValue().equals(entry.get("accounttype")))){
                    continue;
                }

                int seq = entry.getInt("seq");
                Long calrangeId = null;
                Object calrangObj = entry.get("calrange");
                if ( calrangObj != null) {
                    if( calrangObj instanceof DynamicObject ){
                        calrangeId = ((DynamicObject) calrangObj).getLong("id");
                    } else {
                        calrangeId = (Long) calrangObj;
                    }
                }

                // A null or zero range id adds one error and stops checking the rest of this
                // bill's rows.
                if (calrangeId == null || Long.compare(calrangeId, 0) == 0)
                {//维度未找到，影响了后面的处理..直接提示用户
                    addErrorMessage(billInfo, String.format(ResManager.loadKDString("分录第%1$s行:未找到核算范围",
                            "CalBillMustInputValidator_1", "fi-cal-opplugin", new Object[0]), seq));
                    break;
                }
                Long matId=entry.getLong("material.id");
                DynamicObject groupDym=entry.getDynamicObject("material").getDynamicObject("group");
                String matGroupNumber=null;
                if(groupDym!=null){
                    matGroupNumber=groupDym.getString("longnumber");
                }
                // A special dimension set found for this range and material (or material group
                // long number) takes the place of the range's own dimensions.
                String spCaldimension=calSpDimension.getSpCaldimension(calrangeId.toString(),matId.toString(),matGroupNumber);
                if(StringUtils.isEmpty(spCaldimension)){
                    spCaldimension=calrangeDimsMap.get(calrangeId);
                    // A row with neither special nor range dimensions has nothing to check.
                    if(spCaldimension==null){
                        continue;
                    }
                }else {
                    // Keeps the second "@"-separated part; for example "x@lot,assist" becomes
                    // "lot,assist".
                    spCaldimension=spCaldimension.split("@")[1];
                }
                // Only lot, assist and configuredcode are acted on here; any other dimension name
                // falls to default and is ignored.
                for (String dim : CommonUtils.trimComma(spCaldimension).split(",")) {
                    switch (dim) {
                        case "lot":
                            // Lot is required only when lot is enabled for this storage org and
                            // material. The private flag wins over the shared one, and a pair
                            // found in neither map counts as not enabled.
                            StringBuilder sBuilder = new StringBuilder(32);
                            //处理个别组织与物料
                            sBuilder.append(entry.getDynamicObject("storageorgunit").getLong("id"));
                            sBuilder.append('_');
                            sBuilder.append(entry.getDynamicObject("material").getLong("id"));

                            Boolean enableLot = privateEnableLotMap.get(sBuilder.toString());
                            if(enableLot == null){
                                enableLot = publiceEnableLotMap.get(sBuilder.toString());
                            }
                            if(enableLot == null){
                                enableLot = false;
                            }
                            addErrorMsg(seq, billInfo, entry, dim, enableLot);
                            break;

                        case "assist":
                            // The assist field is required only when the material uses auxiliary
                            // properties.
                            boolean isuseauxpty = entry.getDynamicObject("material").getBoolean("isuseauxpty");
                            addErrorMsg(seq, billInfo, entry, dim, isuseauxpty);
                            break;

                        case "configuredcode":
                            // If the first pass already built these maps from all bills, they are
                            // reused; otherwise they are built here from the passing bills only.
                            if(storageInvIdAndNoUpdateStr == null){
                                //获取仓库和物料对应的存货辅助属性id
                                MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
                                this.unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(passBillDymArr);
                                //获取存货辅助属性id和不可更新字段的对应关系
                                this.storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId, this.getEntityKey(), "entryentity");
                            }
                            //看是否有不能更新配置的标识
                            long materialId = entry.getDynamicObject("material").getLong("id");
                            long storageOrgId = entry.getDynamicObject("storageorgunit").getLong("id");
                            //得到当前行组织物料的唯一标识
                            String curUnionKey = storageOrgId + "#" + materialId;
                            //得到存货辅助属性
                            Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                            //得到对应的存货辅助属性不可更新时的字符串
                            String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                            // Configured code is required only when configproperties is "2" or "3"
                            // and the inventory info does not list configuredcode among its
                            // no-update fields. A missing or empty no-update string counts as
                            // updatable.
                            boolean isUpdateConfig = true;
                            if(!StringUtils.isEmpty(noUpdateStr)){
                                isUpdateConfig = !noUpdateStr.contains("configuredcode");
                            }
                            String configProperStr = entry.getDynamicObject("material").getString("configproperties");
                            boolean isConfig = "2".equals(configProperStr) || "3".equals(configProperStr);
                            addErrorMsg(seq, billInfo, entry, dim, isConfig && isUpdateConfig);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * First pass: chooses the required dimensions for each bill, then checks every row against the
     * warehouse, location, lot, assist and configuredcode rules. It also sets billProperties,
     * which addErrorMsg needs, so it must run before doValDimensionDim.
     */
    private void doValDivideOrDiffDim()
    {
        this.billProperties = MetadataServiceHelper.getDataEntityType(this.getEntityKey()).getAllFields();
        Set<String> mustInputDims = null;
        for (ExtendedDataEntity billInfo : dataEntities) {
            DynamicObject billDym = billInfo.getDataEntity();
            Long billId = billDym.getLong("id");
            // Bills other than cal_initbill are skipped unless isupdatecost is set. Skipped bills
            // go into noPassValBills, so the second pass skips them as well.
            if (!"cal_initbill".equals(this.getEntityKey()) && !billDym.getBoolean("isupdatecost")) {
                noPassValBills.add(billId);
                continue;
            }
            //标准成本差异调整单核算维度根据核算组织动态取值
            if ("cal_stdcostdiffbill".equals(this.getEntityKey())) {
                mustInputDims = orgAndDiffDimsMap.get(billDym.getLong("calorg.id"));
            } else {
                // All other types use the cost account's allocation dimensions. For a type whose
                // map was never filled, this returns null and the bill is skipped just below.
                mustInputDims = accountDivideDimsMap.get(billDym.getLong("costaccount.id"));
            }
            // With no required dimensions there is nothing to check, and the bill is also kept out
            // of the second pass.
            if (mustInputDims == null || mustInputDims.isEmpty()) {
                noPassValBills.add(billId);
                continue;
            }
            for (DynamicObject entry : billDym.getDynamicObjectCollection("entryentity"))
            {
                int seq = entry.getInt("seq");
                // For cal_initbill, the bill-level set above only decides whether the bill is
                // checked at all. Each row then takes the org set or the account set according to
                // its accounttype, and a standard-cost row whose org has no set is skipped.
                if ("cal_initbill".equals(this.getEntityKey())) {
                    //同时存在标准成本和分摊成本，必填维度根据分录类型动态取值
                    if (AccountTypeEnum.STANDARDCOST.getValue().equals(entry.get("accounttype"))) {
                        mustInputDims = orgAndDiffDimsMap.get(billDym.getLong("calorg.id"));
                        if (mustInputDims == null) {
                            continue;
                        }
                    } else {
                        mustInputDims = accountDivideDimsMap.get(billDym.getLong("costaccount.id"));
                    }
                }
                for (String dim : mustInputDims) {
                    // otherJudge tells addErrorMsg whether the dimension applies to this row; a
                    // blank value is an error only when it is true.
                    Boolean otherJudge = true;
                    switch (dim) {
                        // Warehouse applies to every row once it is listed as required.
                        case "warehouse":
                            addErrorMsg(seq, billInfo, entry, dim, otherJudge);
                            break;

                        case "location":
                            // A row with no warehouse is not checked for location. Otherwise
                            // location is required only when that warehouse has locations enabled.
                            DynamicObject warehouse = entry.getDynamicObject("warehouse");
                            if( warehouse == null){
                                break;
                            }
                            otherJudge = warehouse.getBoolean("isopenlocation");
                            addErrorMsg(seq, billInfo, entry, dim, otherJudge);
                            break;

                        // Uses the same rule as the second pass: the private flag first, then the
                        // shared flag, then false.
                        case "lot":
                            StringBuilder sBuilder = new StringBuilder(32);
                            //处理个别组织与物料
                            sBuilder.append(entry.getDynamicObject("storageorgunit").getLong("id"));
                            sBuilder.append('_');
                            sBuilder.append(entry.getDynamicObject("material").getLong("id"));

                            Boolean enableLot = privateEnableLotMap.get(sBuilder.toString());
                            if(enableLot == null){
                                enableLot = publiceEnableLotMap.get(sBuilder.toString());
                            }
                            if(enableLot == null){
                                enableLot = false;
                            }
                            addErrorMsg(seq, billInfo, entry, dim, enableLot);
                            break;

                        case "assist":
                            boolean isuseauxpty = entry.getDynamicObject("material").getBoolean("isuseauxpty");
                            addErrorMsg(seq, billInfo, entry, dim, isuseauxpty);
                            break;

                        case "configuredcode":
                            // Built from all bills, because this pass covers all of them. The
                            // second pass then finds the map non-null and reuses it.
                            if(this.storageInvIdAndNoUpdateStr == null){
                                Set<DynamicObject> bills = new HashSet<>(16);
                                for (ExtendedDataEntity billEntity : this.dataEntities) {
                                    bills.add(billEntity.getDataEntity());
                                }
                                //获取仓库和物料对应的存货辅助属性id
                                MaterialNoUpdateFieldHelper materialNoUpdateFieldHelper = new MaterialNoUpdateFieldHelper();
                                this.unionKeyAndStorageInvId = materialNoUpdateFieldHelper.getStorageOrgMaterialAndInvInfoMap(bills.toArray(new DynamicObject[0]));
                                //获取存货辅助属性id和不可更新字段的对应关系
                                this.storageInvIdAndNoUpdateStr = materialNoUpdateFieldHelper.getSDBNoUpdateInfoMap(unionKeyAndStorageInvId, this.getEntityKey(), "entryentity");
                            }
                            //看是否有不能更新配置的标识
                            long materialId = entry.getDynamicObject("material").getLong("id");
                            long storageOrgId = entry.getDynamicObject("storageorgunit").getLong("id");
                            //得到当前行组织物料的唯一标识
                            String curUnionKey = storageOrgId + "#" + materialId;
                            //得到存货辅助属性
                            Long storageInvId = unionKeyAndStorageInvId.get(curUnionKey);
                            //得到对应的存货辅助属性不可更新时的字符串
                            String noUpdateStr = storageInvIdAndNoUpdateStr.get(storageInvId);
                            boolean isUpdateConfig = true;
                            if(!StringUtils.isEmpty(noUpdateStr)){
                                isUpdateConfig = !noUpdateStr.contains("configuredcode");
                            }
                            String configProperStr = entry.getDynamicObject("material").getString("configproperties");
                            boolean isConfig = "2".equals(configProperStr) || "3".equals(configProperStr);
                            addErrorMsg(seq, billInfo, entry, dim, isConfig && isUpdateConfig);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * @param seq 分录行号
     * @param billInfo 单据
     * @param entry 分录
     * @param dim 维度字段
     * @param otherJudge 维度的其它功能性判断结果
     */
    private void addErrorMsg(int seq, ExtendedDataEntity billInfo, DynamicObject entry, String dim, boolean otherJudge)
    {
        // A value counts as blank when it is null, or when the field is a TextProp and the string
        // is empty. For example, an empty text dimension with otherJudge true gives an error,
        // while the same value with otherJudge false is ignored.
        Object dimValue = entry.get(dim);
        boolean isNullValue = dimValue == null;
        if(!isNullValue && billProperties.get(dim) instanceof TextProp){
            isNullValue = StringUtils.isEmpty((String) dimValue);
        }
        if ( isNullValue && otherJudge)
        {
            // Marks the bill as failed so the second pass leaves it out. The message gives the
            // row's seq and the field's display name, so dim must be a field of this entity type.
            noPassValBills.add((Long) billInfo.getBillPkId());
            String format = ResManager.loadKDString("分录第%1$s行:请按要求填写%2$s",
            "CalBillMustInputValidator_0", "fi-cal-opplugin", new Object[0]);

            addErrorMessage(billInfo, String.format(format, seq, billProperties.get(dim).getDisplayName().getLocaleValue()));
        }
    }

    //按库存组织区分私有（创建组织为该组织）与共享物料的批次启用标识
    private void initEnableLotMap()
    {
        // Groups material ids by storage org, so inventory info is queried once per org rather
        // than once per row.
        Map<Long, Set<Long>> storgMaterialsMap = new HashMap<>(16);
        for (ExtendedDataEntity billInfo : this.getDataEntities())
        {
            DynamicObject bill = billInfo.getDataEntity();
            for (DynamicObject dynamicObject : bill.getDynamicObjectCollection("entryentity"))
            {
                Long storageorgunitId = dynamicObject.getLong("storageorgunit.id");
                Long materialId = dynamicObject.getLong("material.id");
                Set<Long> materials = storgMaterialsMap.get(storageorgunitId);
                if(materials == null){
                    materials = new HashSet<>(16);
                    storgMaterialsMap.put(storageorgunitId, materials);
                }
                materials.add(materialId);
            }
        }
        for (Map.Entry<Long, Set<Long>> entry : storgMaterialsMap.entrySet())
        {
            Long stoId = entry.getKey();
            Set<Long> matIds = entry.getValue();
            QFilter qFilter = new QFilter("masterid", "in", matIds);
            //按库存组织查询物料库存信息，包含共享和私有数据
            DynamicObjectCollection stockMaterialInfos = BaseDataServiceHelper.queryBaseData("bd_materialinventoryinfo", stoId, qFilter, "id,masterid,createorg,enablelot");
            for (DynamicObject dynamicObject : stockMaterialInfos)
            {
                // masterid and createorg can come back as objects or as plain ids; both are
                // reduced to ids so the key and the org comparison see plain values.
                Object material = dynamicObject.get("masterid");
                if(material instanceof DynamicObject){
                    material = ((DynamicObject)material).get("id");
                }
                Object createOrg = dynamicObject.get("createorg");
                if(createOrg instanceof DynamicObject){
                    createOrg = ((DynamicObject)createOrg).get("id");
                }
                // The key matches the one built in both passes; for example, storage org 100 and
                // material 7 give "100_7".
                String key = stoId + "_" + material;
                boolean enableLot = dynamicObject.getBoolean("enablelot");
                // Inventory info created by this storage org goes to the private map and all other
                // info goes to the shared map. A later row with the same key overwrites the
                // earlier one in its map.
                if(stoId.equals(createOrg)){
                    privateEnableLotMap.put(key, enableLot);
                } else {
                    publiceEnableLotMap.put(key, enableLot);
                }
            }
        }
    }

    private void initDimFileds()
    {
        // Org dimensions are loaded only for diff bills and initial bills, and account dimensions
        // only for cost adjust bills and initial bills. For any other entity type both maps stay
        // empty, so the first pass skips all of its bills.
        if ("cal_stdcostdiffbill".equals(this.getEntityKey()) || "cal_initbill".equals(this.getEntityKey())) {
            Set<Long> orgIdSet = new HashSet<>(16);
            for (ExtendedDataEntity billInfo : this.dataEntities) {
                DynamicObject billDym = billInfo.getDataEntity();
                Long orgId = billDym.getLong("calorg.id");
                orgIdSet.add(orgId);
            }
            //获取核算组织下的必填维度
            this.orgAndDiffDimsMap = MustInputDimHelper.getOrgAndDiffDims(orgIdSet);
        }
        if ("cal_costadjust_subentity".equals(this.getEntityKey()) || "cal_initbill".equals(this.getEntityKey())) {
            Set<Long> accountIdSet = new HashSet<>(16);
            for (ExtendedDataEntity billInfo : this.dataEntities) {
                DynamicObject billDym = billInfo.getDataEntity();
                Long accountId = billDym.getLong("costaccount.id");
                accountIdSet.add(accountId);
            }
            //获取成本账簿下的分摊维度
            this.accountDivideDimsMap = MustInputDimHelper.getAccountDivideDims(accountIdSet);
        }
    }

}
