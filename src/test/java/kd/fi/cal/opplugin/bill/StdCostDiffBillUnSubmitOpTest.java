/*
 * Checks that unsubmitting a submitted cal_stdcostdiffbill returns the header status to A and
 * returns every entry to A.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.opplugin.HostTestCase;

public class StdCostDiffBillUnSubmitOpTest extends HostTestCase {
    @Test
    public void unsubmitResetsEveryEntryStatus() {
        // The entries start at different statuses, B and C, so the loop shows that unsubmit resets
        // each one whatever its prior status.
        data("{'records': {'cal_stdcostdiffbill': [{'id': 1, 'billstatus': 'B',"
                + " 'entryentity': [{'entrystatus': 'B'}, {'entrystatus': 'C'}]}]}}");
        run("cal_stdcostdiffbill", "unsubmit", 1L);
        DynamicObject bill = stored("cal_stdcostdiffbill", 1L);
        assertEquals("A", bill.getString("billstatus"));
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            assertEquals("A", entry.getString("entrystatus"));
        }
    }
}
