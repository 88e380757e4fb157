package kd.fi.cal.business.datacheck;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One run of a check task (cal_datacheck_task): its check items, and where the run comes from (the
 * plan and its type, the names of its orgs and cost accounts, the task's purpose).
 */
public class DataCheckTask {
    /**
     * Only the task id and the items are set by the constructor. The origin fields stay null or 0
     * until set, and the executor stores them as they are.
     */
    private final long checkTaskId;
    /**
     * The list is stored as given, not copied. The factory passes a fixed-size list of the loaded
     * items.
     */
    private final List<DynamicObject> checkItems;
    private long planId;
    private String planType;
    private String calorg;
    private String costaccount;
    private String purpose;

    public DataCheckTask(long checkTaskId, List<DynamicObject> checkItems) {
        this.checkTaskId = checkTaskId;
        this.checkItems = checkItems;
    }

    public long getCheckTaskId() {
        return checkTaskId;
    }

    /** The check items (cal_datacheck_item) in the task's order. */
    public List<DynamicObject> getCheckItems() {
        return checkItems;
    }

    public long getPlanId() {
        return planId;
    }

    public void setPlanId(long planId) {
        this.planId = planId;
    }

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public String getCalorg() {
        return calorg;
    }

    public void setCalorg(String calorg) {
        this.calorg = calorg;
    }

    public String getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(String costaccount) {
        this.costaccount = costaccount;
    }

    public String getPurpose() {
        return purpose;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }
}
