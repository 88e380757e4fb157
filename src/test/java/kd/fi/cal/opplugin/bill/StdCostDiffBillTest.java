package kd.fi.cal.opplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

/** Standard cost difference bills and merged diff bills. */
public class StdCostDiffBillTest extends HostTestCase {
    private static final String BILL = "cal_stdcostdiffbill";
    private static final String GROUP = "cal_costdiffgroupbill";

    /** Org 1 merges diff bills, requires the warehouse as its diff dimension and clears estimates at the beginning of the period. */
    private static final String SETUP = CostAdjustBillSubmitImportTest.BASE
            + ", 'bos_billtype': [{'id': 20, 'number': 'BT1'}], 'cal_commonsetting': [{'id': 1, 'caloutbilltypes': [20], 'isgroupdiff': true}],"
            + " 'cal_bd_costelement': [{'id': 40, 'number': 'CE1'}], 'cal_bd_costsubelement': [{'id': 41, 'number': 'CSE1'}],"
            + " 'bos_sysparameter': [{'id': 1, 'app': 'cal', 'org': 1, 'key': 'diffdimension', 'value': 'warehouse'},"
            + "   {'id': 2, 'app': '/KIUHEXROK3D', 'org': 1, 'key': 'dischargetype', 'value': 'A'}]";

    /**
     * The header goes after the fixed fields, so a repeated key such as calorg or createtype
     * replaces them. The entry id is the bill id followed by 1 (11, 21), matching billentryid in
     * cal_bal_sp. A ddiffG of "0" makes every diff of the bill zero.
     */
    private static String bill(int id, String status, String header, String ddiffG, String entry) {
        return "{'id': " + id + ", 'billno': 'SD-" + id + "', 'billstatus': '" + status + "', 'costaccount': 100, 'calorg': 1,"
                + " 'bookdate': '2024-02-10', 'isupdatecost': true, 'createtype': 'A'" + header + ", 'entryentity': [{'id': " + id
                + "1, 'storageorgunit': 2, 'material': 500, 'warehouse': 50, 'entrystatus': '" + status + "'" + entry
                + ", 'subentryentity': [{'costelement': 40, 'costsubelement': 41, 'ddiff_g': " + ddiffG + "}]}]}";
    }

    /**
     * Sub rows give sub_adjustamt 1.5 + 2 = 3.5 and 3. The entry totals are diff_g 1.5 + 3 = 4.5
     * and adjustamt 3.5 + 3 = 6.5.
     */
    private static final String IMPORT_ENTRY = "{'storageorgunit': {'number': 'S1'}, 'material': {'number': 'M1'},"
            + " 'warehouse': {'number': 'W1'}, 'invtype': {'number': 'INV1'}, 'baseunit': {'number': 'PCS'}, 'subentryentity': ["
            + "{'costelement': {'number': 'CE1'}, 'costsubelement': {'number': 'CSE1'}, 'ddiff_g': 1.5, 'ddiff_h': 2},"
            + " {'costelement': {'number': 'CE1'}, 'costsubelement': {'number': 'CSE1'}, 'ddiff_g': 3}]}";

    /**
     * bills() closes both braces left open by SETUP after appending the records.
     */
    private static void bills(String... records) {
        data("{" + SETUP + ", " + String.join(", ", records) + "}}");
    }

