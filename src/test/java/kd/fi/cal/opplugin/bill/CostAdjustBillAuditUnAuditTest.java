/*
 * Checks audit and unaudit of cost adjust bills. load builds one fixture whose parameter list and
 * range 301 account type each test chooses, and bill builds the one-entry bills placed in it. With
 * NEW_MODEL the tests expect amounts posted to cal_bal and cal_bal_sp, and with no parameters to
 * cal_balance. Unaudit should take the amounts back off. Further tests cover the buffer pool, the
 * standard-cost refusal and the unaudit refusals.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

/** Auditing and unauditing cost adjust bills, in both balance models and the pool. */
public class CostAdjustBillAuditUnAuditTest extends HostTestCase {
    private static final String BILL = "cal_costadjust_subentity";

    /**
     * Account 100 in period 2 (2024-02), divided by storage org and warehouse into ranges 300 (W1)
     * and 301 (W2), with balances of material 500 in W1 and 501 in W2. Bills 1 and 2 are submitted,
     * bills 3 (dated in the closed period) and 4 (with a voucher) are audited.
     */
    private static void load(String params, String range301Type) {
        // The params are spliced into the cal_dbparam list, so an empty string leaves no
        // parameters set. range301Type becomes the account type of range 301, which covers
        // warehouse 51 and material 501.
        data("{'user': 10, 'records': {'bos_user': [{'id': 10}], 'bos_org': [{'id': 1}, {'id': 2}],"
            + " 'bd_currency': [{'id': 1}], 'cal_dbparam': [" + params + "],"
            + " 'bd_period': [{'id': 1, 'periodyear': 2024, 'periodnumber': 1, 'begindate': '2024-01-01', 'enddate': '2024-01-31'},"
            + "   {'id': 2, 'periodyear': 2024, 'periodnumber': 2, 'begindate': '2024-02-01', 'enddate': '2024-02-29'}],"
            + " 'cal_bd_dividebasis': [{'id': 1, 'dividebasis': 'storageorgunit,warehouse'}],"
            + " 'cal_bd_costaccount': [{'id': 100, 'calorg': 1, 'dividebasis': 1}],"
            + " 'cal_sysctrlentity': [{'id': 1, 'entry': [{'costaccount': 100, 'currentperiod': 2, 'isenabled': true}]}],"
            + " 'bd_warehouse': [{'id': 50}, {'id': 51}],"
            + " 'cal_bd_calrange': [{'id': 300, 'costaccount': 100, 'accounttype': 'A', 'status': 'C', 'enable': '1',"
            + "   'entry': [{'storageorgunit': 2, 'warehouse': 50}]}, {'id': 301, 'costaccount': 100, 'accounttype': '"
            + range301Type + "', 'status': 'C', 'enable': '1', 'entry': [{'storageorgunit': 2, 'warehouse': 51}]}],"
            + " 'cal_bd_costelement': [{'id': 800}], 'cal_bd_costsubelement': [{'id': 900, 'costelement': 800, 'enable': '1'}],"
            + " 'bd_material': [{'id': 500, 'name': 'M1'}, {'id': 501, 'name': 'M2'}],"
            + " 'cal_bal': [{'id': 700, 'costaccount': 100, 'period': 2, 'storageorgunit': 2, 'material': 500, 'warehouse': 50, 'actualcost_bal': 1000},"
            + "   {'id': 701, 'costaccount': 100, 'period': 2, 'storageorgunit': 2, 'material': 501, 'warehouse': 51, 'actualcost_bal': 500}],"
            + " 'cal_balance': [{'id': 710, 'costaccount': 100, 'period': 202402, 'storageorgunit': 2, 'material': 500, 'warehouse': 50, 'periodendactualcost': 1000},"
            + "   {'id': 711, 'costaccount': 100, 'period': 202402, 'storageorgunit': 2, 'material': 501, 'warehouse': 51, 'periodendactualcost': 500}],"
            + " 'ai_daptracker': [{'id': 1, 'sourcebillid': 4}],"
            + " '" + BILL + "': [" + bill(1, "B", "2024-02-10", 500, 50, "100") + "," + bill(2, "B", "2024-02-20", 501, 51, "-20")
            + "," + bill(3, "C", "2024-01-20", 500, 50, "10") + "," + bill(4, "C", "2024-02-21", 500, 50, "10") + "]}}");
    }

