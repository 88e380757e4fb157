package kd.fi.cal.business.datacheck;

/**
 * One exception that a check item found: the record of the business object and its description.
 */
public class DataCheckResult {
    /**
     * In CustomDataCheck, bizObject is the entity number the check ran on and billId is the id of
     * the matching row.
     */
    private final String bizObject;
    private final long billId;
    private final String message;

    public DataCheckResult(String bizObject, long billId, String message) {
        this.bizObject = bizObject;
        this.billId = billId;
        this.message = message;
    }

    public String getBizObject() {
        return bizObject;
    }

    public long getBillId() {
        return billId;
    }

    public String getMessage() {
        return message;
    }
}
