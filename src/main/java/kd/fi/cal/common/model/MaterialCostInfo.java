package kd.fi.cal.common.model;

/**
 * One cost element line of a material's standard cost: the cost element and its sub-element.
 */
public class MaterialCostInfo {
    /**
     * Both ids are final and kept as given, nulls included.
     */
    private final Long elementId;
    private final Long subElementId;

    public MaterialCostInfo(Long elementId, Long subElementId) {
        this.elementId = elementId;
        this.subElementId = subElementId;
    }

    public Long getElementId() {
        return elementId;
    }

    public Long getSubElementId() {
        return subElementId;
    }
}
