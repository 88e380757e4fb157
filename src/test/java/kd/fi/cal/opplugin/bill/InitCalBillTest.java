/*
 * Exercises the audit, unaudit and import operations of cal_initbill against cost books in
 * different initialization states, checking both the operation messages and the opening-balance
 * rows the operations write. The @Before method seeds orgs, currencies, three books and their
 * shared start period, bills() adds four submitted bills that the audit and unaudit tests share,
 * and opening() and balance() read back the rows of the two balance models. Amounts go through
 * assertAmount so that decimal scale never decides a result.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

public class InitCalBillTest extends HostTestCase {
    /**
     * Entry template filled in the order material id, base quantity, amount; storage org 100 and
     * inventory type 1 are fixed, and type 1 is seeded with isforwardamount set.
     */
    private static final String ENTRY = "{'material': %d, 'storageorgunit': 100, 'invtype': 1, 'baseqty': %d, 'amount': %d}";

    /** Book 10 (price precision 2) and 11 (price precision 4) in initialization, book 12 ended; start period 2024-01. */
    @Before
    public void books() {
        // Books 10, 11 and 12 share org 100 and start period 201 (2024-01-01 to 2024-01-31); only
        // book 12 has isenabled true, which the tests treat as having ended initialization. Book
        // 10 uses policy 1 with price precision 2 and book 11 uses policy 2 with price precision
        // 4, which the import test depends on.
        data("{'records': {'bos_org': [{'id': 100, 'number': 'O1', 'name': 'Org1'}],"
                + "'bd_currency': [{'id': 1, 'number': 'C2', 'amtprecision': 2, 'priceprecision': 2},"
                + "{'id': 2, 'number': 'C4', 'amtprecision': 2, 'priceprecision': 4}],"
                + "'cal_bd_calpolicy': [{'id': 1, 'number': 'P1', 'currency': 1}, {'id': 2, 'number': 'P2', 'currency': 2}],"
                + "'cal_bd_costaccount': [{'id': 10, 'number': 'CA1', 'name': 'Book1', 'calorg': 100, 'calpolicy': 1},"
                + "{'id': 11, 'number': 'CA2', 'name': 'Book2', 'calorg': 100, 'calpolicy': 2},"
                + "{'id': 12, 'number': 'CA3', 'name': 'Book3', 'calorg': 100, 'calpolicy': 1}],"
                + "'bd_period': [{'id': 201, 'number': '202401', 'begindate': '2024-01-01', 'enddate': '2024-01-31'}],"
                + "'cal_sysctrlentity': [{'id': 1, 'org': 100, 'entry': [{'costaccount': 10, 'startperiod': 201},"
                + "{'costaccount': 11, 'startperiod': 201}, {'costaccount': 12, 'isenabled': true, 'startperiod': 201}]}],"
                + "'bd_material': [{'id': 7, 'number': 'M1', 'name': 'Mat1'}, {'id': 8, 'number': 'M2', 'name': 'Mat2'}],"
                + "'bd_materialinventoryinfo': [{'id': 71, 'masterid': 7, 'createorg': 100, 'enable': '1', 'status': 'C'},"
                + "{'id': 81, 'masterid': 8, 'createorg': 100, 'enable': '1', 'status': 'C'}],"
                + "'bd_invtype': [{'id': 1, 'number': 'IT1', 'isforwardamount': true}]}}");
    }

    /**
     * Four submitted bills (billstatus B). Bills 1 and 2 are valid for book 10 and together hold
     * material 7 with quantity 3+1=4 and amount 30+12=42, plus material 8 with 2 and 20. Bill 3 is
     * dated on, not before, the start date 2024-01-01, and bill 4 belongs to the ended book 12.
     */
    private static void bills() {
        data("{'records': {'cal_initbill': ["
                + bill(1, 10, "2023-12-31", String.format(ENTRY, 7, 3, 30) + "," + String.format(ENTRY, 8, 2, 20)) + ","
                + bill(2, 10, "2023-12-20", String.format(ENTRY, 7, 1, 12)) + ","
                + bill(3, 10, "2024-01-01", String.format(ENTRY, 7, 1, 10)) + ","
                + bill(4, 12, "2023-12-31", String.format(ENTRY, 7, 1, 10)) + "]}}");
    }

    /**
     * Builds one bill record: bizdate and bookdate both take the given date, and billno is IB
     * followed by the id.
     */
    private static String bill(int id, int account, String date, String entries) {
        return String.format("{'id': %d, 'billno': 'IB%d', 'billstatus': 'B', 'costaccount': %d, 'calorg': 100,"
                + " 'bizdate': '%s', 'bookdate': '%s', 'entryentity': [%s]}", id, id, account, date, date, entries);
    }

    /** The opening balance row (period 0) of book 10 and the material. */
    private static DynamicObject opening(long material) {
        // Period 0 marks opening rows, and asserting exactly one row per material means duplicated
        // opening rows for a material fail here instead of being summed.
        DynamicObject[] rows = BusinessDataServiceHelper.load("cal_balance", "id", new QFilter[] {
            new QFilter("costaccount", "=", 10L), new QFilter("period", "=", 0), new QFilter("material", "=", material)});
        assertEquals(1, rows.length);
        return rows[0];
    }

    /** The balance row of the new model of the material. */
    private static DynamicObject balance(long material) {
        // Takes the first cal_bal row of the material without filtering by book; an empty result
        // throws ArrayIndexOutOfBoundsException.
        return BusinessDataServiceHelper.load("cal_bal", "id", new QFilter("material", "=", material).toArray())[0];
    }

    private static void assertAmount(int expected, BigDecimal actual) {
        // compareTo ignores scale, so an expected 42 matches a stored 42.00, which
        // BigDecimal.equals would reject.
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void auditAddsOpeningBalancesAndRefusesLateBillsAndEndedBooks() {
        bills();
        // Bill 3 fails the date rule and bill 4 fails the ended-book rule, so only bills 1 and 2
        // pass; the messages appear in bill order, joined by ' | '.
        assertResult(run("cal_initbill", "audit", 1L, 2L, 3L, 4L), "业务日期必须小于成本账簿启用期间的开始日期“2024-01-01”。"
                + " | 成本账簿“Book3”已结束初始化，不允许新增初始化数据，请确认。", 1L, 2L);
        DynamicObject bill = stored("cal_initbill", 1L);
        // Audit moves the entry status to C and stamps the bill with start period 201.
        assertEquals("C", bill.getString("entryentity.entrystatus"));
        assertEquals(201L, bill.getLong("period"));
        // Material 7 opens with 3 units from bill 1 plus 1 from bill 2, giving 4 units, and with a
        // cost of 30+12 = 42; material 8's end cost is bill 1's 20.
        assertAmount(4, opening(7L).getBigDecimal("periodbeginqty"));
        assertAmount(42, opening(7L).getBigDecimal("periodbeginactualcost"));
        assertAmount(20, opening(8L).getBigDecimal("periodendactualcost"));
        assertAmount(42, balance(7L).getBigDecimal("actualcost_bal"));
        // A second audit of bill 2 is refused because it is no longer submitted, and the cost that
        // follows stays at 42 rather than 42+12 = 54.
        assertResult(run("cal_initbill", "audit", 2L), "数据不是已提交状态，不能审核。");
        assertAmount(42, opening(7L).getBigDecimal("periodbeginactualcost"));
    }

    @Test
    public void unauditTakesTheAmountsOffAgain() {
        bills();
        // Bill 4 is rewritten as audited (status C), so its unaudit can only be refused by the
        // ended-book rule and not by its status.
        data("{'records': {'cal_initbill': [" + bill(4, 12, "2023-12-31", String.format(ENTRY, 7, 1, 10)).replace("'B'", "'C'") + "]}}");
        run("cal_initbill", "audit", 1L, 2L);
        assertResult(run("cal_initbill", "unaudit", 1L, 4L), "成本账簿“Book3”已结束初始化，不允许反审核初始化数据。", 1L);
        // Unaudit returns the entry status to A.
        assertEquals("A", stored("cal_initbill", 1L).getString("entryentity.entrystatus"));
        assertResult(run("cal_initbill", "unaudit", 1L), "数据不是已审核状态，不能反审核。");
        // Only bill 2 is still audited, so material 7 drops from 4 units and 42 cost to 1 and 12,
        // and material 8, which only bill 1 held, goes back to 0.
        assertAmount(1, opening(7L).getBigDecimal("periodbeginqty"));
        assertAmount(0, opening(8L).getBigDecimal("periodbeginactualcost"));
        assertAmount(12, balance(7L).getBigDecimal("actualcost_bal"));
        assertAmount(1, balance(7L).getBigDecimal("baseqty_bal"));
    }

    @Test
    public void importSavesBillsWhosePriceMatchesAmountAtPricePrecision() {
        // Import rows name master data by number; the line template takes base quantity, price and
        // amount in that order.
        String line = "{'material': {'number': 'M1'}, 'storageorgunit': {'number': 'O1'}, 'invtype': {'number': 'IT1'},"
                + " 'baseqty': %s, 'price': %s, 'amount': %s}";
        String head = "{'billno': '%s', 'costaccount': {'number': '%s'}, 'calorg': {'number': 'O1'},"
                + " 'bizdate': '2023-12-31', 'bookdate': '2023-12-31', 'entryentity': [%s]}";
        // IB1: 10/3 = 3.333… rounds to 3.33 at CA1's price precision 2 and matches. IB2's 3.34
        // matches neither 10/3 nor 3×3.34 = 10.02. IB3 is on CA2 with precision 4, so 1000/300
        // rounds to 3.3333 and matches. IB4's price is consistent, but it carries a year-to-date
        // income quantity of 5 against a cost of -50.
        ImportLogger logger = importRows("cal_initbill", "["
                + String.format(head, "IB1", "CA1", String.format(line, 3, "3.33", 10)) + ","
                + String.format(head, "IB2", "CA1", String.format(line, 3, "3.34", 10)) + ","
                + String.format(head, "IB3", "CA2", String.format(line, 300, "3.3333", 1000)) + ","
                + String.format(head, "IB4", "CA1", String.format(line, 1, 10, "10, 'yearinqty': 5, 'yearincost': -50")) + "]");
        // Failed rows are numbered from 1 in import order, so 2 and 4 are IB2 and IB4, and each
        // has a single message.
        assertEquals(new TreeSet<>(Arrays.asList(2, 4)), logger.getFailed());
        assertEquals(Collections.singletonList("单据体需满足数量*单价=金额 或者 金额/数量 =单价。"), logger.getMessages().get(2));
        assertEquals(Collections.singletonList("本年累计收入数量与本年累计收入金额的数据方向不一致。"), logger.getMessages().get(4));
        // IB3 is stored and IB2 is not, so a row that fails is not saved.
        assertNotNull(BusinessDataServiceHelper.loadSingle("cal_initbill", "id", new QFilter("billno", "=", "IB3").toArray()));
        assertNull(BusinessDataServiceHelper.loadSingle("cal_initbill", "id", new QFilter("billno", "=", "IB2").toArray()));
    }
}