    /**
     * A single status string fills both billstatus and entrystatus. The amount is passed as text,
     * so "-20" goes into the JSON unchanged.
     */
    private static String bill(int id, String status, String bookdate, int material, int warehouse, String amount) {
        return "{'id': " + id + ", 'billno': 'ADJ-" + id + "', 'billstatus': '" + status + "', 'costaccount': 100, 'calorg': 1,"
            + " 'currency': 1, 'bookdate': '" + bookdate + "', 'isupdatecost': true, 'difftype': 'B', 'createtype': 'A',"
            + " 'entryentity': [{'storageorgunit': 2, 'material': " + material + ", 'warehouse': " + warehouse
            + ", 'adjustamt': " + amount + ", 'entrystatus': '" + status + "'}]}";
    }

    private static final String NEW_MODEL = "{'id': 1, 'key': 'cal_bal_data_compression', 'value': 'true'}";

    /**
     * The stored BigDecimal is converted to a double so that assertEquals can compare it with a
     * delta of 0.
     */
    private static double amount(String entity, long pk, String field) {
        return stored(entity, pk).getBigDecimal(field).doubleValue();
    }

    /**
     * Bills 1 (+100, W1) and 2 (−20, W2) are audited. Bill 1's entry gets one detail row for
     * subelement 900, the only subelement, and its element 800, carrying the full 100. Balance 700
     * goes from 1000 to 1100 and balance 701 from 500 to 480, two cal_bal_sp rows appear, and
     * cal_balance stays at 1000.
     */
    @Test
    public void auditStoresStatusDetailRowsAndNewModelBalance() {
        load(NEW_MODEL, "A");
        OperationResult result = run(BILL, "audit", 1L, 2L);
        assertTrue(messages(result), result.isSuccess());
        DynamicObject bill = stored(BILL, 1L);
        assertEquals("C", bill.getString("billstatus"));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertEquals("C", entry.getString("entrystatus"));
        DynamicObjectCollection details = entry.getDynamicObjectCollection("subentryentity");
        assertEquals(1, details.size());
        assertEquals(900L, details.get(0).getLong("costsubelement.id"));
        assertEquals(800L, details.get(0).getLong("costelement.id"));
        assertEquals(100, details.get(0).getBigDecimal("sub_adjustamt").doubleValue(), 0);
        assertEquals(1100, amount("cal_bal", 700L, "actualcost_bal"), 0);
        assertEquals(480, amount("cal_bal", 701L, "actualcost_bal"), 0);
        assertEquals(2, QueryServiceHelper.query("cal_bal_sp", "entryid", null).size());
        assertEquals(1000, amount("cal_balance", 710L, "periodendactualcost"), 0);
    }

    @Test
    public void auditAddsNoAmountToDetailRowsAlreadyThere() {
        load(NEW_MODEL, "A");
        // Bill 7 already carries a −20 detail row matching its −20 entry. After audit both stay at
        // −20, so no second detail amount is added. Bill 1 in the same batch still gets its own
        // row of 100.
        data("{'records': {'" + BILL + "': [" + bill(7, "B", "2024-02-20", 501, 51, "-20").replace("'entrystatus'",
            "'subentryentity': [{'costelement': 800, 'costsubelement': 900, 'sub_adjustamt': -20}], 'entrystatus'") + "]}}");
        OperationResult result = run(BILL, "audit", 1L, 7L);
        assertTrue(messages(result), result.isSuccess());
        assertEquals(-20, amount(BILL, 7L, "entryentity.subentryentity.sub_adjustamt"), 0);
        assertEquals(-20, amount(BILL, 7L, "entryentity.adjustamt"), 0);
        assertEquals(100, amount(BILL, 1L, "entryentity.subentryentity.sub_adjustamt"), 0);
    }

    @Test
    public void oldModelDirectionCheckPassesOverExtraBalanceIdsWithoutBills() {
        load("", "A");
        // Balance 712 is material 501 in warehouse 50, a combination no bill touches, and it pairs
        // a negative quantity with a positive cost. The options name it as the id to check, and
        // audit is still expected to succeed.
        data("{'records': {'cal_balance': [{'id': 712, 'costaccount': 100, 'period': 202402, 'storageorgunit': 2, 'material': 501,"
            + " 'warehouse': 50, 'periodendqty': -3, 'periodendactualcost': 40}]}}");
        OperateOption option = OperateOption.create();
        option.setVariableValue("cal_balance_costadjust", "true");
        option.setVariableValue("checkBalQtyAmtDc", "true");
        option.setVariableValue("cal_balance_costadjust_ids", "[712]");
        OperationResult result = runOn(BILL, "audit", option, stored(BILL, 1L), stored(BILL, 2L));
        assertTrue(messages(result), result.isSuccess());
        assertEquals("C", stored(BILL, 2L).getString("billstatus"));
    }

