package kd.fi.cal.common.enums;

/**
 * Valuation method of an entry or a calc range (field {@code accounttype}).
 */
public enum AccountTypeEnum {
    /**
     * "D" is the code the accounttype fields hold for standard cost.
     */
    STANDARDCOST("D");

    private final String value;

    AccountTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
