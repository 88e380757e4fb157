// Stand-in for the host platform's filter API: the condition rows of a stored filter. Each row gives a
// field (a path of the entity), a compare operator as QFilter takes it (=, <>, >, >=, <, <=, in,
// not in, like, is null, is not null), a value, and the logic ("and" or "or") that joins it to the
// rows before it.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<FilterRow> filterRows = new ArrayList<>();

    public List<FilterRow> getFilterRows() {
        return filterRows;
    }

    public void setFilterRows(List<FilterRow> filterRows) {
        this.filterRows = filterRows == null ? new ArrayList<>() : filterRows;
    }

    public static class FilterRow {
        private String fieldName;
        private String compareType = "=";
        private Object value;
        private String logic = "and";

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
