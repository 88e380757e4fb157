/*
 * Exercises calc range operations of cost account 41 against one cost record with entries 611, 612
 * and 613, checking which ranges pass and which range each entry ends up with. Each test builds
 * ranges with range, loads them with ranges, then runs audit, unaudit, enable, disable,
 * entry-appending save or import. It reads the entries back through costRecordRanges. Entry 613
 * starts on range 56 with org 2 and warehouse 12, so it shows whether an operation leaves entries
 * that no range matches alone.
 */
package kd.fi.cal.opplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

/** Audit/unaudit, enable, disable, append entries and import of calc ranges. */
public class CalRangeOpsTest extends HostTestCase {
    /**
     * BASE leaves the records object and the outer object open, and ranges closes both. Storage
     * orgs 2 and 3 are delegated to calc org 1. Warehouse 11 belongs to org 2 and warehouse 12 to
     * org 3, and location 21 belongs to warehouse 11.
     */
    private static final String BASE = "'user': 10, 'records': {'bos_user': [{'id': 10, 'number': 'u10'}],"
            + "'bos_org': [{'id': 1, 'number': 'CO1'}, {'id': 2, 'number': 'SO1'}, {'id': 3, 'number': 'SO2'}],"
            + "'bd_warehouse': [{'id': 11, 'number': 'WH1', 'org': 2, 'enable': '1'}, {'id': 12, 'number': 'WH2', 'org': 3, 'enable': '1'}],"
            + "'bd_location': [{'id': 21, 'number': 'L1', 'warehouse': 11}],"
            + "'bos_org_delegation': [{'fromorg': 2, 'toorg': 1}, {'fromorg': 3, 'toorg': 1}],"
            + "'cal_bd_dividebasis': [{'id': 31, 'number': 'DB1', 'dividebasis': 'storageorgunit,warehouse'},"
            + " {'id': 32, 'number': 'DB2', 'dividebasis': 'storageorgunit'}],"
            + "'cal_bd_costaccount': [{'id': 41, 'number': 'CA1', 'calorg': 1, 'dividebasis': 31, 'enable': '1'}],"
            + "'cal_costrecord_subentity': [{'id': 61, 'costaccount': 41, 'calorg': 1, 'entry': ["
            + " {'id': 611, 'storageorgunit': 2, 'warehouse': 11}, {'id': 612, 'storageorgunit': 3, 'warehouse': 12},"
            + " {'id': 613, 'storageorgunit': 2, 'warehouse': 12, 'calrange': 56}]}]";

    /**
     * The entries text is spliced in as it is, so an empty string gives a range without entries.
     */
    private static String range(long id, long basis, String status, String enable, String entries) {
        return "{'id': " + id + ", 'number': 'R" + id + "', 'costaccount': 41, 'dividebasis': " + basis + ", 'status': '"
                + status + "', 'enable': '" + enable + "', 'entry': [" + entries + "]}";
    }

    private static void ranges(String... ranges) {
        data("{" + BASE + ", 'cal_bd_calrange': [" + String.join(",", ranges) + "]}}");
    }

    /** The calc range ids of the cost record entries 611, 612 and 613. */
    private static List<Long> costRecordRanges() {
        List<Long> ranges = new ArrayList<>();
        for (DynamicObject entry : stored("cal_costrecord_subentity", 61L).getDynamicObjectCollection("entry")) {
            // An entry without a range reads 0.
            ranges.add(entry.getLong("calrange.id"));
        }
        return ranges;
    }

    @Test
    public void auditWritesRangesOntoCostRecordsAndRefusesOtherBasis() {
        // Ranges 51 and 52 match entries 611 and 612 by org and warehouse. Range 53 uses divide
        // basis 32, not the account's 31, and is refused.
        ranges(range(51, 31, "B", "0", "{'storageorgunit': 2, 'warehouse': 11}"),
                range(52, 31, "B", "0", "{'storageorgunit': 3, 'warehouse': 12}"), range(53, 32, "B", "0", "{'storageorgunit': 2}"));
        assertResult(run("cal_bd_calrange", "audit", 51L, 52L, 53L), "核算范围的划分依据与成本账簿的划分依据不一致。", 51L, 52L);
        assertEquals(Arrays.asList(51L, 52L, 56L), costRecordRanges());
        assertEquals("C", stored("cal_bd_calrange", 51L).getString("status"));
        assertEquals(10L, stored("cal_bd_calrange", 52L).getLong("auditor.id"));
        assertTrue(QueryServiceHelper.exists("cal_sortresult", new QFilter("calrange", "=", 52L).toArray()));
    }

    @Test
    public void unauditRefusesRangeInUseAndUnauditsUnusedOne() {
        ranges(range(54, 31, "C", "1", ""), range(55, 31, "C", "1", ""), range(56, 31, "C", "1", ""));
        // Added to the store after the ranges: audited bill 71 uses range 54, and unaudited bill
        // 72 uses range 55.
        data("{'records': {'cal_costadjust_subentity': [{'id': 71, 'billstatus': 'C', 'entryentity': [{'calrange': 54}]},"
                + " {'id': 72, 'billstatus': 'A', 'entryentity': [{'calrange': 55}]}]}}");
        // Range 54 is refused because of audited bill 71, and 56 because of entry 613. Range 55's
        // only bill is unaudited, so 55 passes.
        assertResult(run("cal_bd_calrange", "unaudit", 54L, 55L, 56L),
                "此核算范围已发生业务数据，不允许反审核。 | 此核算范围已发生业务数据，不允许反审核。", 55L);
        assertEquals("A", stored("cal_bd_calrange", 55L).getString("status"));
        assertEquals("C", stored("cal_bd_calrange", 54L).getString("status"));
        // Any org's value of ischeckexistdata turns the check off: the range is cleared from the cost records.
        data("{'records': {'cal_dbparam': [{'key': 'ischeckexistdata', 'value': '1', 'org': 1}]}}");
        assertEquals(Arrays.asList(56L), pks(run("cal_bd_calrange", "unaudit", 56L)));
        assertEquals(Arrays.asList(0L, 0L, 0L), costRecordRanges());
    }

