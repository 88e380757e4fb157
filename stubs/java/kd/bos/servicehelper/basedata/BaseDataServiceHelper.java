// Stand-in for the host platform's base-data service: an org's base data is the rows that the org
// created (its createorg, where the entity has that field) that pass the filter.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        QFilter org = orgId == null || EntityMetadataCache.getDataEntityType(entity).getProperty("createorg") == null ? null
                : new QFilter("createorg", "=", orgId);
        return QueryServiceHelper.query(entity, selectFields, new QFilter[]{filter, org});
    }
}
