/*
 * Covers saving data-check items, deleting inspection plans and running them against one shared
 * data set that each test loads fresh with data(DATA). DATA seeds cost records of two books, ten
 * items that differ in check mode, filter, message fields and plugin class, one task that runs
 * items 51 and 52, and three plans. Running a plan stores a cal_datacheck_result row, which
 * result() looks up by plan id.
 */
package kd.fi.cal.opplugin.datacheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

public class DataCheckTest extends HostTestCase {
    /**
     * Class name that saving item 51 is expected to write into its plugin field; items 52 and 57
     * name it directly.
     */
    private static final String CUSTOM = "kd.fi.cal.business.datacheck.item.CustomDataCheck";

    /** Cost records of two cost accounts; two mode-A items (negative quantity, zero cost); plans over them. */
    private static final String DATA = "{'records': {"
            + "'bos_entityobject': [{'id': 1, 'number': 'cal_costrecord_subentity', 'name': 'cost record'}],"
            + "'bos_org': [{'id': 11, 'number': 'O1', 'name': '华东工厂'}, {'id': 12, 'number': 'O2', 'name': '华南工厂'}],"
            + "'cal_bd_costaccount': [{'id': 21, 'number': 'CA1', 'name': '主账簿'}, {'id': 22, 'number': 'CA2', 'name': '副账簿'}],"
            + "'bd_material': [{'id': 31, 'number': 'M1', 'name': '钢材'}, {'id': 32, 'number': 'M2', 'name': '铜材'}],"
            + "'cal_costrecord_subentity': ["
            + " {'id': 101, 'billno': 'CR-001', 'bookdate': '2024-01-10', 'costaccount': 21, 'calorg': 11,"
            + "  'entry': [{'material': 31, 'baseqty': -5, 'actualcost': 100}, {'material': 32, 'baseqty': 3, 'actualcost': 0}]},"
            + " {'id': 102, 'billno': 'CR-002', 'bookdate': '2024-01-20', 'costaccount': 22, 'calorg': 12,"
            + "  'entry': [{'material': 31, 'baseqty': 2, 'actualcost': 0}]},"
            + " {'id': 103, 'billno': 'CR-003', 'bookdate': '2024-03-01', 'costaccount': 21, 'calorg': 11,"
            + "  'entry': [{'material': 32, 'baseqty': -1, 'actualcost': 5}]}],"
            + "'cal_datacheck_item': ["
            + " {'id': 51, 'number': 'I1', 'checkmode': 'A', 'bizobject': 1, 'expmsgfields': 'billno,material,baseqty',"
            + "  'customfilter_tag': '{\\'filterCondition\\': {\\'filterRows\\': [{\\'fieldName\\': \\'baseqty\\', \\'compareType\\': \\'<\\', \\'value\\': 0}]}}'},"
            + " {'id': 52, 'number': 'I2', 'checkmode': 'A', 'bizobject': 1, 'expmsgfields': 'billno,material', 'plugin': '" + CUSTOM + "',"
            + "  'customfilter_tag': '{\\'expression\\': \\'actualcost = 0\\'}'},"
            + " {'id': 53, 'number': 'I3', 'checkmode': 'A', 'bizobject': 1, 'expmsgfields': 'billno'},"
            + " {'id': 54, 'number': 'I4', 'checkmode': 'B', 'plugin': 'kd.fi.cal.NoSuchCheck'},"
            + " {'id': 55, 'number': 'I5', 'checkmode': 'A', 'bizobject': 1, 'expmsgfields': 'billno',"
            + "  'customfilter_tag': '{\\'filterCondition\\': {\\'filterRows\\': [{\\'fieldName\\': \\'nosuchfield\\', \\'value\\': 1}]}}'},"
            + " {'id': 56, 'number': 'I6', 'checkmode': 'B', 'plugin': 'java.lang.String'},"
            + " {'id': 57, 'number': 'I7', 'checkmode': 'B', 'plugin': '" + CUSTOM + "'},"
            + " {'id': 58, 'number': 'I8', 'checkmode': 'A', 'bizobject': 1, 'expmsgfields': 'billno',"
            + "  'customfilter_tag': '{\\'expression\\': \\'nosuchfield > 0\\'}'},"
            + " {'id': 59, 'number': 'I9', 'checkmode': 'A', 'bizobject': 1, 'expmsgfields': 'billno',"
            + "  'customfilter_tag': '{\\'expression\\': \\'billno = = (\\'}'},"
            + " {'id': 60, 'number': 'I10', 'checkmode': 'A', 'bizobject': 1, 'expmsgfields': 'nosuchfield',"
            + "  'customfilter_tag': '{\\'expression\\': \\'actualcost = 0\\'}'}],"
            + "'cal_datacheck_task': [{'id': 61, 'number': 'T1', 'purpose': '月末检查', 'entryentity': [{'checkitem': 51}, {'checkitem': 52}]}],"
            + "'cal_datacheck_plan': ["
            + " {'id': 71, 'number': 'P1', 'enable': '0', 'checktask': 61, 'costaccount': [21], 'calorg': [11],"
            + "  'startDate': '2024-01-01', 'endDate': '2024-01-31'},"
            + " {'id': 72, 'number': 'P2', 'enable': '0', 'checktask': 61, 'costaccount': [22], 'calorg': [11, 12]},"
            + " {'id': 73, 'number': 'P3', 'enable': '1'}]}}";

