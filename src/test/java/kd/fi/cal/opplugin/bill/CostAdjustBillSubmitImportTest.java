/*
 * Checks submit and import of cost adjust bills. bills closes the shared BASE fixture with a list
 * of bills built by bill and entry. The tests expect submit to set statuses, the period and each
 * entry's calc range. Import should save only the valid row and log the others. Submit should
 * refuse early dates, missing dimension fields, uninitialised accounts and zero amounts, while the
 * bills after a refused one are still checked.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

/** Submitting and importing cost adjust bills, with the must-input rule. */
public class CostAdjustBillSubmitImportTest extends HostTestCase {
    private static final String BILL = "cal_costadjust_subentity";

    /**
     * Account 100 (current period 202402, divided by storage org and warehouse) and account 101 (not
     * initialised) of org 1; storage org 2 with its warehouses, materials and calc ranges.
     */
    static final String BASE = "'user': 10, 'records': {'bos_user': [{'id': 10}],"
            + " 'bos_org': [{'id': 1, 'number': 'C1'}, {'id': 2, 'number': 'S1', 'name': 'S1'}, {'id': 3, 'number': 'S2'}],"
            + " 'bd_period': [{'id': 1, 'begindate': '2024-01-01', 'enddate': '2024-01-31'},"
            + "   {'id': 2, 'begindate': '2024-02-01', 'enddate': '2024-02-29'}],"
            + " 'cal_bd_dividebasis': [{'id': 1, 'dividebasis': 'storageorgunit,warehouse'}],"
            + " 'cal_bd_caldimension': [{'id': 7, 'caldimension': ',lot,'}],"
            + " 'bd_currency': [{'id': 9}], 'cal_bd_calpolicy': [{'id': 1, 'currency': 9}],"
            + " 'cal_bd_costaccount': [{'id': 100, 'number': 'CA1', 'dividebasis': 1, 'calpolicy': 1}, {'id': 101, 'dividebasis': 1}],"
            + " 'cal_sysctrlentity': [{'id': 1, 'entry': [{'costaccount': 100, 'currentperiod': 2, 'isenabled': true}]}],"
            + " 'bd_warehouse': [{'id': 50, 'number': 'W1', 'org': 2}, {'id': 51, 'number': 'W2', 'org': 2},"
            + "   {'id': 52, 'number': 'W3', 'name': 'W3', 'org': 3}],"
            + " 'cal_bd_calrange': [{'id': 300, 'costaccount': 100, 'status': 'C', 'enable': '1', 'caldimension': 7,"
            + "   'entry': [{'storageorgunit': 2, 'warehouse': 50}]},"
            + "   {'id': 301, 'costaccount': 100, 'status': 'C', 'enable': '1', 'entry': [{'storageorgunit': 2, 'warehouse': 51}]}],"
            + " 'bd_material': [{'id': 500, 'number': 'M1'}, {'id': 501, 'number': 'M2'}],"
            + " 'bd_measureunits': [{'id': 70, 'number': 'PCS'}],"
            + " 'bd_invtype': [{'id': 80, 'number': 'INV1', 'isforwardamount': true, 'enable': '1'}],"
            + " 'bd_materialinventoryinfo': [{'id': 600, 'masterid': 500, 'createorg': 2, 'baseunit': 70},"
            + "   {'id': 601, 'masterid': 501, 'createorg': 2, 'enablelot': true, 'baseunit': 70}]";

    /**
     * Every bill starts at status A, so submit is expected to move it to B.
     */
    private static String bill(int id, int account, String bookdate, String entries) {
        return "{'id': " + id + ", 'billno': 'ADJ-" + id + "', 'costaccount': " + account + ", 'bookdate': '" + bookdate
                + "', 'billstatus': 'A', 'isupdatecost': true, 'difftype': 'B', 'createtype': 'A', 'entryentity': [" + entries + "]}";
    }

    /**
     * The warehouse is text so that "null" can leave it empty. The amount is always 10, and tests
     * that need another amount swap it with replace.
     */
    private static String entry(int material, String warehouse) {
        return "{'storageorgunit': 2, 'material': " + material + ", 'warehouse': " + warehouse + ", 'adjustamt': 10}";
    }

    /**
     * Called with no bills, this loads BASE with an empty bill list.
     */
    private static void bills(String... bills) {
        data("{" + BASE + ", '" + BILL + "': [" + String.join(",", bills) + "]}}");
    }

