package kd.fi.cal.common.model;

import java.math.BigDecimal;

/**
 * One cost-element amount of a cost adjust entry, as callers hand them to the audit in JSON: the
 * entry, the cost element and sub-element of its detail row, and the amount to add.
 */
public class CostAdjustDetailParams {
    /**
     * Amount added to the entry's cost for the element; nothing here checks it, so a null arrives
     * as given.
     */
    private BigDecimal adjustAmt;
    /**
     * Together with the two element ids, names the detail row that receives the amount.
     */
    private Long entryid;
    private Long costSubElementId;
    private Long costElementId;

    public BigDecimal getAdjustAmt() {
        return adjustAmt;
    }

    public void setAdjustAmt(BigDecimal adjustAmt) {
        this.adjustAmt = adjustAmt;
    }

    public Long getEntryid() {
        return entryid;
    }

    public void setEntryid(Long entryid) {
        this.entryid = entryid;
    }

    public Long getCostSubElementId() {
        return costSubElementId;
    }

    public void setCostSubElementId(Long costSubElementId) {
        this.costSubElementId = costSubElementId;
    }

    public Long getCostElementId() {
        return costElementId;
    }

    public void setCostElementId(Long costElementId) {
        this.costElementId = costElementId;
    }
}
