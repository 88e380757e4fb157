package kd.fi.cal.business.datacheck;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The scope of a data check, read from a plan by {@link DataCheckParamParser}: per field of the
 * business objects (cost account, org, material, warehouse) the ids that the check keeps (an empty
 * set keeps all), and the date range (a null end is open).
 */
public class DataCheckParam {
    /**
     * Insertion order is kept, so the scope fields come in the order the parser puts them.
     * getScope returns this map itself, so callers can add to it or change it.
     */
    private final Map<String, Set<Long>> scope = new LinkedHashMap<>();
    private Date startDate;
    private Date endDate;

    /** The kept ids by field of the business objects. */
    public Map<String, Set<Long>> getScope() {
        return scope;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