    @Test
    public void saveItemSetsCustomPluginAndRefusesItemsWithoutFilterOrClass() {
        data(DATA);
        // Item 51 passes and receives the plugin; item 53 has no filter and item 54 names a mode-B
        // class that does not exist, which gives the two messages in that order.
        assertResult(run("cal_datacheck_item", "save", 51L, 53L, 54L), "请输入过滤条件。 | 您配置的插件不存在,请检查后重新输入。", 51L);
        assertEquals(CUSTOM, stored("cal_datacheck_item", 51L).getString("plugin"));
    }

    @Test
    public void deletePlansRemovesDisabledAndRefusesBatchWithEnabledPlan() {
        data(DATA);
        // Plan 73 is enabled, so the whole batch is refused with one message and no passed ids,
        // and the disabled plan 72 is kept as well.
        assertResult(run("cal_datacheck_plan", "delete", 72L, 73L), "巡检计划删除失败：只能删除禁用的数据。");
        assertNotNull(stored("cal_datacheck_plan", 72L));
        assertNotNull(stored("cal_datacheck_plan", 73L));
        // With both plans disabled, the delete succeeds for each of them.
        assertTrue(run("cal_datacheck_plan", "delete", 71L, 72L).isSuccess());
        assertNull(stored("cal_datacheck_plan", 71L));
        assertNull(stored("cal_datacheck_plan", 72L));
    }

    @Test
    public void runPlansStoresOneTaskPerPlanWithResultsInScope() {
        data(DATA);
        // Item 51 is saved first, so its plugin field is filled before the plans run.
        assertTrue(run("cal_datacheck_item", "save", 51L).isSuccess());
        OperationResult result = run("cal_datacheck_plan", "run", 71L, 72L);
        // Both plans must pass; the joined messages serve as the assertion text.
        assertEquals(messages(result), Arrays.asList(71L, 72L), pks(result));
        DynamicObject first = result(71L);
        assertEquals("cal_datacheck_plan", first.getString("plantype"));
        assertEquals("华东工厂", first.getString("calorg"));
        assertEquals("主账簿", first.getString("costaccount"));
        assertEquals("月末检查", first.getString("purpose"));
        assertEquals(61L, first.getLong("checktask_id"));
        // Plan 71 finds two exceptions. Item 51 flags CR-001's material M1 with quantity -5, and
        // item 52 flags CR-001's material M2, whose actual cost is 0. CR-003's quantity of -1
        // falls outside the date range.
        assertEquals(2, first.getInt("expcount"));
        DynamicObjectCollection items = first.getDynamicObjectCollection("entryentity");
        assertEquals(51L, items.get(0).getLong("checkitem_id"));
        // Each field of expmsgfields appears in order as label: value, separated by '; ', and the
        // material is shown by its name.
        assertEquals("单据编号: CR-001; 物料: 钢材; 数量: -5", items.get(0).getString("subentryentity.expmsg"));
        assertEquals(101L, items.get(1).getLong("subentryentity.billid"));
        assertEquals("单据编号: CR-001; 物料: 铜材", items.get(1).getString("subentryentity.expmsg"));
        DynamicObject second = result(72L);
        // The plan's orgs are joined by commas in the order the plan lists them.
        assertEquals("华东工厂,华南工厂", second.getString("calorg"));
        DynamicObjectCollection secondItems = second.getDynamicObjectCollection("entryentity");
        // CR-002's quantity of 2 is not negative, so item 51 finds nothing, while its cost of 0
        // gives item 52 one exception.
        assertEquals(0, secondItems.get(0).getInt("expcount"));
        assertEquals("单据编号: CR-002; 物料: 钢材", secondItems.get(1).getString("subentryentity.expmsg"));
    }

    @Test
    public void saveItemRefusesUnknownFilterFieldAndClassOfOtherType() {
        data(DATA);
        // Only 57 passes. Item 55 filters on an unknown field, 56 names java.lang.String, which is
        // not a check class, 58 uses an unknown field in an expression, 59 has a malformed
        // expression, and 60 lists an unknown message field.
        OperationResult result = run("cal_datacheck_item", "save", 55L, 56L, 57L, 58L, 59L, 60L);
        assertEquals(Arrays.asList(57L), pks(result));
        String messages = messages(result);
        String bad = "过滤条件配置有误，请检查后重新输入。";
        // The first message (item 55) and the last three (58 to 60) are the generic filter
        // message; the message for 56 sits between them and names the class.
        assertTrue(messages, messages.startsWith(bad + " | ") && messages.endsWith(" | " + bad + " | " + bad + " | " + bad));
        assertTrue(messages, messages.contains("java.lang.String"));
    }

    @Test
    public void runRefusesPlanWithoutCheckTask() {
        data(DATA);
        // Plan 72 has a task but plan 73 has none; the refusal covers the whole batch, so no
        // result row is stored for either plan.
        assertResult(run("cal_datacheck_plan", "run", 72L, 73L), "巡检计划运行失败，请先选择检查任务。");
        assertEquals(0, BusinessDataServiceHelper.load("cal_datacheck_result", "id", null).length);
    }

    private static DynamicObject result(long planId) {
        // Exactly one result row is expected for each plan that was run.
        DynamicObject[] found = BusinessDataServiceHelper.load("cal_datacheck_result", "id", new QFilter("planid", "=", planId).toArray());
        assertEquals(1, found.length);
        return found[0];
    }
}
