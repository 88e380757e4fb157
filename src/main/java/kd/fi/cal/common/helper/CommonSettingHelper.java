package kd.fi.cal.common.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.common.util.CommonUtils;

/**
 * The common setting of the cost-accounting app ({@code cal_commonsetting}, one stored record): the
 * bill types of inbound and outbound calc bills, and the extension entry fields that cost records
 * pass on to the bills made from them.
 */
public class CommonSettingHelper {
    private static final String SETTING = "cal_commonsetting";

    /** The stored setting, or an empty one when none is stored. */
    public static DynamicObject getSettingObj() {
        // Ordered by id, so with several records the one with the lowest id is used.
        DynamicObject[] settings = BusinessDataServiceHelper.load(SETTING, "id,calinbilltypes,caloutbilltypes,exfields,isgroupdiff", null, "id");
        // The new object is not saved.
        return settings.length > 0 ? settings[0] : BusinessDataServiceHelper.newDynamicObject(SETTING);
    }

    /** The extension entry field keys of the setting (its comma-separated {@code exfields}). */
    public static Set<String> getExFieldSet() {
        return CommonUtils.splitComma(getSettingObj().getString("exfields"));
    }
}
