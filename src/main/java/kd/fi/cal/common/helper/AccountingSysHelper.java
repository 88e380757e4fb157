package kd.fi.cal.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Look-ups of the accounting system ({@code bd_accountingsys}) of a cost account.
 */
public class AccountingSysHelper {

    /**
     * The orgs that may own stock in the cost account: its calc org and the accounting orgs
     * ({@code bizorgentry.bizacctorg}) of its accounting system. Empty when the account is null or
     * not stored.
     */
    public static Long[] getOwners(Long costAccountId) {
        Set<Long> owners = new LinkedHashSet<>();
        if (costAccountId == null) {
            return new Long[0];
        }
        DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calorg,calsystem",
                new QFilter("id", "=", costAccountId).toArray());
        if (account == null) {
            return new Long[0];
        }
        owners.add(account.getLong("calorg"));
        // One row per accounting org of the accounting system's entry.
        for (DynamicObject row : QueryServiceHelper.query("bd_accountingsys", "bizorgentry.bizacctorg",
                new QFilter("id", "=", account.getLong("calsystem")).toArray())) {
            owners.add(row.getLong("bizorgentry.bizacctorg"));
        }
        // Drops the 0 ids of an empty calc org or an empty entry row; the linked set keeps the
        // calc org first and drops repeats.
        owners.remove(0L);
        return owners.toArray(new Long[0]);
    }
}
