/*
 * Checks that the grouping dimension of account-type entries, a calculation range plus a material
 * or plus a material group, is not repeated. validate first compares the records submitted
 * together, then queries saved records of the configured entity for each record. Both passes build
 * the dimension from the record's calrange and each entry's material, falling back to its material
 * group. Entries with neither are ignored.
 */
package kd.fi.cal.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc 核算类型分组维度重复检测
 */
public class AccountTypeDuplicateValidator extends AbstractValidator {

    /**
     * Entity name queried by doValidate; setEntity can point the same check at another entity.
     */
    private String entity = "cal_bd_accounttype";

    @Override
    public void validate() {
        // The batch check runs before the per-record database queries, so one record can receive
        // messages from both passes.
        doInnerValidate();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            doValidate(dataEntity);
        }
    }

    private void doInnerValidate() {
        // With one record or none there is nothing to compare within the batch, so only the
        // database check applies.
        if (dataEntities.length <= 1) {
            return;
        }
        // dupSet holds keys from records already visited; recordKeys holds the keys of the current record
        // only, so a repeat within one record is never reported here.
        Set<String> dupSet = new HashSet<>();
        Set<String> recordKeys = new HashSet<>(32);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
            DynamicObject calRange = info.getDynamicObject("calrange");
            for (DynamicObject entry : coll) {
                // The key is the calrange pk followed directly by the material or group pk, so
                // range 1 and material 5 give "15".
                StringBuilder sBuilder = new StringBuilder(calRange.getPkValue().toString());
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                if (material == null && materialGroup == null) {
                    continue;
                }
                // When both are set, the material wins and the material group is not part of the
                // key.
                if (material != null) {
                    sBuilder.append(material.getPkValue());
                } else {
                    sBuilder.append(materialGroup.getPkValue());
                }
                recordKeys.add(sBuilder.toString());
            }

            // Records are compared in array order, so only the later of two clashing records is
            // reported. The break stops at one message per record, but it also leaves that
            // record's remaining keys out of dupSet.
            for (String key : recordKeys) {
                if (dupSet.contains(key)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString(
                            "与选择的其他数据存在相同“核算范围+物料或核算范围+物料”分组维度。", "AccountTypeDuplicateValidator_0",
                            "fi-cal-opplugin"));
                    break;
                } else {
                    dupSet.add(key);
                }
            }
            // Cleared so the next record starts with only its own keys.
            recordKeys.clear();
        }

    }

    private void doValidate(ExtendedDataEntity dataEntity) {
        DynamicObject info = dataEntity.getDataEntity();
        DynamicObjectCollection coll = info.getDynamicObjectCollection("entry");
        DynamicObject calRange = info.getDynamicObject("calrange");
        // i advances for every entry, skipped ones included, so the reported row number matches
        // the entry's position plus one.
        int i = 0;
        for (DynamicObject entry : coll) {
            // The filter is rebuilt for each entry because q.and extends q in place, and a reused
            // filter would keep the previous entry's material condition.
            QFilter q = new QFilter("calrange", "=", calRange.getPkValue());
            // The record itself is excluded so that re-saving an existing record does not match
            // its own stored entries.
            q.and("id", "<>", info.getPkValue());
            q.and("enable", "=", "1");
            // Only enabled records with status B or C are counted as existing duplicates.
            q.and("status", "in", new String[] {"B", "C"});
            DynamicObject material = entry.getDynamicObject("material");
            DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
            if (material == null && materialGroup == null) {
                i++;
                continue;
            }
            if (material != null) {
                q.and("entry.material", "=", material.getPkValue());
                if (QueryServiceHelper.exists(entity, new QFilter[] {q})) {
                    String msg = String.format(ResManager.loadKDString("第%1$s行，系统已存在相同维度的“核算范围+物料”。",
                            "AccountTypeDuplicateValidator_4", "fi-cal-opplugin"), i + 1);
                    addErrorMessage(dataEntity, msg);
                }
            } else {
                q.and("entry.materialgroup", "=", materialGroup.getPkValue());
                if (QueryServiceHelper.exists(entity, new QFilter[] {q})) {
                    String msg = String.format(ResManager.loadKDString("第%1$s行，系统已存在相同维度的“核算范围+物料分组”。",
                            "AccountTypeDuplicateValidator_5", "fi-cal-opplugin"), i + 1);
                    addErrorMessage(dataEntity, msg);
                }
            }
            // Reached after either branch, so each non-empty entry also advances the row counter
            // once.
            i++;
        }
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }
}