    /**
     * After audit and unaudit, the entry status goes to A rather than back to B. Balances 700 and
     * 701 return to 1000 and 500.
     */
    @Test
    public void unauditTakesTheAmountsOffAgain() {
        load(NEW_MODEL, "A");
        run(BILL, "audit", 1L, 2L);
        OperationResult result = run(BILL, "unaudit", 1L, 2L);
        assertTrue(messages(result), result.isSuccess());
        assertEquals("A", stored(BILL, 2L).getString("entryentity.entrystatus"));
        assertEquals(1000, amount("cal_bal", 700L, "actualcost_bal"), 0);
        assertEquals(500, amount("cal_bal", 701L, "actualcost_bal"), 0);
    }

    /**
     * With no parameters, audit moves cal_balance rows 710 and 711 to 1100 and 480 and leaves
     * cal_bal at 1000. Unaudit brings row 710 back to 1000.
     */
    @Test
    public void oldModelKeepsTheBalanceInCalBalance() {
        load("", "A");
        run(BILL, "audit", 1L, 2L);
        assertEquals(1100, amount("cal_balance", 710L, "periodendactualcost"), 0);
        assertEquals(480, amount("cal_balance", 711L, "periodendactualcost"), 0);
        assertEquals(1000, amount("cal_bal", 700L, "actualcost_bal"), 0);
        run(BILL, "unaudit", 1L, 2L);
        assertEquals(1000, amount("cal_balance", 710L, "periodendactualcost"), 0);
    }

    /**
     * With entry_split_intime_cal also on, audit writes one pool row per bill, and balance 700
     * remains 1000 after the audit.
     */
    @Test
    public void entrySplitPutsTheBillsInTheBufferPool() {
        load(NEW_MODEL + ", {'id': 2, 'key': 'entry_split_intime_cal', 'value': 'true'}", "A");
        assertTrue(run(BILL, "audit", 1L, 2L).isSuccess());
        assertEquals(2, QueryServiceHelper.query("cal_intimebufferpool", "billid", null).size());
        assertEquals(1000, amount("cal_bal", 700L, "actualcost_bal"), 0);
    }

    /**
     * Range 301 has type "D", so bill 2's material M2 is refused. Bill 1 is also left at status B
     * and balance 700 at 1000, which shows the whole batch stops.
     */
    @Test
    public void auditRefusesAStandardCostMaterialInAnActualCostBill() {
        load(NEW_MODEL, "D");
        assertResult(run(BILL, "audit", 1L, 2L), "存在计价方法是标准成本法的物料“【M2】”，不允许生成调整实际成本的成本调整单。");
        assertEquals("B", stored(BILL, 1L).getString("billstatus"));
        assertEquals(1000, amount("cal_bal", 700L, "actualcost_bal"), 0);
    }

    /**
     * Bill 3 is dated in period 1, before current period 2, and bill 4 has a tracker row with
     * sourcebillid 4. Both are refused and their messages are joined by " | ". Bill 5 is marked as
     * having a voucher and names bill 6 as its source, so unauditing 6 is refused.
     */
    @Test
    public void unauditRefusesClosedPeriodsAndBillsWithVouchers() {
        load(NEW_MODEL, "A");
        assertResult(run(BILL, "unaudit", 3L, 4L),
            "成本调整单为往期数据不允许反审核。 | 成本调整单已生成凭证，不允许反审核，请先删除成本调整单的凭证。");
        assertEquals("C", stored(BILL, 4L).getString("billstatus"));
        data("{'records': {'" + BILL + "': [" + bill(5, "C", "2024-02-22", 500, 50, "10").replace("'difftype'", "'isvoucher': true, 'difftype'")
            .replace("'adjustamt'", "'srcbillid': 6, 'adjustamt'") + "," + bill(6, "C", "2024-02-22", 500, 50, "10") + "]}}");
        assertResult(run(BILL, "unaudit", 6L), "存在下游的差异单已生成凭证，不允许反审核，请先删除下游的差异单的凭证。");
    }
}
