/*
 * Checks the account-type and material-dimension bills of calc range 11: which submits, audits and
 * enables are refused, and what each accepted operation writes onto cost record entries 511, 512,
 * 513 and 521. DATA seeds a user, ranges 11 and 12, materials 41 to 43, the cost records and the
 * bills. Some tests change DATA by string replace, so a replaced fragment must match DATA's text
 * exactly. recordValues and sortResults turn the stored state into short strings for comparison.
 */
package kd.fi.cal.opplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

public class AccountTypeAndMaterialDimensionTest extends HostTestCase {
    /**
     * Row-1 message saying that a standard-cost material's calc dimension must equal the range's.
     */
    private static final String MISMATCH = "第1行分录，按标准成本法计价的物料，其核算维度须与核算范围的核算维度一致。";

    /**
     * Kept as a constant so the new-group-model test can replace exactly this fragment with a
     * parameter row.
     */
    private static final String SORT_RESULTS = "'cal_sortresult': [{'id': 81, 'costaccount': 1, 'calrange': 11, 'material': 41, 'sortno': 9}],";

    /** Ranges 11 (type A, dim 1, account 1) and 12 (account 2 without cost type); materials 41, 42 (group 01.01), 43. */
    private static final String DATA = "{'user': 7, 'records': {"
            + "'bos_user': [{'id': 7, 'number': 'u7'}], 'bos_org': [{'id': 100, 'number': 'O1'}],"
            + "'cal_bd_costtype': [{'id': 1, 'number': 'CT'}],"
            + "'cal_bd_costaccount': [{'id': 1, 'number': 'CA1', 'calorg': 100, 'costtype': 1}, {'id': 2, 'number': 'CA2', 'calorg': 100}],"
            + "'cal_bd_caldimension': [{'id': 1, 'number': 'D1'}, {'id': 2, 'number': 'D2'}],"
            + "'cal_bd_calrange': [{'id': 11, 'number': 'R1', 'costaccount': 1, 'accounttype': 'A', 'caldimension': 1},"
            + " {'id': 12, 'number': 'R2', 'costaccount': 2, 'accounttype': 'A', 'caldimension': 1}],"
            + "'bd_materialgroup': [{'id': 31, 'number': '01', 'longnumber': '01'}, {'id': 32, 'number': '0101', 'longnumber': '01.01'}],"
            + "'bd_material': [{'id': 41, 'number': 'M1', 'group': 31}, {'id': 42, 'number': 'M2', 'group': 32}, {'id': 43, 'number': 'M3'}],"
            + "'cal_costrecord_subentity': [{'id': 51, 'costaccount': 1, 'bookdate': '2024-01-05', 'entry': ["
            + "  {'id': 511, 'material': 41, 'calrange': 11, 'accounttype': 'A', 'caldimension': 1},"
            + "  {'id': 512, 'material': 42, 'calrange': 11, 'accounttype': 'A', 'caldimension': 1},"
            + "  {'id': 513, 'material': 43, 'calrange': 11, 'accounttype': 'A', 'caldimension': 2}]},"
            + " {'id': 52, 'costaccount': 1, 'bookdate': '2024-01-03', 'entry': [{'id': 521, 'material': 41, 'calrange': 11, 'accounttype': 'A', 'caldimension': 1}]}],"
            + SORT_RESULTS
            + "'cal_bd_accounttype': ["
            + " {'id': 61, 'calrange': 11, 'status': 'B', 'entry': [{'material': 41, 'accounttype': 'B'}, {'materialgroup': 32, 'accounttype': 'C'}]},"
            + " {'id': 62, 'calrange': 11, 'status': 'B', 'entry': [{'material': 41, 'accounttype': 'D'}]},"
            + " {'id': 63, 'calrange': 12, 'status': 'B', 'entry': [{'material': 43, 'accounttype': 'D'}]},"
            + " {'id': 64, 'calrange': 11, 'status': 'B', 'entry': [{'material': 43, 'accounttype': 'D'}]}],"
            + "'cal_bd_materialdimension': ["
            + " {'id': 71, 'calrange': 11, 'status': 'C', 'enable': '1', 'entry': [{'material': 43, 'caldimension': 2}]},"
            + " {'id': 72, 'calrange': 11, 'status': 'B', 'enable': '0', 'entry': [{'material': 41, 'caldimension': 2}]},"
            + " {'id': 73, 'calrange': 11, 'status': 'C', 'enable': '0', 'entry': [{'materialgroup': 32, 'caldimension': 2}]},"
            + " {'id': 75, 'calrange': 11, 'status': 'C', 'enable': '0', 'entry': [{'material': 43, 'caldimension': 2}]}]}}";

    @Test
    public void submitRefusesDuplicateAndStandardCostWithoutCostType() {
        data(DATA);
        // Bills 61 and 62 both set material 41 in range 11, so only the first passes. Bill 63 is
        // refused because range 12's account 2 has no cost type, while 64 passes.
        assertResult(run("cal_bd_accounttype", "submit", 61L, 62L), "与选择的其他数据存在相同“核算范围+物料或核算范围+物料”分组维度。", 61L);
        assertResult(run("cal_bd_accounttype", "submit", 63L, 64L),
                "第1行分录，若计价方法设置标准成本法，则核算范围对应的成本账簿必须选择成本类型。", 64L);
        assertEquals("B", stored("cal_bd_accounttype", 64L).getString("status"));
    }