    @Test
    public void enableWritesRangesAndRefusesDuplicateThenDisableClearsOne() {
        ranges(range(51, 31, "C", "0", "{'storageorgunit': 2, 'warehouse': 11}"),
                range(52, 31, "C", "0", "{'storageorgunit': 3, 'warehouse': 12}"),
                range(57, 31, "C", "0", "{'storageorgunit': 2, 'warehouse': 11}"));
        // Range 57 has the same org and warehouse as 51, so it is refused and stays disabled.
        assertResult(run("cal_bd_calrange", "enable", 51L, 52L, 57L), "核算范围R57的维度组合与核算范围R51重复。", 51L, 52L);
        assertEquals("0", stored("cal_bd_calrange", 57L).getString("enable"));
        assertEquals(Arrays.asList(51L, 52L, 56L), costRecordRanges());
        assertEquals(Arrays.asList(51L), pks(run("cal_bd_calrange", "disable", 51L)));
        assertEquals("0", stored("cal_bd_calrange", 51L).getString("enable"));
        // Disabling 51 clears it from entry 611 only.
        assertEquals(Arrays.asList(0L, 52L, 56L), costRecordRanges());
    }

    @Test
    public void appendingEntriesSavesThemAndWritesOnlyTheNewOnes() {
        // Range 51 is enabled with entry (2, 11), while entry 611 has no range yet.
        ranges(range(51, 31, "C", "1", "{'id': 511, 'storageorgunit': 2, 'warehouse': 11}"), range(58, 31, "A", "0", ""));
        DynamicObject r51 = stored("cal_bd_calrange", 51L);
        DynamicObject added = r51.getDynamicObjectCollection("entry").addNew();
        added.set("storageorgunit", 3L);
        added.set("warehouse", 12L);
        OperationResult result = runOn("cal_bd_calrange", "saveaddentry", OperateOption.create(), r51);
        assertTrue(messages(result), result.isSuccess());
        assertEquals(2, stored("cal_bd_calrange", 51L).getDynamicObjectCollection("entry").size());
        // Only the new entry (3, 12) is written, onto 612. Entry 611 stays 0 even though it
        // matches 51's older entry.
        assertEquals(Arrays.asList(0L, 51L, 56L), costRecordRanges());
    }

    @Test
    public void importSavesGoodRangesAndLogsEveryFailingRow() {
        ranges();
        // Row numbers are 1-based. Row 2 pairs SO1 with WH2 of org 3. Row 4 puts location L1 of
        // WH1 under WH2. Row 5 has no cost account and is refused for its storage org. Rows 3 and
        // 6 pass without entries or a warehouse.
        ImportLogger logger = importRows("cal_bd_calrange", "["
                + "{'number': 'R9', 'costaccount': {'number': 'CA1'}, 'entry': [{'storageorgunit': {'number': 'SO1'}, 'warehouse': {'number': 'WH1'}}]},"
                + "{'number': 'R10', 'costaccount': {'number': 'CA1'}, 'entry': [{'storageorgunit': {'number': 'SO1'}, 'warehouse': {'number': 'WH2'}}]},"
                + "{'number': 'R11', 'costaccount': {'number': 'CA1'}},"
                + "{'number': 'R12', 'costaccount': {'number': 'CA1'}, 'entry': [{'storageorgunit': {'number': 'SO2'}, 'warehouse': {'number': 'WH2'}, 'location': {'number': 'L1'}}]},"
                + "{'number': 'R13', 'entry': [{'storageorgunit': {'number': 'SO1'}}]},"
                + "{'number': 'R14', 'costaccount': {'number': 'CA1'}, 'entry': [{'storageorgunit': {'number': 'SO2'}}]}]");
        // Neither a failing bill nor one without entries or cost account stops the checks of the bills after it.
        assertEquals("[2, 4, 5]", logger.getFailed().toString());
        assertEquals("[仓库必须是选中库存组织下的仓库。]", logger.getMessages().get(2).toString());
        assertEquals("[仓位必须是选中仓库下的仓位。]", logger.getMessages().get(4).toString());
        assertEquals("[库存组织必须是核算组织被委托的库存组织。]", logger.getMessages().get(5).toString());
        List<String> numbers = new ArrayList<>();
        for (DynamicObject saved : QueryServiceHelper.query("cal_bd_calrange", "number,headcalorg,dividebasis", null)) {
            numbers.add(saved.getString("number"));
            // Each saved range takes head calc org 1 and divide basis 31 from cost account CA1.
            assertEquals(1L, saved.getLong("headcalorg"));
            assertEquals(31L, saved.getLong("dividebasis"));
        }
        assertEquals(Arrays.asList("R9", "R11", "R14"), numbers);
    }
}