    @Test
    public void importFillsPeriodCurrencyAndTotalsAndRefusesAnExistingBillno() {
        // SD-1 is stored first, so the import row with that billno collides.
        bills("'" + BILL + "': [" + bill(1, "C", "", "1", "") + "]");
        // material M3 has no inventory info
        data("{'records': {'bd_material': [{'id': 502, 'number': 'M3', 'name': 'Mat3'}]}}");
        StringBuilder rows = new StringBuilder();
        // IMP-1 has no cost account. IMP-3 uses M3, which has no inventory info. SD-1 gets a
        // second entry without a warehouse, which org 1 requires as its diff dimension.
        for (String billno : new String[] {"IMP-1", "IMP-2", "SD-1", "IMP-3"}) {
            rows.append(rows.length() == 0 ? "[" : ",").append("{'billno': '").append(billno).append("', 'calorg': {'number': 'C1'},")
                    .append("IMP-1".equals(billno) ? "" : " 'costaccount': {'number': 'CA1'},")
                    .append(" 'bookdate': '2024-02-15', 'isupdatecost': true, 'billcretype': 'import', 'biztype': 'B',"
                    + " 'billtype': {'number': 'BT1'}, 'entryentity': [").append("IMP-3".equals(billno) ? IMPORT_ENTRY.replace("M1", "M3") : IMPORT_ENTRY)
                    .append("SD-1".equals(billno) ? ", " + IMPORT_ENTRY.replace(" 'warehouse': {'number': 'W1'},", "") : "").append("]}");
        }
        ImportLogger logger = importRows(BILL, rows.append(']').toString());
        // SD-1 reports both errors, so one failed check does not hide the next. IMP-1 and IMP-2
        // give no message.
        assertEquals("{3=[单据编号已存在。, 分录第2行，请按要求填写仓库。], 4=[分录行号1，物料“Mat3”未设置物料库存策略，或者已设置但未启用或未审核。,"
                + " 基本单位为空或与物料维护的基本单位不一致。]}", logger.getMessages().toString());
        // the bill without a cost account (IMP-1) is saved unfilled and does not stop IMP-2's fill
        assertEquals(0L, imported("IMP-1").getLong("period.id"));
        DynamicObject bill = imported("IMP-2");
        // Period and currency are not in the import row; they are filled on import.
        assertEquals(2L, bill.getLong("period.id"));
        assertEquals(9L, bill.getLong("currency.id"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        DynamicObjectCollection subs = entry.getDynamicObjectCollection("subentryentity");
        assertEquals(0, new BigDecimal("3.5").compareTo(subs.get(0).getBigDecimal("sub_adjustamt")));
        assertEquals(0, new BigDecimal("3").compareTo(subs.get(1).getBigDecimal("sub_adjustamt")));
        assertEquals(0, new BigDecimal("4.5").compareTo(entry.getBigDecimal("diff_g")));
        assertEquals(0, new BigDecimal("6.5").compareTo(entry.getBigDecimal("adjustamt")));
    }

    /**
     * Finds the id by billno, then loads the full stored bill with its entries.
     */
    private static DynamicObject imported(String billno) {
        DynamicObject row = QueryServiceHelper.queryOne(BILL, "id", new QFilter("billno", "=", billno).toArray());
        return stored(BILL, row.getLong("id"));
    }

    @Test
    public void submitStoresStatusAndCalRangeAndRefusesZeroDiffs() {
        // Bill 1 is valid. Bill 2 has only zero diffs. Bill 3 has no warehouse.
        bills("'" + BILL + "': [" + bill(1, "A", "", "1", ", 'queuetype': '0'") + ", " + bill(2, "A", "", "0", "") + ", "
                + bill(3, "A", "", "1", "").replace("'warehouse': 50, ", "") + "]");
        // Only bill 1 is submitted. The warehouse message comes from bill 3, the zero message from
        // bill 2.
        assertResult(run(BILL, "submit", 1L, 2L, 3L), "分录第1行:请按要求填写仓库 | 单据的全部成本结转明细的金额不能同时为空或者0。", 1L);
        DynamicObject entry = stored(BILL, 1L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals("B", entry.getString("entrystatus"));
        assertEquals("0", entry.getString("queuetype"));
        assertEquals(300L, entry.getLong("calrange.id"));
        assertEquals("A", stored(BILL, 2L).getString("billstatus"));
    }

    @Test
    public void submitChecksTheBillsAfterARowWithoutMaterialOrABillWithoutCostAccount() {
        // Bill 1's row has no material and bill 3 has no cost account. Bill 2 must still be
        // checked after either of them.
        bills("'" + BILL + "': [" + bill(1, "A", ", 'createtype': 'D'", "1", ", 'material': null") + ", " + bill(2, "A", "", "0", "") + ", "
                + bill(3, "A", ", 'costaccount': null", "1", "") + "]");
        String message = "单据的全部成本结转明细的金额不能同时为空或者0。";
        assertResult(run(BILL, "submit", 1L, 2L), message, 1L);
        // startsWith, since bill 3 may add its own messages after bill 2's.
        assertTrue(messages(run(BILL, "submit", 3L, 2L)).startsWith(message));
    }

    @Test
    public void unauditDeletesTheMergedBillAndReversesTheBalance() {
        // The same keycol on the balance row and on both cost rows ties them to one balance.
        String key = "100|2||500|||50||";
        bills("'" + BILL + "': [" + bill(1, "C", "", "1", ", 'groupdiffbillid': 900") + ", " + bill(2, "C", "", "1", ", 'groupdiffbillid': 900") + "],"
                + " '" + GROUP + "': [{'id': 900, 'costaccount': 100}],"
                + " 'cal_bal': [{'id': 950, 'costaccount': 100, 'period': 2, 'storageorgunit': 2, 'material': 500, 'warehouse': 50,"
                + "   'keycol': '" + key + "', 'actualcost_in': 30, 'actualcost_bal': 30}],"
                + " 'cal_bal_sp': [{'keycol': '" + key + "', 'period': 2, 'billentity': '" + BILL + "', 'billid': 1, 'billentryid': 11, 'entryid': 11,"
                + "   'actualcost': 10}, {'keycol': '" + key + "', 'period': 2, 'billentity': '" + BILL + "', 'billid': 2, 'billentryid': 21,"
                + "   'entryid': 21, 'actualcost': 5}]");
        // Both parts of merged bill 900 are unaudited together, as required. The balance falls to
        // 30 - 10 - 5 = 15.
        OperationResult result = run(BILL, "unaudit", 1L, 2L);
        assertTrue(messages(result), result.isSuccess());
        assertEquals("A", stored(BILL, 2L).getString("entryentity.entrystatus"));
        assertNull(stored(GROUP, 900L));
        assertEquals(0, new BigDecimal("15").compareTo(stored("cal_bal", 950L).getBigDecimal("actualcost_bal")));
    }

    @Test
    public void voucherChecksRefuseWriteOffAndSyncBillsAndGoOnAfterABillWithoutOrg() {
        // Bill 1 has no org. Bill 2 is write-off type F from a payable bill. Bill 3 is sync type
        // H. Group 901 has type G.
        bills("'" + BILL + "': [" + bill(1, "C", ", 'calorg': null", "1", "") + ", " + bill(2, "C", ", 'createtype': 'F'", "1", ", 'srcbillnum': 'AP-1'")
                + ", " + bill(3, "C", ", 'createtype': 'H'", "1", "") + "],"
                + " '" + GROUP + "': [{'id': 900, 'costaccount': 100}, {'id': 901, 'costaccount': 100, 'calorg': 1, 'createtype': 'G'}]");
        // With dischargetype 'A' set for org 1, write-off bills may not delete vouchers. Bill 1's
        // missing org does not stop bill 2's check.
        assertEquals("请输入核算组织、创建类型。 | 暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的成本调整单不允许手工删除凭证，"
                + "凭证统一由应付模块处理。", messages(run(BILL, "deletevoucher", 1L, 2L)));
        assertEquals("请输入核算组织和创建类型。 | 单据同步的差异单不允许生成凭证，统一用核算成本记录进行生成。",
                messages(run(BILL, "generatevoucher", 1L, 3L)));
        assertEquals("请输入核算组织、创建类型。 | 暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的成本调整单不允许手工删除凭证，"
                + "凭证统一由应付模块处理。", messages(run(GROUP, "deletevoucher", 900L, 901L)));
        assertResult(run(GROUP, "generatevoucher", 901L),
                "暂估冲回方式为“月初一次冲回”或“单到冲回”时，创建类型为“采购核销”、“委外核销”的差异单不允许手工生成凭证，凭证统一由应付模块处理。");
    }

    @Test
    public void unauditRefusesBillsWithVouchersAndPartsOfAMergedBill() {
        // Bills 1 and 2 share merged bill 900. Bill 3 is tracked in ai_daptracker. Bill 4 has a
        // voucher and comes from bill 5.
        bills("'" + BILL + "': [" + bill(1, "C", "", "1", ", 'groupdiffbillid': 900") + ", " + bill(2, "C", "", "1", ", 'groupdiffbillid': 900")
                + ", " + bill(3, "C", "", "1", "") + ", " + bill(4, "C", ", 'isvoucher': true", "1", ", 'srcbillid': 5")
                + ", " + bill(5, "C", "", "1", "") + "], 'ai_daptracker': [{'id': 1, 'sourcebillid': 3}]");
        // Unauditing bill 1 without SD-2 is refused. Bill 3 counts as having a voucher through its
        // tracker row.
        assertResult(run(BILL, "unaudit", 1L, 3L),
                "同一合并单下的差异单必须同时反审核，存在未勾选的单据：SD-2 | 成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证。");
        assertResult(run(BILL, "unaudit", 5L), "存在下游的差异单已生成凭证，不允许反审核，请先删除下游的差异单的凭证。");
    }
}
