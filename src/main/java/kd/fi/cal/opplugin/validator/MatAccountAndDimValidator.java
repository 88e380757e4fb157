package kd.fi.cal.opplugin.validator;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.helper.MaterialHelper;

/**
 * Checks that a material's account type (valuation method) and its calc dimension agree with its
 * calc range when an account type setting ({@code cal_bd_accounttype}) or a material dimension
 * setting ({@code cal_bd_materialdimension}) is audited or unaudited: a material valued at standard
 * cost is costed in its range's own calc dimension. The value a row takes after the operation (its
 * own on audit, the range's on unaudit) is checked against the material's other setting, which comes
 * from the audited, enabled settings of the same range, or else from the range itself.
 */
public class MatAccountAndDimValidator extends AbstractValidator {

    private static final String ACCOUNT_TYPE_ENTITY = "cal_bd_accounttype";

    private static final String DIMENSION_ENTITY = "cal_bd_materialdimension";

    @Override
    public void validate() {
        // Every entity other than the dimension setting is handled as an account type setting.
        boolean isAccountType = !DIMENSION_ENTITY.equals(getEntityKey());
        // Every operation type other than "audit", unaudit included, checks the range's values.
        boolean audit = "audit".equals(getOperateType());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject calRange = info.getDynamicObject("calrange");
            String rangeAccountType = calRange.getString("accounttype");
            long rangeDimId = calRange.getLong("caldimension.id");
            // The material's other setting in this range: dimensions for an account type, and
            // account types for a dimension.
            Map<Long, Object> others = settingsOfRange(isAccountType ? DIMENSION_ENTITY : ACCOUNT_TYPE_ENTITY,
                    isAccountType ? "caldimension" : "accounttype", calRange.getLong("id"));
            // Entries are counted from 1 for the message.
            int row = 0;
            for (DynamicObject entry : info.getDynamicObjectCollection("entry")) {
                row++;
                for (Long materialId : materialsOf(entry)) {
                    String accountType;
                    long dimId;
                    if (isAccountType) {
                        accountType = audit ? entry.getString("accounttype") : rangeAccountType;
                        Object dim = others.get(materialId);
                        // With no dimension setting, the material uses the range's dimension.
                        dimId = dim == null ? rangeDimId : (Long) dim;
                    } else {
                        Object type = others.get(materialId);
                        accountType = type == null ? rangeAccountType : (String) type;
                        dimId = audit ? entry.getLong("caldimension.id") : rangeDimId;
                    }
                    // Dimension 0 means none and passes. For example, a standard-cost material
                    // with dimension 5 in a range of dimension 3 is refused.
                    if (AccountTypeEnum.STANDARDCOST.getValue().equals(accountType) && dimId != 0L
                            && dimId != rangeDimId) {
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "第%1$s行分录，按标准成本法计价的物料，其核算维度须与核算范围的核算维度一致。",
                                "MatAccountAndDimValidator_0", "fi-cal-opplugin"), row));
                        // Leaves only this entry's materials, so one error at most per entry;
                        // later entries are still checked.
                        break;
                    }
                }
            }
        }
    }

    /** Material id → the field's value in the audited, enabled settings of the range. */
    private Map<Long, Object> settingsOfRange(String entity, String field, long calRangeId) {
        QFilter filter = new QFilter("calrange", "=", calRangeId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        Map<Long, Object> values = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query(entity, "entry.material as material,"
                + "entry.materialgroup.longnumber as grouplongnumber,entry." + field + " as value", filter.toArray())) {
            // Dimensions come back as Long ids and account types as strings, which is what the
            // casts in validate expect.
            Object value = "caldimension".equals(field) ? (Object) row.getLong("value") : row.getString("value");
            long materialId = row.getLong("material");
            if (materialId != 0L) {
                // A material's own row always overwrites, while group rows use putIfAbsent, so the
                // own row wins in any order. Between groups, the first loaded wins.
                values.put(materialId, value);
            } else {
                for (Long id : MaterialHelper.getAllMaterialByMaterialGroup(row.getString("grouplongnumber"))) {
                    values.putIfAbsent(id, value);
                }
            }
        }
        return values;
    }

    private static Collection<Long> materialsOf(DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        if (material != null) {
            return Collections.singleton(material.getLong("id"));
        }
        DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
        // An entry with neither material nor group yields no materials and is not checked.
        return materialGroup == null ? Collections.emptySet()
                : MaterialHelper.getAllMaterialByMaterialGroup(materialGroup.getString("longnumber"));
    }
}
