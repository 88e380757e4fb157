/*
 * Runs repair and recalculation operations for cost book 11 against seeded records and checks what
 * they write back: calc ranges and dimensions on balances, missing sub-element rows in detail
 * tables, standard-cost difference bills, rebuilt price-difference balances and the republishing
 * of recalculation tasks. Each test loads its records with data, runs operations with run, then
 * reads the outcome with stored or a query. The store is emptied before each test. ELEMENTS and
 * BOOK are fragments spliced into the records object, and each ends with a comma so more entries
 * can follow.
 */
package kd.fi.cal.opplugin.balance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MQFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

public class BalanceToolsTest extends HostTestCase {
    /**
     * Sub-elements 41, 42 and 43 are all enabled. 41 belongs to cost element 31, and 42 and 43
     * belong to cost element 32, so the repair tests expect three rows per balance.
     */
    private static final String ELEMENTS = "'cal_bd_costsubelement': [{'id': 41, 'number': 'S1', 'costelement': 31, 'enable': '1'},"
            + " {'id': 42, 'number': 'S2', 'costelement': 32, 'enable': '1'}, {'id': 43, 'number': 'S3', 'costelement': 32, 'enable': '1'}],";
    /** Book 11 of org 100, in period 2 (2024-02) of the periods 2024-01 to 2024-03. */
    private static final String BOOK = " 'cal_bd_costaccount': [{'id': 11, 'calorg': 100}],"
            + " 'bd_period': [{'id': 1, 'periodyear': 2024, 'periodnumber': 1, 'begindate': '2024-01-01'},"
            + " {'id': 2, 'periodyear': 2024, 'periodnumber': 2, 'begindate': '2024-02-01'},"
            + " {'id': 3, 'periodyear': 2024, 'periodnumber': 3, 'begindate': '2024-03-01'}],"
            + " 'cal_sysctrlentity': [{'id': 1, 'entry': [{'costaccount': 11, 'currentperiod': 2, 'isenabled': true}]}],";

    @Test
    public void recalCoverDimSetsRangeAccountTypeAndCoversOtherDimensions() {
        // Balance 1 is in storage org 100, which matches range 1. Range 1 has calc dimension 51
        // (storage org and warehouse) and an account-type bill that gives material 501 type D.
        // Balance 2 is in org 200, which matches range 2, and range 2 has no dimension and no
        // account-type bill.
        data("{'records': {'cal_bd_dividebasis': [{'id': 21, 'dividebasis': 'storageorgunit'}],"
                + " 'cal_bd_caldimension': [{'id': 51, 'caldimension': 'storageorgunit,warehouse'}],"
                + " 'cal_bd_costaccount': [{'id': 11, 'dividebasis': 21}],"
                + " 'cal_bd_calrange': [{'id': 1, 'costaccount': 11, 'accounttype': 'A', 'caldimension': 51, 'status': 'C', 'enable': '1', 'entry': [{'storageorgunit': 100}]},"
                + " {'id': 2, 'costaccount': 11, 'accounttype': 'A', 'status': 'C', 'enable': '1', 'entry': [{'storageorgunit': 200}]}],"
                + " 'cal_bd_accounttype': [{'id': 1, 'calrange': 1, 'status': 'C', 'enable': '1', 'entry': [{'material': 501, 'accounttype': 'D'}]}],"
                + " 'cal_bal': [{'id': 1, 'costaccount': 11, 'storageorgunit': 100, 'owner': 100, 'material': 501, 'warehouse': 301, 'lot': 'L1'},"
                + " {'id': 2, 'costaccount': 11, 'storageorgunit': 200, 'owner': 200, 'material': 502, 'lot': 'L2'}]}}");
        run("cal_bal", "recalcoverdim", 1L, 2L);
        DynamicObject first = stored("cal_bal", 1L);
        // The type D comes from the account-type bill, not from range 1's own A. Warehouse 301
        // stays because dimension 51 lists it, and material 501 stays as well. Owner and lot are
        // cleared to null and an empty string.
        assertEquals(1L, first.getLong("calrange"));
        assertEquals("D", first.getString("accounttype"));
        assertEquals(51L, first.getLong("caldimension"));
        assertEquals(301L, first.getLong("warehouse"));
        assertEquals(501L, first.getLong("material"));
        assertNull(first.getDynamicObject("owner"));
        assertEquals("", first.getString("lot"));
        DynamicObject second = stored("cal_bal", 2L);
        assertEquals(2L, second.getLong("calrange"));
        assertEquals("A", second.getString("accounttype"));
        assertEquals("range without calc dimension keeps its values", "L2", second.getString("lot"));
    }

