/*
 * Checks the save, submit and unaudit validators of fall-price provision bills
 * (cal_price_provbill), reversal bills (cal_price_revbill) and fall-price settings. BASE is a
 * record fragment ending in a comma, which each test places in front of its own records. prov()
 * and provEntry() build provision bills for book 20 of org 10. Tests run an operation either on
 * stored records by id or, through runOn, on records given as JSON.
 */
package kd.fi.cal.opplugin.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.fi.cal.opplugin.HostTestCase;

public class FallPriceValidatorsTest extends HostTestCase {
    /** Orgs 10, 11 and 12, book 20 of org 10 in period 202402 (id 31), book 21 of org 11 in 202401 (id 30). */
    private static final String BASE = "'bos_org': [{'id': 10, 'name': 'O1'}, {'id': 11, 'name': 'O2'}, {'id': 12}],"
            + "'cal_bd_costaccount': [{'id': 20, 'name': 'CA1'}, {'id': 21, 'name': 'CA2'}],"
            + "'bd_period': [{'id': 30, 'periodyear': 2024, 'periodnumber': 1},"
            + " {'id': 31, 'periodyear': 2024, 'periodnumber': 2}],"
            + "'cal_sysctrlentity': [{'id': 1, 'org': 10, 'entry': [{'costaccount': 20, 'currentperiod': 31, 'isenabled': true}]},"
            + " {'id': 2, 'org': 11, 'entry': [{'costaccount': 21, 'currentperiod': 30, 'isenabled': true}]}],"
            + "'bd_material': [{'id': 40}, {'id': 41}, {'id': 42}, {'id': 43}],";

    /**
     * more is placed before the entries and must start with a comma, for example ", 'periodid':
     * 31, 'period': 202402".
     */
    private static String prov(int id, String more, String entries) {
        return "{'id': " + id + ", 'billno': 'P" + id + "', 'org': 10, 'costaccount': 20" + more
                + ", 'entry': [" + entries + "]}";
    }

    /**
     * scale is inserted without quotes, so it must be a JSON number such as 0.1.
     */
    private static String provEntry(int material, String scale) {
        return "{'material': " + material + ", 'fallpricescale': " + scale + ", 'replenishamount': 10}";
    }

    @Test
    public void provisionSaveRefusesRepeatedDimensionsAndSavesCleanBill() {
        // P100 is stored with material 40 and no period. In the batch, P101's second row repeats
        // P100's material 40, P102 repeats material 41 on rows 1 and 2, and only P106 with
        // material 43 is saved.
        data("{'records': {" + BASE + "'cal_price_provbill': [" + prov(100, "", provEntry(40, "0.1")) + "]}}");
        // the rows come from the form without their row numbers
        assertResult(runOn("cal_price_provbill", "save", null, "["
                + prov(101, "", provEntry(42, "0.1") + "," + provEntry(40, "0.2")) + ","
                + prov(102, "", provEntry(41, "0.1") + "," + provEntry(41, "0.3")) + ","
                + prov(106, ", 'periodid': 31, 'period': 202402", provEntry(43, "0.1")) + "]"),
                "第2行与计提单“P100”存在相同维度，请确认。 | 第1行与第2行维度重复， 请确认。", 106L);
    }

    @Test
    public void provisionSaveComparesStoredBillsOfItsPeriodAndMaterialGroups() {
        // Entry keyed by material group instead of material.
        String group = "{'materialgroup': %d, 'fallpricescale': 0.1, 'replenishamount': 10}";
        String period = ", 'periodid': 31, 'period': 202402";
        // Stored P110 for period 31 holds material 43 and group 71.
        data("{'records': {" + BASE + "'bd_materialgroup': [{'id': 71}, {'id': 72}, {'id': 73}],"
                + "'cal_price_provbill': [" + prov(110, period, provEntry(43, "0.1") + "," + String.format(group, 71)) + "]}}");
        // P111's second row repeats P110's material 43 in the same period and draws both the row
        // message and the period-wide message; P112, with groups 72 and 73, is saved.
        assertResult(runOn("cal_price_provbill", "save", null, "[" + prov(111, period, provEntry(40, "0.1") + "," + provEntry(43, "0.2")) + ","
                + prov(112, period, String.format(group, 72) + "," + String.format(group, 73)) + "]"),
                "第2行与计提单“P110”存在相同维度，请确认。 | 当期的计提单和冲回单中存在相同的物料/物料分类+设置维度。", 112L);
    }

