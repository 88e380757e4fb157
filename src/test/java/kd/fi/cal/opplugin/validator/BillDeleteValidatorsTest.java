/*
 * Checks the delete validators that refuse bills still in in-time calculation and system-generated
 * cost adjustment or standard cost difference bills, while the other bills in the same batch are
 * removed.
 */
package kd.fi.cal.opplugin.validator;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.fi.cal.opplugin.HostTestCase;

public class BillDeleteValidatorsTest extends HostTestCase {
    @Test
    public void deleteRefusesBillInInTimeCalculation() {
        // An entry with status D blocks bill 1, while bill 2, whose only entry is at A, is
        // deleted.
        data("{'records': {'cal_initbill': ["
                + "{'id': 1, 'billno': 'B1', 'entryentity': [{'entrystatus': 'A'}, {'entrystatus': 'D'}]},"
                + "{'id': 2, 'billno': 'B2', 'entryentity': [{'entrystatus': 'A'}]}]}}");
        assertResult(run("cal_initbill", "delete", 1L, 2L), "单据即时核算中，暂时不允许删除，请稍后重试。", 2L);
        assertNotNull(stored("cal_initbill", 1L));
        assertNull(stored("cal_initbill", 2L));
    }

    @Test
    public void deleteRefusesSystemMadeAdjustAndDiffBills() {
        // The entry's source object decides the outcome: sources aca_wipadjustbill and
        // sca_finishdiffbill are refused, and source im_purinbill is deleted.
        data("{'records': {'cal_costadjust_subentity': ["
                + "{'id': 1, 'entryentity': [{'srcbizentityobject': 'aca_wipadjustbill'}]},"
                + "{'id': 2, 'entryentity': [{'srcbizentityobject': 'im_purinbill'}]}],"
                + "'cal_stdcostdiffbill': [{'id': 3, 'entryentity': [{'srcbizentityobject': 'sca_finishdiffbill'}]}]}}");
        assertResult(run("cal_costadjust_subentity", "delete", 1L, 2L), "系统生成的成本调整单不允许手工删除。", 2L);
        assertNull(stored("cal_costadjust_subentity", 2L));
        assertResult(run("cal_stdcostdiffbill", "delete", 3L), "完工结算差异单和未吸收费用差异单生成的标准成本差异单不允许删除。");
        assertNotNull(stored("cal_stdcostdiffbill", 3L));
    }
}
