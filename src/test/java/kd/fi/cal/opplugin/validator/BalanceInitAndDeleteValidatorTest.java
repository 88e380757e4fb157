/*
 * Checks the validators for deleting cal_balance rows and for the init and uninit operations on
 * cal_sysctrlentity. The @Before method gives book 10 of org 100 isenabled false and book 11 of
 * org 101 isenabled true, and the tests treat the first as still in initialization and the second
 * as ended. Period 0 on a balance row marks opening data.
 */
package kd.fi.cal.opplugin.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.fi.cal.opplugin.HostTestCase;

public class BalanceInitAndDeleteValidatorTest extends HostTestCase {
    /** Org 100 with book 10 still in initialization, org 101 with book 11 that has ended it. */
    @Before
    public void books() {
        data("{'records': {'bos_org': [{'id': 100, 'number': 'O1', 'name': 'Org1'}, {'id': 101, 'number': 'O2', 'name': 'Org2'}],"
                + "'cal_bd_costaccount': [{'id': 10, 'number': 'CA1', 'name': 'Book1', 'calorg': 100},"
                + "{'id': 11, 'number': 'CA2', 'name': 'Book2', 'calorg': 101}],"
                + "'bd_period': [{'id': 201, 'number': '202401', 'begindate': '2024-01-01', 'enddate': '2024-01-31'}],"
                + "'cal_sysctrlentity': [{'id': 1, 'number': 'S1', 'org': 100, 'entry': [{'costaccount': 10, 'isenabled': false, 'startperiod': 201}]},"
                + "{'id': 2, 'number': 'S2', 'org': 101, 'entry': [{'costaccount': 11, 'isenabled': true, 'startperiod': 201, 'currentperiod': 201}]}]}}");
    }

    @Test
    public void deleteKeepsNonOpeningDataAndDataOfEndedBooks() {
        // Only row 501 is opening data of a book still in initialization; rows 502 and 504 have
        // period 202401, and row 503 is opening data of the ended book 11.
        data("{'records': {'cal_balance': [{'id': 501, 'costaccount': 10, 'calorg': 100, 'period': 0},"
                + "{'id': 502, 'costaccount': 10, 'calorg': 100, 'period': 202401},"
                + "{'id': 503, 'costaccount': 11, 'calorg': 101, 'period': 0},"
                // no sysctrl row of org 100 holds book 11
                + "{'id': 504, 'costaccount': 11, 'calorg': 100, 'period': 202401}]}}");
        // The three messages belong to 502, 503 and 504 in that order; 504 is refused as
        // non-opening data even though its org holds no control row for book 11.
        assertResult(run("cal_balance", "delete", 501L, 502L, 503L, 504L),
                "不允许删除非初始化数据。 | 只有未结束初始化的成本账簿才能删除期初导入的数据。 | 不允许删除非初始化数据。", 501L);
        assertNull(stored("cal_balance", 501L));
        assertNotNull(stored("cal_balance", 502L));
        assertNotNull(stored("cal_balance", 504L));
    }

    @Test
    public void initRefusesEndedBookAndMergesDuplicateOpeningRows() {
        // Two opening rows of book 10 for material 7, with quantities 2 and 3.
        data("{'records': {'cal_balance': [{'id': 501, 'costaccount': 10, 'period': 0, 'material': 7, 'periodbeginqty': 2},"
                + "{'id': 502, 'costaccount': 10, 'period': 0, 'material': 7, 'periodbeginqty': 3}]}}");
        // Control 2 is refused because book 11 has ended, while control 1's init merges the two
        // rows into 501 as 2+3 = 5 and removes 502.
        assertResult(run("cal_sysctrlentity", "init", 1L, 2L), "核算组织“Org2”下的成本账簿Book2已结束初始化。", 1L);
        assertEquals(0, new BigDecimal(5).compareTo(stored("cal_balance", 501L).getBigDecimal("periodbeginqty")));
        assertNull(stored("cal_balance", 502L));
    }

    @Test
    public void uninitRefusesBookStillInInitialization() {
        // The reverse of init: control 1 is refused because Book1 has not ended, and control 2
        // passes.
        assertResult(run("cal_sysctrlentity", "uninit", 1L, 2L), "核算组织“Org1”下的成本账簿Book1未结束初始化，不能反初始化。", 2L);
    }

    @Test
    public void initRefusesDuplicateRowsOfOnePeriod() {
        // Duplicate rows in a non-opening period are not merged; init is refused instead.
        data("{'records': {'cal_balance': [{'id': 501, 'costaccount': 10, 'period': 202401, 'material': 7},"
                + "{'id': 502, 'costaccount': 10, 'period': 202401, 'material': 7}]}}");
        assertResult(run("cal_sysctrlentity", "init", 1L), "成本账簿“Book1”的余额存在维度重复的数据。");
    }
}
