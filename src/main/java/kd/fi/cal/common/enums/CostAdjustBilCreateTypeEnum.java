package kd.fi.cal.common.enums;

/**
 * Create type (header field {@code createtype}) of cost adjust and standard cost difference bills.
 */
public enum CostAdjustBilCreateTypeEnum {
    /**
     * The codes A to H are stored in createtype; desc is fixed text, not loaded through
     * ResManager.
     */
    HAND("A", "手工录入"),
    END_BAL_BILL("B", "期末余额调整"),
    CAL_OUT_BEFORE_PERIOD("C", "往期出库核算"),
    HAND_IMPORT("D", "手工引入"),
    CAL_OUT_TAILING("E", "产出尾差"),
    PUR_WIRTEOFF("F", "采购核销"),
    OM_WRITEOFF("G", "委外核销"),
    BILL_SYNC("H", "单据同步");

    private final String value;
    private final String desc;

    CostAdjustBilCreateTypeEnum(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
