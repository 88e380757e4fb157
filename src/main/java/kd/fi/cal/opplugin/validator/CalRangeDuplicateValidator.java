package kd.fi.cal.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Refuses a calc range ({@code cal_bd_calrange}) whose entries repeat a combination of the divide
 * basis fields that another enabled range of the same cost account, an earlier range of the same
 * batch, or an earlier entry of the range itself already holds.
 */
public class CalRangeDuplicateValidator extends AbstractValidator {

    @Override
    public void validate() {
        // combination key -> number of the range of the batch that holds it
        Map<String, String> batchKeys = new HashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject range = dataEntity.getDataEntity();
            DynamicObject costAccount = range.getDynamicObject("costaccount");
            DynamicObject divideBasis = range.getDynamicObject("dividebasis");
            // A range without a cost account or divide basis is not checked and adds no keys for
            // later ranges.
            if (costAccount == null || divideBasis == null) {
                continue;
            }
            String[] fields = CommonUtils.trimComma(divideBasis.getString("dividebasis")).split(",");
            Map<String, String> usedKeys = new HashMap<>(16);
            QFilter filter = new QFilter("costaccount", "=", costAccount.getPkValue());
            filter.and("enable", "=", "1");
            // Leaves out the stored copy of this range, so an edit does not clash with itself.
            filter.and("id", "!=", range.getPkValue());
            // Loads only the basis fields of the entries: fields "material,lot" select
            // "entry.material,entry.lot".
            for (DynamicObject other : BusinessDataServiceHelper.load("cal_bd_calrange",
                    "id,number,entry." + String.join(",entry.", fields), filter.toArray())) {
                for (DynamicObject entry : other.getDynamicObjectCollection("entry")) {
                    // Entries of other ranges are keyed by this range's basis fields.
                    usedKeys.put(key(costAccount, fields, entry), other.getString("number"));
                }
            }
            String number = range.getString("number");
            Map<String, String> ownKeys = new HashMap<>(16);
            String duplicate = null;
            for (DynamicObject entry : range.getDynamicObjectCollection("entry")) {
                String key = key(costAccount, fields, entry);
                // Stored ranges are checked first, then earlier ranges of the batch, then this
                // range's earlier entries; the first hit is reported.
                duplicate = usedKeys.containsKey(key) ? usedKeys.get(key)
                        : batchKeys.containsKey(key) ? batchKeys.get(key) : ownKeys.containsKey(key) ? number : null;
                if (duplicate != null) {
                    break;
                }
                ownKeys.put(key, number);
            }
            if (duplicate != null) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("核算范围%1$s的维度组合与核算范围%2$s重复。",
                        "CalRangeDuplicateValidator_0", "fi-cal-opplugin"), number, duplicate));
            } else {
                // Only a range with no error adds its keys, so a refused range causes no follow-on
                // errors for later ranges.
                batchKeys.putAll(ownKeys);
            }
        }
    }

    /** The cost account and the entry's values of the basis fields (ids of base data). */
    private static String key(DynamicObject costAccount, String[] fields, DynamicObject entry) {
        // For example, cost account 10 and fields "material,lot" with values 7 and empty give
        // "10|7|".
        StringBuilder key = new StringBuilder().append(costAccount.getPkValue());
        for (String field : fields) {
            String value = entry.getString(field);
            // A null value keys as "", the same as an empty one.
            key.append('|').append(value == null ? "" : value);
        }
        return key.toString();
    }
}
