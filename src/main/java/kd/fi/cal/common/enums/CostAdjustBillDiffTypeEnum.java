package kd.fi.cal.common.enums;

/**
 * Difference type (header field {@code difftype}) of a cost adjust bill: "B" adjusts the actual cost.
 */
public enum CostAdjustBillDiffTypeEnum {
    /**
     * Only this code is defined; other stored difftype values match no constant.
     */
    ACT_COST("B");

    private final String value;

    CostAdjustBillDiffTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
