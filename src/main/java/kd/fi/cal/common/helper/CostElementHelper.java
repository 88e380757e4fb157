package kd.fi.cal.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.model.MaterialCostInfo;
import kd.fi.cal.common.util.CommonUtils;

/**
 * Cost elements ({@code cal_bd_costelement}) and their sub-elements ({@code cal_bd_costsubelement},
 * each referring to its element).
 */
public class CostElementHelper {

    /**
     * Every enabled cost sub-element with its element, in number order: {@code [0]} is the
     * sub-element id, {@code [1]} the element id. Each balance keeps one detail row per pair.
     */
    public static List<Long[]> getAllCostEle4InitBill() {
        // Capacity 16 is only a starting size; the list grows with the number of enabled
        // sub-elements.
        List<Long[]> elements = new ArrayList<>(16);
        QFilter filter = new QFilter("enable", "=", "1");
        // Number order decides which pair comes first, and so which pair
        // getDefaultMaterialElements returns.
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_costsubelement", "id,costelement",
                filter.toArray(), "number")) {
            elements.add(new Long[]{row.getLong("id"), row.getLong("costelement")});
        }
        return elements;
    }

    /** Every valid pair "elementId|subElementId" of the enabled sub-elements. */
    public static Set<String> getAllCostEleStr() {
        Set<String> pairs = new HashSet<>(16);
        for (Long[] element : getAllCostEle4InitBill()) {
            // The element id comes first and the sub-element id second, the reverse of the array
            // order. Callers must build their keys the same way, for example "100|200" for element
            // 100 and sub-element 200.
            pairs.add(element[1] + "|" + element[0]);
        }
        return pairs;
    }

    /**
     * The default material elements: the first enabled sub-element in number order, {@code [0]} its
     * id and {@code [1]} its element's id; zeros when there is none.
     */
    public static Long[] getDefaultMaterialElements() {
        List<Long[]> elements = getAllCostEle4InitBill();
        // Nothing enabled gives zero ids, never null, so detail rows still get values.
        return elements.isEmpty() ? new Long[] {0L, 0L} : elements.get(0);
    }

    /**
     * The element of each material of the cost adjust bills, from the first line of the material's
     * audited cost info in the bill's org ({@link InitCalBillHelper#cacheMatCostInfoMap}): key
     * "costTypeId|materialId" with the bill's cost type, value {@code [0]} sub-element id and
     * {@code [1]} element id.
     */
    public static Map<String, Long[]> getMaterialCostElement(DynamicObject[] bills) {
        // This map is keyed by calc org, while the result is keyed by cost type; the org decides
        // which lines are read.
        Map<String, List<MaterialCostInfo>> costInfos = InitCalBillHelper.cacheMatCostInfoMap(bills);
        Map<Long, Long> costTypes = CostTypeHelper.getCostTypeByBill(bills, new String[] {"costaccount"});
        Map<String, Long[]> elements = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            // A bill without a cost type uses 0, so its materials all share keys of the form
            // "0|materialId".
            long costType = costTypes.getOrDefault(bill.getLong("id"), 0L);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                List<MaterialCostInfo> lines = costInfos.get(bill.getLong("calorg.id") + "|" + entry.getLong("material.id"));
                // Only the first line counts. A material with several element lines gets the first
                // one in the order the query returned them.
                if (lines != null && !lines.isEmpty()) {
                    // With putIfAbsent, the first bill in array order that holds a material under
                    // a cost type decides its element. Later bills do not replace it, even when
                    // their org has other lines.
                    elements.putIfAbsent(costType + "|" + entry.getLong("material.id"),
                        new Long[] {lines.get(0).getSubElementId(), lines.get(0).getElementId()});
                }
            }
        }
        return elements;
    }

    /**
     * Gives each entry of the cost adjust bills that has no cost-element detail rows
     * ({@code subentryentity}, t_cal_costadjust_detail) one row with amount 0: the material's
     * element when the bill's cost account calculates by cost element and the material has one,
     * else the default material elements. The bills are stored, so the rows have their ids.
     */
    public static void insertCostElements(DynamicObject[] bills) {
        // These look-ups run once for all bills. Only the cost-account flag below is read once per
        // bill.
        Map<String, Long[]> materialElements = getMaterialCostElement(bills);
        Map<Long, Long> costTypes = CostTypeHelper.getCostTypeByBill(bills, new String[] {"costaccount"});
        Long[] defaults = getDefaultMaterialElements();
        for (DynamicObject bill : bills) {
            // This runs one query per bill.
            boolean byElement = ParamsHelper.getCostElementByCostAccount(bill.getLong("costaccount.id"));
            long costType = costTypes.getOrDefault(bill.getLong("id"), 0L);
            for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
                // Entries that already have detail rows are left as they are, so a second run adds
                // nothing.
                if (!details.isEmpty()) {
                    continue;
                }
                // The defaults are used when the account does not calculate by element, or when
                // the material has no element under the bill's cost type.
                Long[] element = byElement
                    ? materialElements.getOrDefault(costType + "|" + entry.getLong("material.id"), defaults)
                    : defaults;
                DynamicObject detail = details.addNew();
                detail.set("costsubelement", element[0]);
                detail.set("costelement", element[1]);
                // The new row carries amount 0, so the entry's total is unchanged.
                detail.set("sub_adjustamt", BigDecimal.ZERO);
            }
        }
        // Every bill is saved, including bills that got no new rows.
        SaveServiceHelper.save(bills);
    }

    /**
     * Sets the stored adjustamt of each entry that has detail rows to the sum of their amounts.
     */
    public static void calCostAdjustCost(Long[] entryIds) {
        // Each entry needs three parameters, all the same id: one for the subquery, one for the
        // target row and one for the exists check.
        List<Object[]> params = new ArrayList<>(entryIds.length);
        for (Long entryId : entryIds) {
            params.add(new Object[] {entryId, entryId, entryId});
        }
        // The exists clause matters because SQL SUM over no rows is NULL. Without it, entries
        // without detail rows would have fadjustamt set to null.
        DB.executeBatch(CommonUtils.getCalDBRouteKey(), "update t_cal_costadjustbillentry set fadjustamt = "
            + "(select sum(fadjustamt) from t_cal_costadjust_detail where fentryid = ?) where fentryid = ? "
            + "and exists (select 1 from t_cal_costadjust_detail where fentryid = ?)", params);
    }
}
