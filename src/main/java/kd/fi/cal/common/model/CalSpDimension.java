package kd.fi.cal.common.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The special calc dimensions of one cost account: the audited, enabled material dimensions
 * ({@code cal_bd_materialdimension}) of its calc ranges, set per material or per material group.
 * A value has the form "calDimensionId@field,field".
 */
public class CalSpDimension {
    /**
     * Keys are "calrangeId#materialId" here and "calrangeId#groupLongNumber" below.
     */
    private final Map<String, String> materialDims = new HashMap<>(16);
    private final Map<String, String> groupDims = new HashMap<>(16);

    public CalSpDimension(Long costAccountId) {
        QFilter filter = new QFilter("calrange.costaccount", "=", costAccountId);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        String select = "calrange,entry.material material,entry.materialgroup.longnumber grouplongnumber,"
                + "entry.caldimension caldimension,entry.caldimension.caldimension dims";
        for (DynamicObject row : QueryServiceHelper.query("cal_bd_materialdimension", select, filter.toArray())) {
            String dims = row.getString("dims");
            // A dimension with no fields has nothing to cost by, so its row is skipped.
            if (StringUtils.isEmpty(dims)) {
                continue;
            }
            // For example, dimension 501 with fields "f1,f2" gives "501@f1,f2".
            String value = row.getLong("caldimension") + "@" + dims;
            String groupLongNumber = row.getString("grouplongnumber");
            // A row with a material goes by the material, even if it also names a group. A row
            // naming neither is ignored, and a later row with the same key overwrites an earlier
            // one.
            if (row.getLong("material") != 0L) {
                materialDims.put(row.getLong("calrange") + "#" + row.getLong("material"), value);
            } else if (StringUtils.isNotEmpty(groupLongNumber)) {
                groupDims.put(row.getLong("calrange") + "#" + groupLongNumber, value);
            }
        }
    }

    /**
     * The special dimension of a material in a calc range: the material's own first, then that of
     * its group or of the nearest parent group (a long number names its parents before each "."),
     * or "" when there is none.
     */
    public String getSpCaldimension(String calrangeId, String materialId, String groupLongNumber) {
        String dims = materialDims.get(calrangeId + "#" + materialId);
        String group = groupLongNumber;
        // For example, group "01.02.03" is tried as "01.02.03", then "01.02", then "01", stopping
        // at the first hit.
        while (dims == null && StringUtils.isNotEmpty(group)) {
            dims = groupDims.get(calrangeId + "#" + group);
            int dot = group.lastIndexOf('.');
            group = dot > 0 ? group.substring(0, dot) : null;
        }
        return dims == null ? "" : dims;
    }
}
