package kd.fi.cal.business.datacheck.item;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckResult;

/**
 * The check of a data-check item (cal_datacheck_item). An item names its check class in "plugin";
 * the class has a public no-argument constructor.
 */
public interface IDataCheck {
    /** The records within the scope that break the item's rule, one result per exception. */
    List<DataCheckResult> check(DynamicObject checkItem, DataCheckParam param);
}
