package kd.fi.cal.business.datacheck;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cal.business.datacheck.item.IDataCheck;
import kd.fi.cal.common.helper.WriteLogHelper;

/**
 * Runs data-check tasks. This is the smallest real form of the data-check engine: a committed task
 * runs at once, in the caller's transaction (no queue, no schedule, no messages to receivers). Each
 * check item runs through the class its "plugin" names, and the run is stored as a
 * cal_datacheck_result record: the task's origin, one row per check item with its exception count
 * (or the error that stopped it), and one detail row per exception.
 */
public class DataCheckTaskExecutor {
    private static final Log logger = LogFactory.getLog(DataCheckTaskExecutor.class);

    /**
     * The result is saved once, after every item has run. A failure in the final save propagates,
     * and nothing from the run is stored.
     */
    public void commit(DataCheckTask task, DataCheckParam param) {
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cal_datacheck_result");
        result.set("checktask", task.getCheckTaskId());
        result.set("planid", task.getPlanId());
        result.set("plantype", task.getPlanType());
        result.set("calorg", task.getCalorg());
        result.set("costaccount", task.getCostaccount());
        result.set("purpose", task.getPurpose());
        result.set("starttime", new Date());
        int total = 0;
        DynamicObjectCollection itemRows = result.getDynamicObjectCollection("entryentity");
        for (DynamicObject item : task.getCheckItems()) {
            DynamicObject itemRow = itemRows.addNew();
            itemRow.set("checkitem", item.getPkValue());
            DynamicObjectCollection details = itemRow.getDynamicObjectCollection("subentryentity");
            try {
                // The class is loaded through this class's loader. It must implement IDataCheck
                // and have a public no-argument constructor; otherwise the cast or newInstance
                // throws, and only this item's row gets the error.
                IDataCheck check = Class.forName(item.getString("plugin"), true, DataCheckTaskExecutor.class.getClassLoader())
                        .asSubclass(IDataCheck.class).newInstance();
                for (DataCheckResult found : check.check(item, param)) {
                    DynamicObject detail = details.addNew();
                    detail.set("bizobject", found.getBizObject());
                    detail.set("billid", found.getBillId());
                    detail.set("expmsg", found.getMessage());
                }
            } catch (Exception | LinkageError ex) {
                // String.valueOf turns a null message into the text "null".
                itemRow.set("errmsg", String.valueOf(ex.getMessage()));
                WriteLogHelper.writeErrorLog(logger, "DataCheckTaskExecutor-commit", ex);
            }
            itemRow.set("expcount", details.size());
            total += details.size();
        }
        result.set("expcount", total);
        result.set("endtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{result});
    }
}
