package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups of the organisations and their delegations ({@code bos_org_delegation}: the storage
 * org {@code fromorg} delegates its costing to the calc org {@code toorg}).
 */
public class OrgHelper {

    /** Ids of the storage orgs delegated to the calc org; empty when the calc org is null. */
    public static List<Long> getStorageOrgUnitByCalOrg(Long calOrgId) {
        List<Long> orgIds = new ArrayList<>();
        if (calOrgId == null) {
            return orgIds;
        }
        // One id is added per delegation row, so the list may hold a storage org more than once.
        for (DynamicObject row : QueryServiceHelper.query("bos_org_delegation", "fromorg",
                new QFilter("toorg", "=", calOrgId).toArray())) {
            orgIds.add(row.getLong("fromorg"));
        }
        return orgIds;
    }

    /** Whether the warehouse is one of these warehouse ids; false when there are none. */
    public static boolean checkWarehs(Long[] warehouseIds, long warehouseId) {
        if (warehouseIds == null) {
            return false;
        }
        for (Long id : warehouseIds) {
            // The comparison unboxes id and compares values; the null check guards that unboxing.
            if (id != null && id == warehouseId) {
                return true;
            }
        }
        return false;
    }
}
