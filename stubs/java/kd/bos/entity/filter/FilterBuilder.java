// Stand-in for the host platform's filter API: builds a QFilter from the condition rows of a stored
// filter on an entity's metadata. A row naming a field that the entity does not have is refused.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRows()) {
            String field = row.getFieldName();
            if (field == null || entityType.findProperty(field.split("\\.")[0]) == null) {
                throw new IllegalArgumentException("unknown field " + field + " of " + entityType.getName());
            }
            QFilter f = new QFilter(field, row.getCompareType(), row.getValue());
            if (qFilter == null) {
                qFilter = f;
            } else if ("or".equalsIgnoreCase(row.getLogic())) {
                qFilter.or(f);
            } else {
                qFilter.and(f);
            }
        }
    }

    /** The built filter, or null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }
}