    @Test
    public void auditWritesAccountTypesAndUnauditWritesRangeDefault() {
        data(DATA);
        // Bill 64 gives material 43 type D, but bill 71 puts 43 on dimension 2 against range 11's
        // dimension 1, so only 61 passes.
        assertResult(run("cal_bd_accounttype", "audit", 61L, 64L), MISMATCH, 61L);
        // Entries 511 and 521 (material 41) take B from 61's material row, 512 (group 01.01) takes
        // C from the group row, and 513 stays A.
        assertEquals("B|C|A|B", recordValues("accounttype"));
        assertEquals(7L, stored("cal_bd_accounttype", 61L).getLong("approver.id"));
        assertEquals("物料计价方法设置审核|4", sortResults());

        run("cal_bd_accounttype", "unaudit", 61L);
        // Unaudit writes range 11's own type A back to every entry.
        assertEquals("A|A|A|A", recordValues("accounttype"));
        assertNull(stored("cal_bd_accounttype", 61L).getDynamicObject("approver"));
    }

    @Test
    public void materialDimensionAuditAndUnaudit() {
        data(DATA);
        // Bill 72 is stored as disabled yet audits without messages. It moves material 41's
        // entries 511 and 521 to dimension 2, and 513 keeps 2 from bill 71.
        assertResult(run("cal_bd_materialdimension", "audit", 72L), "", 72L);
        assertEquals("2|1|2|2", recordValues("caldimension"));
        assertNotNull(stored("cal_bd_materialdimension", 72L).getDate("approvetime"));
        run("cal_bd_materialdimension", "unaudit", 72L);
        assertEquals("1|1|2|1", recordValues("caldimension"));
    }

    @Test
    public void enableWritesDimensionAndRefusesDuplicateThenDisableWritesRangeDimension() {
        data(DATA);
        // Bill 75 repeats bill 71's range and material 43, so it is refused. Bill 73 maps group
        // 01.01 to dimension 2, which reaches entry 512.
        assertResult(run("cal_bd_materialdimension", "enable", 73L, 75L), "第1行，系统已存在相同维度的“核算范围+物料”。", 73L);
        assertEquals("1", stored("cal_bd_materialdimension", 73L).getString("enable"));
        assertEquals("1|2|2|1", recordValues("caldimension"));
        assertEquals("物料计价方法设置审核|4", sortResults());

        run("cal_bd_materialdimension", "disable", 71L, 73L);
        assertEquals("0", stored("cal_bd_materialdimension", 71L).getString("enable"));
        // With 71 and 73 disabled, every entry falls back to range 11's dimension 1.
        assertEquals("1|1|1|1", recordValues("caldimension"));
    }

    @Test
    public void standardCostMaterialMustKeepRangeDimension() {
        // Once range 11 has type D, auditing 72 yields the mismatch message twice and changes no
        // dimension.
        data(DATA.replace("'number': 'R1', 'costaccount': 1, 'accounttype': 'A'", "'number': 'R1', 'costaccount': 1, 'accounttype': 'D'"));
        assertEquals(MISMATCH + " | " + MISMATCH, messages(run("cal_bd_materialdimension", "audit", 72L)));
        assertEquals("1|1|2|1", recordValues("caldimension"));
    }

    @Test
    public void newGroupModelRebuildsSortResultsAfterCommit() {
        // Without seeded sort results and with bizgroup_model true, the audit leaves four sort
        // results with a different description, and the stop-sync setting reads isstop false.
        data(DATA.replace(SORT_RESULTS, "'cal_dbparam': [{'id': 91, 'key': 'bizgroup_model', 'value': 'true'}],"));
        run("cal_bd_accounttype", "audit", 61L, 62L);
        assertEquals("sortByAsyncByAccountId|4", sortResults());
        assertEquals(false, stored("cal_stopsyncsetting", QueryServiceHelper.queryOne("cal_stopsyncsetting", "id", null)
                .getLong("id")).getBoolean("isstop"));
    }

    /** The field of cost record entries 511, 512, 513, 521, joined by "|". */
    private static String recordValues(String field) {
        StringBuilder s = new StringBuilder();
        for (long billId : new long[] {51L, 52L}) {
            for (DynamicObject entry : stored("cal_costrecord_subentity", billId).getDynamicObjectCollection("entry")) {
                Object v = entry.get(field);
                // Base-data values are compared by pk, other values as they are.
                s.append(s.length() == 0 ? "" : "|").append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
        return s.toString();
    }

    /** The description of the stored sort results and their count. */
    private static String sortResults() {
        List<DynamicObject> rows = QueryServiceHelper.query("cal_sortresult", "description", null);
        // Fails with an index error when no sort result is stored.
        return rows.get(0).getString("description") + "|" + rows.size();
    }
}
