package kd.fi.cal.common.helper;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.util.DateUtils;

/**
 * Periods of cost accounts, as the system control records ({@code cal_sysctrlentity}) keep them:
 * one entry per cost account with its start period, current period and whether it has ended
 * initialization.
 */
public class PeriodHelper {

    private static final String SYSCTRL = "cal_sysctrlentity";
    private static final String PERIOD = "bd_period";

    /**
     * The current period ({@code bd_period}) of each cost account that has ended initialization,
     * by account id; accounts without one are absent.
     */
    public static Map<Long, DynamicObject> getCurrentPeriods(Set<Long> costAccountIds) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return result;
        }
        QFilter filter = new QFilter("entry.costaccount", "in", costAccountIds);
        // Only entries that have ended initialization are read.
        filter.and("entry.isenabled", "=", true);
        DynamicObjectCollection rows = QueryServiceHelper.query(SYSCTRL,
                "entry.costaccount costaccount,entry.currentperiod currentperiod", filter.toArray());
        Map<Long, Long> accountPeriodIds = new HashMap<>(16);
        for (DynamicObject row : rows) {
            long periodId = row.getLong("currentperiod");
            // A current period id of 0 counts as none.
            if (periodId != 0L) {
                // An account that appears in several entries keeps the last one read.
                accountPeriodIds.put(row.getLong("costaccount"), periodId);
            }
        }
        if (accountPeriodIds.isEmpty()) {
            return result;
        }
        // Accounts that share a period id load it once.
        Map<Object, DynamicObject> periods = BusinessDataServiceHelper.loadFromCache(
                accountPeriodIds.values().toArray(), PERIOD);
        for (Map.Entry<Long, Long> entry : accountPeriodIds.entrySet()) {
            DynamicObject period = periods.get(entry.getValue());
            // A period id that does not load leaves its account absent.
            if (period != null) {
                result.put(entry.getKey(), period);
            }
        }
        return result;
    }

    /** The current period of the cost account, or null when it has not ended initialization. */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        return getCurrentPeriods(Collections.singleton(costAccountId)).get(costAccountId);
    }

    /**
     * The system control entry of the cost account ({@code costaccount}, {@code startperiod},
     * {@code currentperiod}, {@code isenabled}), or null when the account has none.
     */
    public static DynamicObject getSysCtrlEntity(long costAccountId) {
        QFilter filter = new QFilter("entry.costaccount", "=", costAccountId);
        for (DynamicObject sysCtrl : BusinessDataServiceHelper.load(SYSCTRL,
                "entry.costaccount,entry.startperiod,entry.currentperiod,entry.isenabled", filter.toArray())) {
            for (DynamicObject entry : sysCtrl.getDynamicObjectCollection("entry")) {
                // The load filter selects whole control records, and their other entries may
                // belong to other accounts, so each entry is checked.
                if (entry.getLong("costaccount") == costAccountId) {
                    return entry;
                }
            }
        }
        return null;
    }

    /** The start period ({@code bd_period}) of the cost account, or null when it has none. */
    public static DynamicObject getStartPeriod(long costAccountId) {
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountId);
        return sysCtrl == null ? null : sysCtrl.getDynamicObject("startperiod");
    }

    /** Whether the cost account has ended initialization. */
    public static boolean isEndInit(long costAccountId) {
        DynamicObject sysCtrl = getSysCtrlEntity(costAccountId);
        // A missing control entry counts as not ended.
        return sysCtrl != null && sysCtrl.getBoolean("isenabled");
    }

    /**
     * The period ({@code bd_period}) that holds the day of {@code date}, among the periods of the
     * period type of the cost account's current period (of any type when the account has none);
     * null when no period holds it.
     */
    public static DynamicObject getPeriodByDate(Date date, Long costAccountId) {
        if (date == null) {
            return null;
        }
        // Both sides compare against the start of the day, so the time of day does not matter. A
        // period whose enddate is that day still holds it.
        Date day = DateUtils.getDayStartTime(date);
        QFilter filter = new QFilter("begindate", "<=", day).and("enddate", ">=", day);
        DynamicObject current = getCurrentPeriod(costAccountId);
        // With no current period, or a periodtype of 0, periods of every type match, and more than
        // one may.
        if (current != null && current.getLong("periodtype") != 0L) {
            filter.and("periodtype", "=", current.getLong("periodtype"));
        }
        return BusinessDataServiceHelper.loadSingle(PERIOD, "id,begindate,enddate", filter.toArray());
    }
}
