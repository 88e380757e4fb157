package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The common setting of the cost-accounting app ({@code cal_commonsetting}, one stored record): the
 * bill types of inbound and outbound calc bills, and the extension entry fields that cost records
 * pass on to the bills made from them.
 */
public class CommonSettingHelper {
    private static final String SETTING = "cal_commonsetting";

    /** The stored setting, or an empty one when none is stored. */
    public static DynamicObject getSettingObj() {
        DynamicObject[] settings = BusinessDataServiceHelper.load(SETTING, "id,calinbilltypes,caloutbilltypes,exfields", null, "id");
        return settings.length > 0 ? settings[0] : BusinessDataServiceHelper.newDynamicObject(SETTING);
    }

    /** The extension entry field keys of the setting (its comma-separated {@code exfields}). */
    public static Set<String> getExFieldSet() {
        Set<String> fields = new LinkedHashSet<>(16);
        String exFields = getSettingObj().getString("exfields");
        if (exFields != null) {
            for (String field : exFields.split(",")) {
                if (!field.trim().isEmpty()) {
                    fields.add(field.trim());
                }
            }
        }
        return fields;
    }
}
