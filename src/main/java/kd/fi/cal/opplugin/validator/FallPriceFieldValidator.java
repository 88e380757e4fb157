/*
 * Checks the entry rows of fall-price provision bills. For each bill, chenckEntryData runs three
 * checks in turn: the field the provision way requires, the pair of unit realizable amount and
 * fall price scale, and the fields named by the set dimension. Every failure adds its own message
 * to the bill without stopping the other checks. Messages name a row by its 1-based position in
 * the entry collection.
 */
package kd.fi.cal.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cal.common.constant.CalDbParamConstant;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;

/**
 * 跌价准备字段校验器
 */
public class FallPriceFieldValidator extends AbstractValidator {

    /**
     * Field keys read from the bill and its entry rows.
     */
    private static final String entry = "entry";
    private static final String provision_way = "provisionway";
    private static final String material_group = "materialgroup";
    private static final String material = "material";
    private static final String fall_price_scale = "fallpricescale";
    private static final String unitrealizable_amount = "unitrealizableamount";
    private static final String set_dimension = "setdimension";//设置维度
    private static final String location = "location";
    private static final String warehouse_group = "warehousegroup";

    @Override
    public void validate() {

        chenckEntryData();

    }

    private void chenckEntryData() {

        ExtendedDataEntity[] billInfos = getDataEntities();

        // All three checks run for each bill even when an earlier one has already added errors, so
        // one row can carry several messages.
        for (ExtendedDataEntity billInfo : billInfos) {
        	// 校验计提方式
            validatePvWay(billInfo);

            // 校验单位可变现净值、跌价比例
            validateAmount(billInfo);

            // 校验设置维度
            validateSetDimension(billInfo);

        }

    }

    /**
     *  校验计提方式
     * @param billInfo
     */
    private void validatePvWay(ExtendedDataEntity billInfo) {

        DynamicObject bill = billInfo.getDataEntity();

        String way = bill.getString(provision_way);
        
        String validateField = "";
        String fieldName = "";
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entry);
        
        
        // The provision way picks which entry field must be filled: A material, B material group,
        // C warehouse group.
        if ("A".equals(way)) {// 物料
            validateField = material;
            fieldName = ResManager.loadKDString("物料", "FallPriceFieldValidator_0",
                    "fi-cal-opplugin");
        } else if ("B".equals(way)) {// 物料分类
            validateField = material_group;
            fieldName = ResManager.loadKDString("物料分类", "FallPriceFieldValidator_1",
                    "fi-cal-opplugin");
        } else if ("C".equals(way)) {// 仓库分组
            validateField = warehouse_group;
            fieldName = ResManager.loadKDString("仓库分组", "FallPriceFieldValidator_7",
                    "fi-cal-opplugin");
        }
       
        DynamicObject entryInfo = null;
        // Every row missing the chosen field gets its own message naming that field.
        for (int i = 0; i < entrys.size(); i++) {
            entryInfo = entrys.get(i);
            DynamicObject info = entryInfo.getDynamicObject(validateField);
            if (info == null) {
                String msg = String.format(ResManager.loadKDString("第%1$s行分录%2$s未填。",
                        "FallPriceFieldValidator_11", "fi-cal-opplugin"), i + 1, fieldName);
                addErrorMessage(billInfo, msg);
            }

        }

    }


    /**
     * 单位可变现净值、跌价比例
     * 
     * @param billInfo
     */
    private void validateAmount(ExtendedDataEntity billInfo) {

        DynamicObject bill = billInfo.getDataEntity();

        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entry);

        BigDecimal scale = null;
        BigDecimal amount = BigDecimal.ZERO;
        DynamicObject entryInfo = null;

        // The switch is read once per bill and governs only the both-or-neither rule below; the
        // negative-amount check runs either way.
        Boolean isScaleCheck = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.FALLPRICE_SCALE_CHECK);//获取系统配置检验开关值

        for (int i = 0; i < entrys.size(); i++) {
            entryInfo = entrys.get(i);

            scale = entryInfo.getBigDecimal(fall_price_scale);
            amount = entryInfo.getBigDecimal(unitrealizable_amount);

            // With the switch on, exactly one of the two values must be non-zero. Example: scale
            // 0.2 with amount 0 passes; 0 and 0 fails with the nothing-entered message; 0.2 and 5
            // fails with the only-one message.
            if(isScaleCheck){//检验开关为true才进行以下控制
                // 校验跌价比例和单位可变现净值：不能同时为0，也不能同时录入
                if (scale.compareTo(BigDecimal.ZERO) == 0 && amount.compareTo(BigDecimal.ZERO) == 0) {
                    String msg = String
                            .format(ResManager.loadKDString(
                                    "第%1$s行分录单位可变现净值和跌价比例都未录入，请维护“单位可变现净值”或者“跌价比例”。",
                                    "FallPriceFieldValidator_12", "fi-cal-opplugin"), i + 1);
                    addErrorMessage(billInfo, msg);

                } else if (scale.compareTo(BigDecimal.ZERO) != 0 && amount.compareTo(BigDecimal.ZERO) != 0) {
                    String msg = String.format(ResManager.loadKDString("第%1$s行分录单位可变现净值、跌价比例，只能维护一个。",
                            "FallPriceFieldValidator_13", "fi-cal-opplugin"), i + 1);
                    addErrorMessage(billInfo, msg);
                }
            }

            // A negative unit realizable amount fails even when the switch is off; zero is
            // allowed.
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                String msg = String.format(ResManager.loadKDString("第%1$s行分录的单位可变现净值字段不能为负数。",
                        "FallPriceFieldValidator_14", "fi-cal-opplugin"), i + 1);
                addErrorMessage(billInfo, msg);
            }

        }
    }

    /**
     * 
     * 设置维度
     * 
     * @param billInfo
     */
    private void validateSetDimension(ExtendedDataEntity billInfo) {

        DynamicObject bill = billInfo.getDataEntity();

        String setDimension = bill.getString(set_dimension);

        // A bill with no set dimension has no dimension fields to require.
        if (setDimension == null || setDimension.isEmpty()) {
            return;
        }

        // The set dimension is a comma-separated list of entry field keys, each checked on every
        // row. Example: "storageorgunit,location" requires the storage organization on each row,
        // and the location only where the row's warehouse uses locations.
        String[] dimensionArray = setDimension.split(",");

        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entry);

        DynamicObject entryInfo = null;
        boolean isopenlocation = false;

        for (int i = 0; i < entrys.size(); i++) {

            entryInfo = entrys.get(i);

            for (String dim : dimensionArray) {

                // These values are skipped and never read as fields.
                if ("x".equals(dim) || dim.isEmpty() || "configuredcode".equals(dim)) {
                    continue;
                }
                //仓位没有开启,不进行校验; 仓库的字段warehouse.isopenlocation
                if(location.equals(dim)){
                    // The flag is read through the row's warehouse reference and set again on
                    // every location pass, so no value carries over from an earlier row.
                    isopenlocation = entryInfo.getBoolean("warehouse.isopenlocation");
                    if(!isopenlocation){
                        continue;
                    }
                }

                // Any other dimension value is read as a field key on the row. Each blank
                // dimension adds one message, so a row missing two dimensions gets the same
                // message twice.
                Object fieldValue = entryInfo.get(dim);

                if (StringUtils.isBlank(fieldValue)) {

                    String msg = String.format(ResManager.loadKDString("第%1$s行分录请填写设置维度勾选字段。",
                            "FallPriceFieldValidator_15", "fi-cal-opplugin"), i + 1);
                    addErrorMessage(billInfo, msg);
                }

            }
        }

    }

}
