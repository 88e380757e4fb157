/*
 * Finds the records that a custom-filter check item flags, using a single query on the item's
 * business object. The filter combines the item's stored condition and expression, the non-empty
 * scope id sets for fields the object has, and the date range on the object's first date field.
 * Each matching row becomes one result, with its id and a message built from the item's exception
 * fields.
 */
package kd.fi.cal.business.datacheck.item;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckResult;

/**
 * The check of a mode-A item (custom filter): runs the item's filter (condition rows and expression)
 * on its business object, within the scope of the check, and reports each matching row with the
 * item's exception fields ("display name: value", base data by name).
 */
public class CustomDataCheck implements IDataCheck {
    /** The business object's date fields that the scope's dates filter: the first one it has. */
    private static final String[] DATE_FIELDS = {"bookdate", "bizdate"};

    @Override
    public List<DataCheckResult> check(DynamicObject checkItem, DataCheckParam param) {
        String entity = checkItem.getDynamicObject("bizobject").getString("number");
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        // customfilter_tag holds the condition as JSON; FilterBuilder turns its rows into one
        // QFilter against the entity's metadata, so buildFilter runs before getQFilter reads it.
        CRCondition condition = SerializationUtils.fromJsonString(checkItem.getString("customfilter_tag"), CRCondition.class);
        FilterBuilder builder = new FilterBuilder(type, condition.getFilterCondition());
        builder.buildFilter();
        List<QFilter> filters = new ArrayList<>();
        filters.add(builder.getQFilter());
        // An empty expression adds no filter.
        if (!"".equals(condition.getExpression())) {
            filters.add(QFilter.of(condition.getExpression()));
        }
        for (Map.Entry<String, Set<Long>> scope : param.getScope().entrySet()) {
            // An empty id set keeps all, and a scope field the entity lacks is skipped: with
            // material {101,102} and an empty costaccount set, only material in (101,102) is
            // added.
            if (!scope.getValue().isEmpty() && type.findProperty(scope.getKey()) != null) {
                filters.add(new QFilter(scope.getKey(), "in", scope.getValue()));
            }
        }
        for (String dateField : DATE_FIELDS) {
            if (type.findProperty(dateField) != null) {
                if (param.getStartDate() != null) {
                    filters.add(new QFilter(dateField, ">=", param.getStartDate()));
                }
                if (param.getEndDate() != null) {
                    filters.add(new QFilter(dateField, "<=", param.getEndDate()));
                }
                // Only the first date field found is filtered; the loop stops there even when
                // neither date is given.
                break;
            }
        }
        String[] fields = checkItem.getString("expmsgfields").split(",");
        StringBuilder select = new StringBuilder("id");
        for (String field : fields) {
            field = field.trim();
            // A base data field is selected as its name under the field's own key, e.g. material
            // becomes material.name as material, so the message shows names.
            select.append(',').append(type.findProperty(field) instanceof BasedataProp ? field + ".name as " + field : field);
        }
        List<DataCheckResult> results = new ArrayList<>();
        try (DataSet rows = QueryServiceHelper.queryDataSet(getClass().getName(), entity, select.toString(),
                filters.toArray(new QFilter[0]), "id")) {
            for (Row row : rows) {
                StringBuilder message = new StringBuilder();
                for (String field : fields) {
                    field = field.trim();
                    IDataEntityProperty property = type.findProperty(field);
                    Object value = row.get(field);
                    // Each part reads display name: value, and parts are joined by "; ". A field
                    // with no property shows its key, and decimals lose trailing zeros, so 12.500
                    // shows 12.5 and 100.00 shows 100.
                    message.append(message.length() == 0 ? "" : "; ")
                            .append(property == null ? field : property.getDisplayName().getLocaleValue()).append(": ")
                            .append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : value);
                }
                results.add(new DataCheckResult(entity, row.getLong("id"), message.toString()));
            }
        }
        return results;
    }
}
