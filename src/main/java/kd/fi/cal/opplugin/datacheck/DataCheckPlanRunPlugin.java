/*
 * Runs data check plans by turning each plan into a data check task and committing it to one
 * shared executor. For each plan, the run parameters are parsed from the plan record, and the
 * factory creates the task from the check task the plan references. Before commit, the task is
 * tagged with the plan id, a fixed plan type, the names of the plan's cost accounting
 * organizations and cost accounts, and the check task's purpose.
 */
package kd.fi.cal.opplugin.datacheck;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.cal.business.datacheck.DataCheckParam;
import kd.fi.cal.business.datacheck.DataCheckParamParser;
import kd.fi.cal.business.datacheck.DataCheckTask;
import kd.fi.cal.business.datacheck.DataCheckTaskExecutor;
import kd.fi.cal.business.datacheck.DataCheckTaskFactory;
import kd.fi.cal.common.util.CommonUtils;

/**
 * 巡检计划-运行
 */
public class DataCheckPlanRunPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The plan fields listed here are loaded for the parameter parser and the task setup
        // below, including the multi-select calorg and costaccount collections.
        super.onPreparePropertys(e);
        List<String> keyList = e.getFieldKeys();
        keyList.add("costaccount");
        keyList.add("calorg");
        keyList.add("storageorgunit");
        keyList.add("material");
        keyList.add("warehouse");
        keyList.add("location");
        keyList.add("invtype");
        keyList.add("invstatus");
        keyList.add("project");
        keyList.add("mversion");
        keyList.add("checktask");
        keyList.add("startDate");
        keyList.add("endDate");
        keyList.add("msgreceiver");
        keyList.add("msgstatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DataCheckTaskExecutor executor = new DataCheckTaskExecutor();
        for (DynamicObject plan : e.getDataEntities()) {
            DataCheckParam param = DataCheckParamParser.parse(plan);
            DynamicObject checkTask = plan.getDynamicObject("checktask");
            // A plan without a check task aborts the run with an exception, after any earlier
            // plans in the loop have already been passed to the executor.
            if(checkTask == null)
                throw new KDBizException(ResManager.loadKDString("巡检计划运行失败，请先选择检查任务。", "DataCheckPlanRunPlugin_0", "fi-cal-opplugin", new Object[0]));
            DataCheckTask task = DataCheckTaskFactory.createDataCheckTask(checkTask.getLong("id"));
            task.setPlanId(plan.getLong("id"));
            task.setPlanType("cal_datacheck_plan");
            task.setCalorg(getNamesString(plan.getDynamicObjectCollection("calorg")));
            task.setCostaccount(getNamesString(plan.getDynamicObjectCollection("costaccount")));
            task.setPurpose(plan.getDynamicObject("checktask").getString("purpose"));
            executor.commit(task, param);
        }
    }

    private String getNamesString(DynamicObjectCollection rows) {
        // Joins the names of each row's fbasedataid basedata with commas; a null or empty
        // collection adds no names. A result over 255 characters is cut to 252 and "..." is
        // appended, so a 300-character list ends up exactly 255 long.
        StringBuilder names = new StringBuilder();
        if(rows != null && !rows.isEmpty()) {
            for(DynamicObject row : rows) {
                names.append(row.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue());
                names.append(',');
            }
        }
        String nameString = CommonUtils.trimComma(names.toString());
        if(nameString.length() > 255) {
            nameString = nameString.substring(0,252);
            nameString += "...";
        }
        return nameString;
    }
}