    @Test
    public void provisionSubmitChecksScaleProvAllPeriodAndOpeningBills() {
        // fallprice_period_check is set, and provall is set for org 11 only.
        data("{'records': {" + BASE
                + "'cal_dbparam': [{'key': 'fallprice_period_check', 'value': 'true'}],"
                + "'bos_sysparameter': [{'app': 'cal', 'org': 11, 'key': 'provall', 'value': 'true'}],"
                + "'cal_price_provbill': ["
                + prov(103, ", 'periodid': 31, 'period': 202402", provEntry(40, "0")) + ","
                + prov(104, ", 'periodid': 30, 'period': 202401", provEntry(41, "0.1")) + ","
                + prov(105, ", 'isinitbill': true, 'periodid': 31, 'period': 202402", provEntry(42, "0.1")) + ","
                + "{'id': 107, 'billno': 'P107', 'org': 11, 'costaccount': 21, 'periodid': 30, 'period': 202401,"
                + " 'entry': [" + provEntry(42, "0") + "]}]}}");
        // P103 is refused for its zero scale, and P104 because period 30 lies before book 20's
        // current period 31. Opening bill P105 is refused because non-opening bills P103 and P104
        // exist for CA1 in O1. P107 also has a zero scale yet is submitted; in the data it differs
        // from P103 in its org, 11, where provall is set.
        assertResult(run("cal_price_provbill", "submit", 103L, 104L, 105L, 107L), "“物料明细”第“1”行，请填写跌价比例"
                + " | 只能“提交”当期及以后的单据，不能“提交”往期的单据。 | 成本账簿“CA1”核算组织“O1”下存在非初始化的计提单。", 107L);
        assertEquals("B", stored("cal_price_provbill", 107L).getString("billstatus"));
    }

    @Test
    public void reversalSaveDropsZeroEntriesAndRefusesEmptyOrRepeatedBills() {
        // P200 holds material 43 in period 31, the same period as all three reversal bills.
        data("{'records': {" + BASE
                + "'cal_price_provbill': [" + prov(200, ", 'periodid': 31, 'period': 202402", provEntry(43, "0.1")) + "],"
                + "'cal_price_revbill': ["
                + "{'id': 201, 'billno': 'R1', 'org': 10, 'costaccount': 20, 'periodid': 31, 'period': 202402,"
                + " 'entry': [{'material': 40, 'curperiodrushamount': 0}, {'material': 41, 'curperiodrushamount': 5}]},"
                + "{'id': 202, 'billno': 'R2', 'org': 10, 'costaccount': 20, 'periodid': 31, 'period': 202402,"
                + " 'entry': [{'material': 42, 'curperiodrushamount': 0}]},"
                + "{'id': 203, 'billno': 'R3', 'org': 10, 'costaccount': 20, 'periodid': 31, 'period': 202402,"
                + " 'entry': [{'material': 43, 'curperiodrushamount': 3}]}]}}");
        // R1 keeps only its non-zero row and is saved; R2 has nothing but a zero row, and R3
        // repeats P200's material 43.
        assertResult(run("cal_price_revbill", "save", 201L, 202L, 203L),
                "物料明细需要至少有一条本期冲回金额不为零的分录。 | 当期的计提单和冲回单中存在相同的物料/物料分类+设置维度。", 201L);
        // Saving removes material 40's row with amount 0 and leaves one entry, for material 41.
        assertEquals(1, stored("cal_price_revbill", 201L).getDynamicObjectCollection("entry").size());
        assertEquals(41L, stored("cal_price_revbill", 201L).getLong("entry.material.id"));
    }

    @Test
    public void unauditRefusedWhileLaterPeriodBillExists() {
        // P301 (book 20, period 30) is followed by audited reversal R302 in period 31, while P303
        // of book 21 has no later bill.
        data("{'records': {" + BASE + "'cal_price_provbill': ["
                + prov(301, ", 'billstatus': 'C', 'periodid': 30, 'period': 202401", provEntry(40, "0.1")) + ","
                + "{'id': 303, 'billno': 'P303', 'billstatus': 'C', 'org': 11, 'costaccount': 21, 'period': 202401}],"
                + "'cal_price_revbill': [{'id': 302, 'billno': 'R302', 'billstatus': 'C', 'org': 10, 'costaccount': 20,"
                + " 'periodid': 31, 'period': 202402}]}}");
        assertResult(run("cal_price_provbill", "unaudit", 301L, 303L),
                "成本账簿“CA1”核算组织“O1”下存在后续期间的计提单或冲回单时，不允许反审核计提单或冲回单。", 303L);
        // P303 goes back to A and P301 stays audited at C.
        assertEquals("A", stored("cal_price_provbill", 303L).getString("billstatus"));
        assertEquals("C", stored("cal_price_provbill", 301L).getString("billstatus"));
        // R302 is the latest bill of its book, so its own unaudit succeeds.
        assertTrue(run("cal_price_revbill", "unaudit", 302L).isSuccess());
    }

