/*
 * Checks the save and enable operations of cost accounts and cost account types against one shared
 * fixture. Each test loads DATA, runs an operation, then checks the operation result together with
 * the stored records, the "cal" app cache and the database parameters the operation leaves behind.
 * Account 41 is the enabled main account and ranges 51–53 point at it, so any change to it meets
 * the used-record checks. Account 42 is disabled and no range points at it.
 */
package kd.fi.cal.opplugin.base;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cal.common.helper.CalDbParamServiceHelper;
import kd.fi.cal.opplugin.HostTestCase;

/** Saving cost accounts and cost account types. */
public class CostAccountSaveTest extends HostTestCase {
    /**
     * These are the field pairs that both stored accounts share: org 1, divide basis 31, book type
     * 95, system 99 and policy 98. They are spliced into JSON, so a record built from them differs
     * from the stored one only in the fields written next to them.
     */
    private static final String ACCOUNT = "'calorg': 1, 'dividebasis': 31, 'booktype': 95, 'calsystem': 99, 'calpolicy': 98";
    /**
     * Accounting system 99 lists orgs 1 and 5, so a save may name either org. Ranges 51 and 52 are
     * enabled and audited, while range 53 is disabled. Of the two balance rules, only the second
     * starts enabled.
     */
    private static final String DATA = "{'records': {"
            + "'bos_org_pattern': [{'id': 91, 'patterntype': '1'}],"
            + "'bos_org': [{'id': 1, 'number': 'CO1', 'orgpattern': 91, 'taxpayertype': '1'}, {'id': 5, 'number': 'CO2', 'orgpattern': 91, 'taxpayertype': '1'}],"
            + "'bd_accountingsys': [{'id': 99, 'enable': '1', 'status': 'C', 'bizorgentry': [{'bizacctorg': 1}, {'bizacctorg': 5}]}],"
            + "'cal_bd_costaccounttype': [{'id': 95, 'number': 'BT1', 'groupcosttype': 'a', 'isingroup': true},"
            + " {'id': 96, 'number': 'BT2', 'groupcosttype': 'b', 'isingroup': true}],"
            + "'cal_bd_calpolicy': [{'id': 97, 'calbycostelement': false}, {'id': 98, 'calbycostelement': true}],"
            + "'cal_bd_dividebasis': [{'id': 31, 'dividebasis': 'storageorgunit'}, {'id': 32, 'dividebasis': 'warehouse'}],"
            + "'cal_bd_costaccount': [{'id': 41, 'number': 'CA1', " + ACCOUNT + ", 'ismainaccount': true, 'enable': '1'},"
            + " {'id': 42, 'number': 'CA2', " + ACCOUNT + ", 'enable': '0'}],"
            + "'cal_bd_calrange': [{'id': 51, 'costaccount': 41, 'status': 'C', 'enable': '1'},"
            + " {'id': 52, 'costaccount': 41, 'status': 'C', 'enable': '1'}, {'id': 53, 'costaccount': 41, 'status': 'C', 'enable': '0'}],"
            + "'cal_balancerule': [{'id': 1925354803823900672, 'enable': '0'}, {'id': 1169503483590606848, 'enable': '1'}]}}";

    /**
     * Account 41 is saved with divide basis 32 and book type 96 in place of 31 and 95. The test
     * expects the two enabled ranges to go from status C back to A, while disabled range 53 stays
     * at C. Their ids "51,52" should be cached under the option's random id, and one group record
     * should carry type 96's group cost type "b". Both model parameters should be on, and the two
     * balance rules should swap their enable flags.
     */
    @Test
    public void saveWithNewBasisAndBookTypeUnauditsRangesRebuildsGroupsAndSwitchesModels() {
        data(DATA);
        OperateOption option = OperateOption.create();
        // This value is the key under which the test later reads the comma-joined range ids from
        // the "cal" app cache.
        option.setVariableValue("randomid", "r1");
        OperationResult result = runOn("cal_bd_costaccount", "save", option, "[{'id': 41, 'number': 'CA1', 'calorg': 1,"
                + " 'dividebasis': 32, 'booktype': 96, 'calsystem': 99, 'calpolicy': 98, 'ismainaccount': true, 'enable': '1'}]");
        assertEquals(messages(result), Arrays.asList(41L), pks(result));
        assertEquals("A", stored("cal_bd_calrange", 51L).getString("status"));
        assertEquals("A", stored("cal_bd_calrange", 52L).getString("status"));
        assertEquals("C", stored("cal_bd_calrange", 53L).getString("status"));
        assertEquals("51,52", AppCache.get("cal").get("r1", String.class));
        // A null filter returns any group record. DATA has none, so the row found must have been
        // written by this save.
        DynamicObject group = QueryServiceHelper.queryOne("cal_costaccountgrouprecord", "costaccount,groupcosttype", null);
        assertEquals(41L, group.getLong("costaccount"));
        assertEquals("b", group.getString("groupcosttype"));
        assertEquals(true, CalDbParamServiceHelper.getBoolean("bizgroup_model"));
        assertEquals(true, CalDbParamServiceHelper.getBoolean("cal_bal_data_compression"));
        assertEquals("1", stored("cal_balancerule", 1925354803823900672L).getString("enable"));
        assertEquals("0", stored("cal_balancerule", 1169503483590606848L).getString("enable"));
    }

