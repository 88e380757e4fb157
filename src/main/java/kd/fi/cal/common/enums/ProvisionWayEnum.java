package kd.fi.cal.common.enums;

/**
 * Provision way of a price-drop setting (field {@code provisionway}): by material, by material
 * group or by warehouse group.
 */
public enum ProvisionWayEnum {
    /**
     * The provisionway code stored for provisioning by material.
     */
    MATERIAL("A");

    private final String value;

    ProvisionWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