    @Test
    public void repairDetailAddsMissingSubElementsIncludingTheLastBalance() {
        data("{'records': {" + ELEMENTS + " 'cal_bd_costaccount': [{'id': 11}, {'id': 12}],"
                + " 'cal_balance': [{'id': 801, 'costaccount': 11, 'periodendqty': 10}, {'id': 803, 'costaccount': 12}],"
                + " 'cal_balance_detail': [{'balid': 801, 'costsubelement': 41, 'periodendqty': 10}, {'balid': 803, 'costsubelement': 41}],"
                + " 'cal_purpricediff': [{'id': 601, 'costaccount': 11}],"
                + " 'cal_purpricediff_detail': [{'balid': 601, 'costsubelement': 41}, {'balid': 602, 'costsubelement': 41},"
                + " {'balid': 602, 'costsubelement': 42}, {'balid': 602, 'costsubelement': 43}, {'balid': 603, 'costsubelement': 42}]}}");
        // Only balance 801 is passed. Balance 803, which belongs to cost account 12, must keep its
        // single row for sub-element 41.
        run("cal_balance", "repairdetail", 801L);
        assertEquals("[41, 42, 43]", subElements("cal_balance_detail", 801L));
        assertEquals("other cost account", "[41]", subElements("cal_balance_detail", 803L));
        // The added row for sub-element 43 carries period-end quantity 10, the same value that
        // balance 801 and its row 41 hold.
        assertEquals(10, QueryServiceHelper.queryOne("cal_balance_detail", "periodendqty",
                new QFilter("balid", "=", 801L).and("costsubelement", "=", 43L).toArray()).getBigDecimal("periodendqty").intValue());
        // Only head 601 exists, yet the detail rows of 602 and 603, which have no head, are filled
        // too. 602 already has all three sub-elements. 603, the last group in the table, gains 41
        // and 43 next to its 42.
        run("cal_purpricediff", "repairdetail", 601L);
        assertEquals("[41, 42, 43]", subElements("cal_purpricediff_detail", 601L));
        assertEquals("[41, 42, 43]", subElements("cal_purpricediff_detail", 602L));
        assertEquals("last balance", "[41, 42, 43]", subElements("cal_purpricediff_detail", 603L));
    }

