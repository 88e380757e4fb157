package kd.fi.cal.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups of the supply-chain base data: warehouses ({@code bd_warehouse}, used by the storage
 * org in {@code org}) and locations ({@code bd_location}, in the warehouse {@code warehouse}).
 */
public class SCMHelper {

    /** Ids of the enabled warehouses used by the storage org of this number. */
    public static Long[] getAllInUseWarehouseIDs(String storageOrgNumber) {
        // Only warehouses whose "enable" holds "1" count, and the storage org is matched by its
        // number, not its id.
        QFilter filter = new QFilter("org.number", "=", storageOrgNumber).and("enable", "=", "1");
        return ids(QueryServiceHelper.query("bd_warehouse", "id", filter.toArray()));
    }

    /** Ids of all warehouses used by these storage orgs. */
    public static Long[] getAllWarehouseIDs(Long[] storageOrgIds) {
        QFilter filter = new QFilter("org", "in", storageOrgIds);
        return ids(QueryServiceHelper.query("bd_warehouse", "id", filter.toArray()));
    }

    /** Ids of the locations of the warehouses of these numbers. */
    public static Long[] getAllLocationIDsByNumber(Object[] warehouseNumbers) {
        QFilter filter = new QFilter("warehouse.number", "in", warehouseNumbers);
        return ids(QueryServiceHelper.query("bd_location", "id", filter.toArray()));
    }

    /**
     * One id per row, in the query's row order; an empty result gives an empty array, never null.
     */
    private static Long[] ids(DynamicObjectCollection rows) {
        Long[] ids = new Long[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = rows.get(i).getLong("id");
        }
        return ids;
    }
}
