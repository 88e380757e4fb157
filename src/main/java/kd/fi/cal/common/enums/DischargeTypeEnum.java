package kd.fi.cal.common.enums;

/**
 * Estimate write-back mode, the AP app parameter {@code dischargetype}: "A" clears at the beginning
 * of the period, "B" clears when the invoice comes, "C" clears by difference.
 */
public enum DischargeTypeEnum {
    /**
     * Codes are compared as text with the stored parameter; "C" matches neither constant.
     */
    BEGINPERIODCLEAR("A"),
    BILLCOMECLEAR("B");

    private final String value;

    DischargeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