    @Test
    public void submitStoresStatusPeriodAndCalRange() {
        // Bill 1's entries are in W1 and W2 of org 2, which match ranges 300 and 301. Its book
        // date 02-10 falls inside period 2's dates.
        bills(bill(1, 100, "2024-02-10", entry(500, "50") + "," + entry(500, "51")), bill(2, 100, "2024-02-20", entry(500, "51")));
        OperationResult result = run(BILL, "submit", 1L, 2L);
        assertTrue(messages(result), result.isSuccess());
        DynamicObject stored = stored(BILL, 1L);
        assertEquals("B", stored.getString("billstatus"));
        assertEquals(2L, stored.getLong("period.id"));
        assertEquals("B", stored.getString("entryentity.entrystatus"));
        assertEquals(300L, stored.getDynamicObjectCollection("entryentity").get(0).getLong("calrange.id"));
        assertEquals(301L, stored.getDynamicObjectCollection("entryentity").get(1).getLong("calrange.id"));
        assertEquals(301L, stored(BILL, 2L).getLong("entryentity.calrange.id"));
    }

    @Test
    public void importSavesTheGoodBillOnly() {
        bills();
        StringBuilder rows = new StringBuilder();
        // Each row is {billno, adjust amount, warehouse number}. IMP-1 is valid, IMP-2 has a zero
        // amount and IMP-3 names W3, which belongs to another org.
        for (String[] row : new String[][] {{"IMP-1", "50", "W1"}, {"IMP-2", "0", "W2"}, {"IMP-3", "10", "W3"}}) {
            rows.append(rows.length() == 0 ? "[" : ",").append("{'billno': '").append(row[0])
                    .append("', 'costaccount': {'number': 'CA1'}, 'isupdatecost': true, 'entryentity': [{'storageorgunit': {'number': 'S1'},"
                    + " 'material': {'number': 'M1'}, 'adjustamt': ").append(row[1]).append(", 'warehouse': {'number': '").append(row[2])
                    .append("'}, 'invtype': {'number': 'INV1'}, 'baseunit': {'number': 'PCS'}}]}");
        }
        ImportLogger logger = importRows(BILL, rows.append(']').toString());
        assertEquals("[调整金额不能为0。]", logger.getMessages().get(2).toString());
        assertEquals("[录入的仓库“W3”不属于库存组织“S1”。]", logger.getMessages().get(3).toString());
        assertEquals(1, QueryServiceHelper.query(BILL, "id", new QFilter("billno", "=", "IMP-1").toArray()).size());
        assertNull(QueryServiceHelper.queryOne(BILL, "id", new QFilter("billno", "in", new String[] {"IMP-2", "IMP-3"}).toArray()));
    }

    @Test
    public void submitRefusesEarlyDatesMissingDimensionsAndUninitialisedAccounts() {
        bills(bill(1, 100, "2024-01-20", entry(500, "50")), bill(2, 100, "2024-02-20", entry(500, "null")),
                bill(3, 101, "2024-02-20", entry(500, "50")), bill(4, 100, "2024-02-20", entry(501, "50")));
        // Bill 2 comes first and bill 1's date of 01-20 is before the period start of 02-01. The
        // result still fails as a whole, with only the early-date message.
        OperationResult early = run(BILL, "submit", 2L, 1L);
        assertFalse(early.isSuccess());
        assertEquals("成本调整单单据记账日期不能小于此成本账簿的当期期间起始日期。", early.getMessage());

        // bill 2 lacks the warehouse of the divide basis; bill 4's range asks for a lot, which material 501 manages
        assertResult(run(BILL, "submit", 2L, 4L), "分录第1行:请按要求填写仓库 | 分录第1行:请按要求填写批号");
        // Bill 2 stays at status A after its refusal.
        assertEquals("A", stored(BILL, 2L).getString("billstatus"));

        // Account 101 has no sysctrl entry, so its bill is refused as not initialised.
        OperationResult uninitialised = run(BILL, "submit", 3L);
        assertFalse(uninitialised.isSuccess());
        assertEquals("成本账簿未结束初始化。", uninitialised.getMessage());
    }

    @Test
    public void submitChecksTheBillsAfterARowWithoutMaterialOrABillWithoutCostAccount() {
        // Bill 1 has a second entry with no material, with isupdatecost false and createtype D.
        // Bill 2's "10}" is replaced so its amount becomes 0, and bill 3 has a null cost account.
        bills(bill(1, 100, "2024-02-10", entry(500, "50") + ", {'storageorgunit': 2, 'warehouse': 51, 'adjustamt': 5}")
                .replace("'isupdatecost': true", "'isupdatecost': false").replace("'createtype': 'A'", "'createtype': 'D'"),
                bill(2, 100, "2024-02-20", entry(500, "50").replace("10}", "0}")),
                bill(3, 100, "2024-02-20", entry(500, "51")).replace("'costaccount': 100", "'costaccount': null"));
        // Only bill 1 is expected to pass, so its material-less row does not block it, and bill 2
        // is refused for its zero amount.
        assertResult(run(BILL, "submit", 1L, 2L), "第1行分录 , 调整金额不能为空或等于0。", 1L);
        // Bill 3 comes first without a cost account, yet the message still begins with bill 2's
        // refusal, so checking goes on to the next bill.
        assertTrue(messages(run(BILL, "submit", 3L, 2L)).startsWith("第1行分录 , 调整金额不能为空或等于0。"));
    }
}
