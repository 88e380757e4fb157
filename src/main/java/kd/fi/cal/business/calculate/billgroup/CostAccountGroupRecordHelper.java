package kd.fi.cal.business.calculate.billgroup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The group records of the cost accounts ({@code cal_costaccountgrouprecord}): which enabled cost
 * accounts take part in the bill grouping, by their book type ({@code cal_bd_costaccounttype}
 * with {@code isingroup}), and under which group cost type.
 */
public class CostAccountGroupRecordHelper {

    private static final String ENTITY = "cal_costaccountgrouprecord";

    /** Removes every group record and builds them again from the stored cost accounts. */
    public void rebuildAllGroupRecord() {
        // A null filter removes every stored record, for all accounts, before the rebuild.
        DeleteServiceHelper.delete(ENTITY, null);
        // Only enabled accounts whose book type takes part in grouping get a record.
        QFilter filter = new QFilter("enable", "=", "1").and("booktype.isingroup", "=", true);
        Date now = TimeServiceHelper.now();
        List<DynamicObject> records = new ArrayList<>();
        // The alias lets groupcosttype be read by its short name below.
        for (DynamicObject account : QueryServiceHelper.query("cal_bd_costaccount",
                "id,calorg,booktype,booktype.groupcosttype groupcosttype", filter.toArray())) {
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            record.set("costaccount", account.getLong("id"));
            record.set("calorg", account.getLong("calorg"));
            record.set("booktype", account.getLong("booktype"));
            record.set("groupcosttype", account.getString("groupcosttype"));
            record.set("createtime", now);
            // One record per matching account. None match saves an empty array.
            records.add(record);
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
    }
}
