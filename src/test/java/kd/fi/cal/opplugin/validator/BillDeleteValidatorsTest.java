package kd.fi.cal.opplugin.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cal.opplugin.HostTestCase;

public class BillDeleteValidatorsTest extends HostTestCase {
    @Test
    public void deleteRefusesBillInInTimeCalculation() {
        data("{'records': {'cal_initbill': ["
                + "{'id': 1, 'billno': 'B1', 'entryentity': [{'entrystatus': 'A'}, {'entrystatus': 'D'}]},"
                + "{'id': 2, 'billno': 'B2', 'entryentity': [{'entrystatus': 'E'}]},"
                + "{'id': 3, 'billno': 'B3', 'entryentity': [{'entrystatus': 'A'}]}]}}");
        OperationResult result = run("cal_initbill", "delete", 1L, 2L, 3L);
        assertEquals(Arrays.asList(3L), pks(result));
        assertEquals("单据即时核算中，暂时不允许删除，请稍后重试。 | 单据即时核算中，暂时不允许删除，请稍后重试。", messages(result));
        assertNotNull(stored("cal_initbill", 1L));
        assertNull(stored("cal_initbill", 3L));
    }

    @Test
    public void deleteRefusesSystemMadeAdjustAndDiffBills() {
        data("{'records': {'cal_costadjust_subentity': ["
                + "{'id': 1, 'entryentity': [{'srcbizentityobject': 'aca_wipadjustbill'}]},"
                + "{'id': 2, 'entryentity': [{'srcbizentityobject': 'im_purinbill'}]}],"
                + "'cal_stdcostdiffbill': [{'id': 3, 'entryentity': [{'srcbizentityobject': 'sca_finishdiffbill'}]},"
                + "{'id': 4, 'entryentity': [{'srcbizentityobject': 'sca_unabsorbdiff'}]}]}}");
        OperationResult adjust = run("cal_costadjust_subentity", "delete", 1L, 2L);
        assertEquals(Arrays.asList(2L), pks(adjust));
        assertEquals("系统生成的成本调整单不允许手工删除。", messages(adjust));
        assertNull(stored("cal_costadjust_subentity", 2L));
        OperationResult diff = run("cal_stdcostdiffbill", "delete", 3L, 4L);
        assertEquals(Arrays.asList(), pks(diff));
        assertNotNull(stored("cal_stdcostdiffbill", 3L));
    }
}
