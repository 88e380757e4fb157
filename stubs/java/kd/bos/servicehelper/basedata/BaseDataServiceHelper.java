// Stand-in for the host platform's base-data service: base data is not shared per org in this
// stand-in, so a query of an org's base data is a query of all of it with the filter.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, filter == null ? null : filter.toArray());
    }
}
