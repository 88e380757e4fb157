/*
 * Loads a stored check task and turns it into a run: the ids of the check items named in the
 * task's rows are collected, and those items are loaded into a DataCheckTask. Only the task id and
 * the items are set; plan, type, org, account and purpose stay at 0 or null.
 */
package kd.fi.cal.business.datacheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Builds the runs of stored check tasks.
 */
public class DataCheckTaskFactory {
    /** A run of the check task with its check items, in the order of the task's rows. */
    public static DataCheckTask createDataCheckTask(long checkTaskId) {
        DynamicObject checkTask = BusinessDataServiceHelper.loadSingle(checkTaskId, "cal_datacheck_task");
        // A missing task stops with a business exception that names the id.
        if (checkTask == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("检查任务不存在：%s。", "DataCheckTaskFactory_0", "fi-cal-business"), checkTaskId));
        }
        List<Object> itemIds = new ArrayList<>();
        for (DynamicObject row : checkTask.getDynamicObjectCollection("entryentity")) {
            // A row with no check item reads 0 and is skipped.
            if (row.getLong("checkitem_id") != 0L) {
                itemIds.add(row.getLong("checkitem_id"));
            }
        }
        DynamicObject[] items = BusinessDataServiceHelper.load(itemIds.toArray(), EntityMetadataCache.getDataEntityType("cal_datacheck_item"));
        return new DataCheckTask(checkTaskId, Arrays.asList(items));
    }
}