    /**
     * Returns the balance's sub-element ids in ascending order as List.toString text, so a missing
     * or duplicate row shows up in the compared string.
     */
    private static String subElements(String entity, long balId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "costsubelement", new QFilter("balid", "=", balId).toArray(), "costsubelement")) {
            ids.add(row.getLong("costsubelement"));
        }
        return ids.toString();
    }

    /** The rows of book 11 of the entity, in the order given. */
    private static DynamicObjectCollection rowsOfBook(String entity, String fields, String order) {
        return QueryServiceHelper.query(entity, fields, new QFilter("costaccount", "=", 11L).toArray(), order);
    }

    @Test
    public void repairStandardCostWritesDiffBillsAndRefusesAnEmptyPeriod() {
        // Both materials end period 202401 with quantity 10, at standard cost 100 (501) and 1
        // (502) for sub-element 41. The audited cost info sets 501 to 12 for sub-element 41 and 5
        // for sub-element 42, and sets 502 to 9.
        data("{'records': {" + BOOK
                + " 'cal_balance': [{'id': 801, 'costaccount': 11, 'material': 501, 'accounttype': 'D', 'period': 202401, 'endperiod': 999912},"
                + " {'id': 802, 'costaccount': 11, 'material': 502, 'accounttype': 'A', 'period': 202401, 'endperiod': 999912}],"
                + " 'cal_standcost_bal': ["
                + " {'id': 901, 'costaccount': 11, 'material': 501, 'period': 202401, 'endperiod': 999912, 'costelement': 31, 'costsubelement': 41, 'periodendqty': 10, 'periodendstandardcost': 100},"
                + " {'id': 902, 'costaccount': 11, 'material': 502, 'period': 202401, 'endperiod': 999912, 'costelement': 31, 'costsubelement': 41, 'periodendqty': 10, 'periodendstandardcost': 1}],"
                + " 'cal_matcostinfo': [{'id': 951, 'calorg': 100, 'material': 501, 'status': 'C', 'entryentity': ["
                + " {'costelement': 31, 'costsubelement': 41, 'standardcost': 12}, {'costelement': 32, 'costsubelement': 42, 'standardcost': 5}]},"
                + " {'id': 952, 'calorg': 100, 'material': 502, 'status': 'C', 'entryentity': [{'costelement': 31, 'costsubelement': 41, 'standardcost': 9}]}],"
                + " 'cal_repairstdcost': [{'id': 1, 'costaccount': 11, 'period': 2}, {'id': 2, 'costaccount': 11}]}}");
        // Repair bill 2 has no period, so it is refused with a message that the period must not be
        // empty, and no pk passes.
        assertResult(run("cal_repairstdcost", "repair", 2L), "期间不能为空");
        assertTrue(run("cal_repairstdcost", "repair", 1L).isSuccess());
        DynamicObjectCollection subs = rowsOfBook("cal_stdcostdiffbill", "costaccount,bookdate,period,entryentity.material material,"
                + "entryentity.adjustamt adjustamt,entryentity.subentryentity.costsubelement sub,"
                + "entryentity.subentryentity.sub_adjustamt amount", "sub");
        // Only material 501, whose balance has type D, gets difference rows; 502 with type A gets
        // none.
        assertEquals(2, subs.size());
        assertEquals(501L, subs.get(0).getLong("material"));
        // For sub-element 41 the cost goes from 100 to 10 × 12 = 120, a difference of 20.
        // Sub-element 42 has no standard-cost row, so the full 10 × 5 = 50 is added. The adjust
        // amount is therefore 70, and the period 2 comes from repair bill 1.
        assertEquals(2L, subs.get(0).getLong("period"));
        assertEquals(70, subs.get(0).getBigDecimal("adjustamt").intValue());
        assertEquals(20, subs.get(0).getBigDecimal("amount").intValue());
        assertEquals("missing element", 50, subs.get(1).getBigDecimal("amount").intValue());
    }

    @Test
    public void stdCostDiffRecalRebuildsFromAuditedAdjustBillsOfCurrentPeriod() {
        // Only adjust bills 1 and 2 are audited with diff type A. Bill 3 has type B and bill 4 is
        // unaudited, so their 1000 and 500 must not appear in the rebuilt balances.
        data("{'records': {" + BOOK
                + " 'cal_purpricediff': [{'id': 601, 'costaccount': 11, 'material': 501, 'period': 202401, 'periodenddiff': 7},"
                + " {'id': 602, 'costaccount': 11, 'material': 501, 'period': 202402, 'periodenddiff': 999}],"
                + " 'cal_purpricediff_detail': [{'balid': 602, 'costsubelement': 41}],"
                + " 'cal_costadjust_subentity': ["
                + " {'id': 1, 'billstatus': 'C', 'difftype': 'A', 'costaccount': 11, 'period': 2, 'entryentity': [{'material': 501, 'adjustamt': 30}]},"
                + " {'id': 2, 'billstatus': 'C', 'difftype': 'A', 'costaccount': 11, 'period': 3, 'entryentity': [{'material': 501, 'adjustamt': 5}]},"
                + " {'id': 3, 'billstatus': 'C', 'difftype': 'B', 'costaccount': 11, 'period': 2, 'entryentity': [{'material': 501, 'adjustamt': 1000}]},"
                + " {'id': 4, 'billstatus': 'A', 'difftype': 'A', 'costaccount': 11, 'period': 2, 'entryentity': [{'material': 501, 'adjustamt': 500}]}],"
                + " 'cal_stdcostdiffrecal': [{'id': 1, 'costaccount': 11, 'period': 2}, {'id': 2, 'costaccount': 11, 'period': 1}]}}");
        // Recal bill 2 asks for period 1 while the book is in period 2, so it is refused.
        assertResult(run("cal_stdcostdiffrecal", "recal", 2L), "成本账簿当前期间已有变动，请重新选择成本账簿刷新期间。");
        assertTrue(run("cal_stdcostdiffrecal", "recal", 1L).isSuccess());
        // 601 of period 202401 is still listed first. The 202402 balance now holds 30 from bill 1
        // instead of 999. A new 202403 row holds 5 from bill 2 alone, without adding 30 to it. The
        // detail row of 602 is removed.
        DynamicObjectCollection rows = rowsOfBook("cal_purpricediff", "id,period,periodenddiff", "period");
        assertEquals(3, rows.size());
        assertEquals(601L, rows.get(0).getLong("id"));
        assertEquals(30, rows.get(1).getBigDecimal("periodenddiff").intValue());
        assertEquals(202403L, rows.get(2).getLong("period"));
        assertEquals(5, rows.get(2).getBigDecimal("periodenddiff").intValue());
        assertFalse(QueryServiceHelper.exists("cal_purpricediff_detail", new QFilter("balid", "=", 602L).toArray()));
    }

    @Test
    public void retryPublishesTheTaskAndRefusesARunningOne() {
        // Drains messages published earlier, so the count afterwards sees only the retry's
        // messages.
        MQFactory.get().takePublished();
        data("{'records': {'cal_balrecal_task': [{'id': 1, 'status': 'D'}, {'id': 2, 'status': 'C'}, {'id': 3, 'status': 'B'}]}}");
        run("cal_balrecal_task", "retry", 1L, 2L);
        List<MQFactory.Message> sent = MQFactory.get().takePublished();
        assertEquals(2, sent.size());
        assertEquals("fi.cal.recal_queue", sent.get(0).queue);
        assertEquals("{\"taskid\":1}", sent.get(0).body);
        assertEquals("E", stored("cal_balrecal_task", 2L).getString("status"));
        // Task 3 has status B, so it is refused with a message saying its message is being
        // consumed. It publishes nothing and keeps status B, whereas task 2 with status C was set
        // to E.
        assertResult(run("cal_balrecal_task", "retry", 3L), "消息在消费中，请勿重试");
        assertTrue(MQFactory.get().takePublished().isEmpty());
        assertEquals("B", stored("cal_balrecal_task", 3L).getString("status"));
    }
}
