// Stand-in for the host platform's rule API: a stored filter condition, kept as JSON with its
// condition rows ("filterCondition") and a free expression ("expression", "" when empty).
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

public class CRCondition {
    private FilterCondition filterCondition;
    private String expression = "";

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression == null ? "" : expression;
    }
}
