package kd.fi.cal.common.enums;

/**
 * The bill action handed to the in-time calculation pool.
 */
public enum ActionEnum {
    /**
     * The values are lower-case text; compare them with getValue.
     */
    AUDIT("audit"),
    UN_AUDIT("unaudit");

    private final String value;

    ActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