    /**
     * Account 42 comes first and is unchanged, so it is expected to pass alone. Account 41 then
     * moves from org 1 to org 5 while ranges still reference it. It is refused, and its stored
     * calorg stays 1, which shows a refusal later in a batch does not undo or block the earlier
     * record.
     */
    @Test
    public void changingOrgOfUsedAccountAfterUnchangedOneIsRefused() {
        data(DATA);
        assertResult(runOn("cal_bd_costaccount", "save", null, "[{'id': 42, 'number': 'CA2', " + ACCOUNT + ", 'enable': '0'},"
                + " {'id': 41, 'number': 'CA1', 'calorg': 5, 'dividebasis': 31, 'booktype': 95, 'calsystem': 99, 'calpolicy': 98, 'ismainaccount': true, 'enable': '1'}]"),
                "保存失败：CA1已被cal_bd_calrange使用，不允许修改。", 42L);
        assertEquals(1L, stored("cal_bd_costaccount", 41L).getLong("calorg.id"));
    }

    /**
     * The batch is a new type BT9 with no id, then type 95 changing its group cost type from "a"
     * to ",x,", then type 96 leaving the group. Only 95 is refused. The second returned pk is 96,
     * and the stored 95 keeps "a".
     */
    @Test
    public void typeSaveRefusesGroupCostTypeChangeOfUsedTypeAfterNewTypeAndRegroups() {
        data(DATA);
        // Group record 7 belongs to account 42, whose book type is 95. This is what makes type 95
        // count as used.
        data("{'records': {'cal_costaccountgrouprecord': [{'id': 7, 'costaccount': 42}]}}");
        OperationResult result = runOn("cal_bd_costaccounttype", "save", null, "[{'number': 'BT9', 'groupcosttype': 'z'},"
                + " {'id': 95, 'number': 'BT1', 'groupcosttype': ',x,', 'isingroup': true},"
                + " {'id': 96, 'number': 'BT2', 'groupcosttype': 'b', 'isingroup': false}]");
        assertEquals("成本账簿类别已经被引用，账簿类别不允许修改。", messages(result));
        assertEquals(Arrays.asList(96L), pks(result).subList(1, 2));
        assertEquals("a", stored("cal_bd_costaccounttype", 95L).getString("groupcosttype"));
        // 95 was refused and 96 is used by no cost account, so the group records stay as they were.
        assertEquals(true, QueryServiceHelper.exists("cal_costaccountgrouprecord", 7L));
        // Type 95 is saved again with its group cost type unchanged but taken out of the group. It
        // passes, and afterwards no group record exists at all, record 7 included.
        OperationResult regroup = runOn("cal_bd_costaccounttype", "save", null,
                "[{'id': 95, 'number': 'BT1', 'groupcosttype': 'a', 'isingroup': false}]");
        assertEquals(Arrays.asList(95L), pks(regroup));
        assertEquals(false, QueryServiceHelper.exists("cal_costaccountgrouprecord", null));
    }

    /**
     * Three new main accounts for org 5 with the same book type are expected to yield one pk and
     * one refusal each for the other two. CA6 uses policy 97, whose calbycostelement is false, yet
     * enables standard cost. Enabling 42 is refused because account 41, with the same book type
     * and org, is already enabled.
     */
    @Test
    public void saveAndEnableRefuseSecondMainSecondEnabledAndStandardCostWithoutElements() {
        data(DATA);
        // The shared field string leaves out calpolicy, so each record below can choose policy 97
        // or 98.
        String account = "'calorg': 5, 'dividebasis': 31, 'booktype': 95, 'calsystem': 99, 'ismainaccount': true";
        String main = "{'number': 'CA4', " + account + ", 'calpolicy': 98}";
        OperationResult threeMains = runOn("cal_bd_costaccount", "save", null,
                "[" + main + ", " + main.replace("CA4", "CA5") + ", " + main.replace("CA4", "CA7") + "]");
        assertEquals(1, pks(threeMains).size());
        assertEquals("选择的数据中，存在多个同一核算组织都是主账簿的成本账簿。 | 选择的数据中，存在多个同一核算组织都是主账簿的成本账簿。", messages(threeMains));
        OperationResult standardCost = runOn("cal_bd_costaccount", "save", null, "[{'number': 'CA8', 'calorg': 1, 'dividebasis': 31,"
                + " 'booktype': 95, 'calsystem': 99, 'calpolicy': 98}, {'number': 'CA6', " + account + ", 'calpolicy': 97, 'enablestandardcost': true}]");
        assertEquals("目前分项结转为“否”,当成本账簿启用标准成本时，分项结转必须是开启状态。", messages(standardCost));
        assertEquals(1, pks(standardCost).size());
        // Account 42 is enabled by pk alone, and its stored enable flag must remain "0".
        assertResult(run("cal_bd_costaccount", "enable", 42L), "同一账簿类别下相同核算组织的成本账簿只能启用一个。");
        assertEquals("0", stored("cal_bd_costaccount", 42L).getString("enable"));
    }
}
