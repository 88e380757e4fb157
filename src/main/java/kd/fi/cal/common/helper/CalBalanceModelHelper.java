package kd.fi.cal.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.common.constant.CalDbParamConstant;

/**
 * The balance model of the module: the dimension fields that a balance row is kept by.
 */
public class CalBalanceModelHelper {

    /** The dimension fields of a balance row, as the balance entities and the bill entries name them. */
    private static final List<String> DIM_FIELDS = Collections.unmodifiableList(Arrays.asList(
            "storageorgunit", "owner", "material", "assist", "lot", "warehouse", "location", "invtype"));

    /**
     * True when balances are kept in the new model ({@code cal_bal}), that is when the database
     * parameter CAL_BAL_DATA_COMPRESSION is on; otherwise the old one ({@code cal_balance}).
     */
    public static boolean isNewBalance() {
        // The parameter is read on every call.
        return CalDbParamServiceHelper.getBoolean(CalDbParamConstant.CAL_BAL_DATA_COMPRESSION);
    }

    /**
     * Enables ({@code "enable"}) or disables (any other action) the stored balance rules
     * ({@code cal_balancerule}) of these ids.
     */
    public static void updateBalRuleStatus(String action, List<String> rulePks) {
        DynamicObject[] rules = BusinessDataServiceHelper.load("cal_balancerule", "id,enable",
                new QFilter("id", "in", rulePks).toArray());
        for (DynamicObject rule : rules) {
            // Only the exact text "enable" turns a rule on; any other action, null included, turns
            // it off. Ids that are not stored are skipped.
            rule.set("enable", "enable".equals(action) ? "1" : "0");
        }
        SaveServiceHelper.save(rules);
    }

    /** The dimension fields of a balance row, in model order. */
    public static Set<String> getDimField() {
        // A new, changeable copy on every call.
        return new LinkedHashSet<>(DIM_FIELDS);
    }

    /**
     * The key of a balance row's cost account and dimensions: each value is read on the row, or on
     * the head when the row has no such field (an entry and its bill); base data counts by id.
     */
    public static String getDimKey(DynamicObject head, DynamicObject row) {
        StringBuilder key = new StringBuilder().append(head.getLong("costaccount"));
        for (String dim : DIM_FIELDS) {
            // A field the row lacks comes from the head, e.g. a bill's storageorgunit for its
            // entry.
            Object value = row.getDataEntityType().getProperty(dim) != null ? row.get(dim) : head.get(dim);
            // Every value is preceded by "|", so empty dimensions keep their place: account 7 with
            // only material 12 gives "7|||12|||||".
            key.append('|').append(getDimValueKey(value));
        }
        return key.toString();
    }

    /** A comparable form of a dimension value: the id of base data, "" for an empty value. */
    static String getDimValueKey(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        // Null, a 0 id and the text "0" all give "", so an empty reference equals an unset one.
        return value == null || "0".equals(value.toString()) ? "" : value.toString();
    }

    /**
     * The dimension fields of a balance row, in model order; with {@code withCostElement} true the
     * cost element and sub-element of the detail rows follow them.
     */
    public static List<String> getDimFieldList(Boolean withCostElement) {
        List<String> fields = new ArrayList<>(DIM_FIELDS);
        // A null flag counts as false; the list is new on every call.
        if (Boolean.TRUE.equals(withCostElement)) {
            fields.add("costelement");
            fields.add("costsubelement");
        }
        return fields;
    }
}
