package kd.fi.cal.opplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.cal.opplugin.HostTestCase;

public class CalPolicyEnableDisableTest extends HostTestCase {
    private static final String DATA = "{'user': 7, 'records': {"
            + "'bos_user': [{'id': 7, 'number': 'u7'}],"
            + "'cal_bd_calpolicy': [{'id': 1, 'number': 'P1', 'enable': '1'},"
            + " {'id': 2, 'number': 'P2', 'enable': '0', 'forbidden': 7, 'forbiddentime': '2026-01-01'}]}}";

    @Test
    public void enableRefusesEnabledPolicyAndClearsDisableFieldsOfOthers() {
        data(DATA);
        OperationResult result = run("cal_bd_calpolicy", "bizenable", 1L, 2L);
        assertEquals(Arrays.asList(2L), pks(result));
        assertEquals("数据已是启用状态。", messages(result));
        DynamicObject p2 = stored("cal_bd_calpolicy", 2L);
        assertEquals("1", p2.getString("enable"));
        assertEquals(null, p2.getDynamicObject("forbidden"));
        assertEquals(null, p2.getDate("forbiddentime"));
    }

    @Test
    public void disableStoresCurrentUserAndRefusesDisabledPolicy() {
        data(DATA);
        OperationResult result = run("cal_bd_calpolicy", "bizdisable", 1L, 2L);
        assertEquals(Arrays.asList(1L), pks(result));
        assertEquals("数据已是禁用状态。", messages(result));
        DynamicObject p1 = stored("cal_bd_calpolicy", 1L);
        assertEquals("0", p1.getString("enable"));
        assertEquals(7L, p1.getLong("forbidden.id"));
        assertNotNull(p1.getDate("forbiddentime"));
    }

    @Test
    public void operationFailsWhenEveryRecordIsRefused() {
        data(DATA);
        OperationResult result = run("cal_bd_calpolicy", "bizenable", 1L);
        assertTrue(!result.isSuccess());
        assertEquals("1", stored("cal_bd_calpolicy", 1L).getString("enable"));
    }
}
