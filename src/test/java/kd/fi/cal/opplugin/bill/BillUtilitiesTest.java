/*
 * Checks two bill operations. One is updatematcategory on init bills, which fills each entry's
 * material category from the material's calc info for the bill's own calorg. The other is
 * rebuildsort on calc ranges, which rewrites the sort results of the cost accounts those ranges
 * belong to.
 */
package kd.fi.cal.opplugin.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

public class BillUtilitiesTest extends HostTestCase {
    @Test
    public void updateMaterialCategoryTakesTheCategoriesOfTheBillsOrg() {
        // Material 501 has category 61 under org 100 and 63 under org 200, while material 502 has
        // category 62 only under org 100. Bill 1 (org 100) should end with 61 and 62, replacing
        // its preset 63. Bill 2 (org 200) should end with 63 and with no category at all, clearing
        // its preset 61.
        data("{'records': {'bd_materialcalinfo': [{'id': 71, 'createorg': 100, 'masterid': 501, 'materialcategory': 61},"
                + " {'id': 72, 'createorg': 100, 'masterid': 502, 'materialcategory': 62},"
                + " {'id': 73, 'createorg': 200, 'masterid': 501, 'materialcategory': 63}],"
                + " 'cal_initbill': [{'id': 1, 'calorg': 100, 'entryentity': [{'material': 501}, {'material': 502, 'materialcategory': 63}]},"
                + " {'id': 2, 'calorg': 200, 'entryentity': [{'material': 501}, {'material': 502, 'materialcategory': 61}]}]}}");
        run("cal_initbill", "updatematcategory", 1L, 2L);
        DynamicObjectCollection first = stored("cal_initbill", 1L).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection second = stored("cal_initbill", 2L).getDynamicObjectCollection("entryentity");
        assertEquals(61L, first.get(0).getLong("materialcategory"));
        assertEquals(62L, first.get(1).getLong("materialcategory"));
        assertEquals(63L, second.get(0).getLong("materialcategory"));
        assertNull("no category of its org", second.get(1).getDynamicObject("materialcategory"));
    }

    @Test
    public void rebuildSortRebuildsTheResultsOfTheRangesCostAccounts() {
        // Ranges 1 and 2 belong to account 11 and range 3 to account 12. Cost records 71 and 72 of
        // account 11 are dated 02-10 and 02-01, and sort result 81 of account 11 points at record
        // 99. Sort result 82 belongs to account 13, which no range reaches.
        data("{'records': {'cal_bd_calrange': [{'id': 1, 'costaccount': 11}, {'id': 2, 'costaccount': 11}, {'id': 3, 'costaccount': 12}],"
                + " 'cal_costrecord_subentity': [{'id': 71, 'costaccount': 11, 'bookdate': '2024-02-10', 'entry': [{'material': 501, 'calrange': 1}]},"
                + " {'id': 72, 'costaccount': 11, 'bookdate': '2024-02-01', 'entry': [{'material': 501, 'calrange': 1}]},"
                + " {'id': 73, 'costaccount': 13, 'bookdate': '2024-02-01', 'entry': [{'material': 501}]}],"
                + " 'cal_sortresult': [{'id': 81, 'costaccount': 11, 'costrecordid': 99}, {'id': 82, 'costaccount': 13, 'costrecordid': 98}]}}");
        run("cal_bd_calrange", "rebuildsort", 1L, 2L, 3L);
        // The filter id != 0 matches every row. Ordering by account then sort number puts account
        // 11's rows before account 13's.
        DynamicObjectCollection rows = QueryServiceHelper.query("cal_sortresult", "costaccount,costrecordid,sortno",
                new QFilter("id", "!=", 0L).toArray(), "costaccount,sortno");
        // Three rows remain. Row 81 is replaced by rows for records 72 and 71, ordered by book
        // date so that 71 gets sort number 2, and row 82 is kept.
        assertEquals(3, rows.size());
        assertEquals(72L, rows.get(0).getLong("costrecordid"));
        assertEquals(71L, rows.get(1).getLong("costrecordid"));
        assertEquals(2, rows.get(1).getInt("sortno"));
        DynamicObject untouched = rows.get(2);
        assertEquals(98L, untouched.getLong("costrecordid"));
    }
}
