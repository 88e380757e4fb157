/*
 * Collects the distinct cost account ids of the bills in the operation and rebuilds the sort and
 * grouping results for those accounts. AcctGroupModelHelper.isNewGroupModel picks the path: the
 * async AutoSortServic call for the new group model, AutoSortHelperNew otherwise.
 */
package kd.fi.cal.opplugin.bill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.fi.cal.business.autosort.AutoSortHelperNew;
import kd.fi.cal.business.calculate.billgroup.AutoSortServic;
import kd.fi.cal.common.helper.AcctGroupModelHelper;

/**
 * 按成本账簿ID集合重构模型和分组
 */
public class RebuildDomainAndSortByAcctIdsOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("costaccount");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] billDycs = e.getDataEntities();
        //去重
        Set<Long> acctIds = new HashSet<>(16);
        for (DynamicObject billDyc : billDycs) {
            // The id is read from costaccount_id, and bills that share an account collapse into
            // one set entry.
            long acctId = billDyc.getLong("costaccount_id");
            acctIds.add(acctId);
        }
        // With no bills there are no account ids, and the method returns before calling either
        // sort service.
        if (acctIds.isEmpty()) {
            return;
        }

        // 是否是新分组模型
        if (AcctGroupModelHelper.isNewGroupModel()) {
            AutoSortServic sortService = new AutoSortServic();
            sortService.sortByAsyncByAccountId(acctIds);
        } else {
            // The operation's class name is passed as a string argument to the rebuild call.
            new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(acctIds, "RebuildDomainAndSortByAcctIdsOp");
        }
    }
}
