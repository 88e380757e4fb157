package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.enums.AccountTypeEnum;
import kd.fi.cal.common.model.MaterialCostInfo;

/**
 * Standard costs of opening bill lines. A material's standard cost is kept per calc org in its
 * audited cost info ({@code cal_matcostinfo}), one entry line per cost element and sub-element.
 * The cache key is "calorgId|materialId".
 */
public class InitCalBillHelper {

    /** The standard cost lines of the bills' materials, by "calorgId|materialId". */
    public static Map<String, List<MaterialCostInfo>> cacheMatCostInfoMap(DynamicObject[] bills) {
        Set<Long> orgIds = new HashSet<>(16);
        Set<Long> materialIds = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong("calorg.id"));
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                materialIds.add(entry.getLong("material.id"));
            }
        }
        // Only audited (status C) cost info is read. The filter crosses every org with every
        // material, so pairs that no bill holds may come back; they just stay unused.
        QFilter filter = new QFilter("calorg", "in", orgIds).and("material", "in", materialIds).and("status", "=", "C");
        Map<String, List<MaterialCostInfo>> map = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("cal_matcostinfo",
                "calorg,material,entryentity.costelement costelement,entryentity.costsubelement costsubelement",
                filter.toArray())) {
            // There is one query row per cost info entry line, so each list holds one item per
            // element line. The key has no cost type.
            map.computeIfAbsent(row.getLong("calorg") + "|" + row.getLong("material"), k -> new ArrayList<>(8))
                    .add(new MaterialCostInfo(row.getLong("costelement"), row.getLong("costsubelement")));
        }
        return map;
    }

    /** Whether a line is costed at standard cost: the account enables it or the line's valuation is standard cost. */
    public static boolean isStd(boolean enableStandardCost, String accountType) {
        // Either flag alone is enough to cost the line at standard cost.
        return enableStandardCost || AccountTypeEnum.STANDARDCOST.getValue().equals(accountType);
    }

    /** The standard cost lines of the entry's material in its bill's calc org, or null when it has none. */
    public static List<MaterialCostInfo> getStdCostInfFromMap(Map<String, List<MaterialCostInfo>> map,
            DynamicObject entry) {
        // The key must be built as in cacheMatCostInfoMap: the parent bill's calorg, then the
        // entry's material.
        return map.get(entry.getParent().getLong("calorg.id") + "|" + entry.getLong("material.id"));
    }
}