    @Test
    public void settingSaveChecksOrgModeFieldsAndShelfLife() {
        // Stored S3 sets org 11 with book 21 but is left out of the batch; fallprice_scale_check
        // is set, and material 43 is shelf-life managed only under org 10.
        data("{'records': {" + BASE
                + "'cal_dbparam': [{'key': 'fallprice_scale_check', 'value': 'true'}],"
                + "'bd_warehouse': [{'id': 50}],"
                + "'bd_materialinventoryinfo': [{'id': 60, 'masterid': 41, 'enableshelflifemgr': true, 'status': 'C', 'enable': '1'},"
                + " {'id': 61, 'masterid': 43, 'createorg': 10, 'enableshelflifemgr': true, 'status': 'C', 'enable': '1'},"
                + " {'id': 62, 'masterid': 43, 'createorg': 11, 'enableshelflifemgr': false, 'status': 'C', 'enable': '1'}],"
                + "'cal_fallprice_setting': ["
                + "{'id': 401, 'number': 'S1', 'calorg': 10, 'provisionway': 'A', 'entry': [{'material': 40, 'fallpricescale': 0.1}]},"
                + "{'id': 402, 'number': 'S2', 'calorg': 10, 'costaccount': 20, 'provisionway': 'A', 'entry': [{'material': 40, 'fallpricescale': 0.1}]},"
                + "{'id': 403, 'number': 'S3', 'calorg': 11, 'costaccount': 21, 'provisionway': 'A', 'entry': [{'material': 40, 'fallpricescale': 0.1}]},"
                + "{'id': 404, 'number': 'S4', 'calorg': 11, 'provisionway': 'A', 'entry': [{'material': 40, 'fallpricescale': 0.1}]},"
                + "{'id': 405, 'number': 'S5', 'calorg': 12, 'provisionway': 'B', 'setdimension': ',warehouse,',"
                + " 'entry': [{'material': 40, 'fallpricescale': 0.1, 'unitrealizableamount': -5}]},"
                + "{'id': 406, 'number': 'S6', 'calorg': 12, 'provisionway': 'A', 'enableshelflife': true,"
                + " 'entry': [{'material': 41, 'fallpricescale': 0.1}, {'material': 40, 'fallpricescale': 0.2}]},"
                + "{'id': 407, 'number': 'S7', 'calorg': 12, 'provisionway': 'A', 'setdimension': ',warehouse,',"
                + " 'entry': [{'material': 41, 'fallpricescale': 0.1, 'warehouse': 50}, {'material': 42, 'unitrealizableamount': 3, 'warehouse': 50}]},"
                // material 43 is shelf-life managed in org 10 only
                + "{'id': 408, 'number': 'S8', 'calorg': 12, 'provisionway': 'A', 'setdimension': ',storageorgunit,', 'enableshelflife': true,"
                + " 'entry': [{'material': 43, 'fallpricescale': 0.1, 'storageorgunit': 11}, {'material': 43, 'fallpricescale': 0.1, 'storageorgunit': 10}]}]}}");
        String conflict = "同一核算组织不允许既按“核算组织”又按“核算组织+成本账簿”设置，请修改。";
        // S1 and S2 set org 10 by org alone and by org plus book, and S4 sets org 11 by org alone
        // against stored S3, which gives conflicts for 401, 402 and 404. S5 draws four row-1
        // messages: no material group, both a value and a scale, a value of -5, and no warehouse.
        // Material 40 on S6's row 2 has no shelf-life info, and S8's row 1 uses storage org 11,
        // where material 43 is not managed. S7 gives each row one of scale or value plus the
        // warehouse, so it is saved.
        assertResult(run("cal_fallprice_setting", "save", 401L, 402L, 404L, 405L, 406L, 407L, 408L), conflict + " | " + conflict + " | " + conflict
                + " | 第1行分录物料分类未填。 | 第1行分录单位可变现净值、跌价比例，只能维护一个。"
                + " | 第1行分录的单位可变现净值字段不能为负数。 | 第1行分录请填写设置维度勾选字段。"
                + " | 第2行分录非保质期物料不能维护保质期信息。 | 第1行分录非保质期物料不能维护保质期信息。", 407L);
    }

    @Test
    public void settingSaveFlagsEveryConflictingSettingButNotTheStoredCopyOfAnEditedOne() {
        // Setting template taking the number suffix, the org, then extra fields that start with a
        // comma.
        String setting = "{'number': 'S%d', 'calorg': %d%s, 'provisionway': 'A', 'entry': [{'material': 40, 'fallpricescale': 0.1}]}";
        // Stored S3 (id 403) sets org 11 with book 21.
        data("{'records': {" + BASE + "'cal_fallprice_setting': [" + String.format(setting, 3, 11, ", 'id': 403, 'costaccount': 21") + "]}}");
        String conflict = "同一核算组织不允许既按“核算组织”又按“核算组织+成本账簿”设置，请修改。";
        // The edited S3 keeps id 403 but drops its book and is saved, because the stored copy it
        // replaces is not counted against it. In org 12, S12 with book 20 clashes with S11 and
        // S13, which set the org alone, and all three are flagged.
        assertResult(runOn("cal_fallprice_setting", "save", null, "[" + String.format(setting, 3, 11, ", 'id': 403") + ","
                + String.format(setting, 11, 12, "") + "," + String.format(setting, 12, 12, ", 'costaccount': 20") + ","
                + String.format(setting, 13, 12, "") + "]"), conflict + " | " + conflict + " | " + conflict, 403L);
    }
}
