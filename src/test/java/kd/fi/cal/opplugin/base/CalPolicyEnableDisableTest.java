/*
 * Checks bizenable and bizdisable of calc policies: a policy already in the target state is
 * refused with a message, and the other one passes. Enabling clears the disabling user and time.
 * Disabling stores current user 7 and a time.
 */
package kd.fi.cal.opplugin.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cal.opplugin.HostTestCase;

public class CalPolicyEnableDisableTest extends HostTestCase {
    private static final String DATA = "{'user': 7, 'records': {"
            + "'bos_user': [{'id': 7, 'number': 'u7'}],"
            + "'cal_bd_calpolicy': [{'id': 1, 'number': 'P1', 'enable': '1'},"
            + " {'id': 2, 'number': 'P2', 'enable': '0', 'forbidden': 7, 'forbiddentime': '2026-01-01'}]}}";

    @Test
    public void enableRefusesEnabledPolicyAndClearsDisableFieldsOfOthers() {
        data(DATA);
        // Policy 1 is already enabled. Policy 2, disabled by user 7, is the only pk that passes.
        assertResult(run("cal_bd_calpolicy", "bizenable", 1L, 2L), "数据已是启用状态。", 2L);
        DynamicObject p2 = stored("cal_bd_calpolicy", 2L);
        assertEquals("1", p2.getString("enable"));
        assertEquals(null, p2.getDynamicObject("forbidden"));
        assertEquals(null, p2.getDate("forbiddentime"));
    }

    @Test
    public void disableStoresCurrentUserAndRefusesDisabledPolicy() {
        data(DATA);
        assertResult(run("cal_bd_calpolicy", "bizdisable", 1L, 2L), "数据已是禁用状态。", 1L);
        DynamicObject p1 = stored("cal_bd_calpolicy", 1L);
        assertEquals("0", p1.getString("enable"));
        assertEquals(7L, p1.getLong("forbidden.id"));
        assertNotNull(p1.getDate("forbiddentime"));
    }
}
