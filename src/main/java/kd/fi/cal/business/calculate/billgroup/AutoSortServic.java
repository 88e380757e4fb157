package kd.fi.cal.business.calculate.billgroup;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.threads.ThreadPools;
import kd.fi.cal.business.autosort.AutoSortHelperNew;

/**
 * Re-sorting of cost accounts in the new group model. The real service is a large asynchronous
 * engine; this is its smallest real form: once the current transaction has committed, a pool task
 * rebuilds the stored sort results of the given cost accounts from their stored cost records
 * (see {@link AutoSortHelperNew}).
 */
public class AutoSortServic {

    public void sortByAsyncByAccountId(Set<Long> costAccountIds) {
        if (costAccountIds == null || costAccountIds.isEmpty()) {
            return;
        }
        // A copy, so changes the caller makes to its set after this call do not reach the deferred
        // rebuild.
        final Set<Long> acctIds = new HashSet<>(costAccountIds);
        // The rebuild runs only once the transaction commits, so it reads the cost records this
        // transaction saved.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                // One rebuild at a time: the delete-and-save of one must not interleave with another's.
                ThreadPools.executeOnce("sortByAsyncByAccountId", () -> {
                    // The distributed lock is released by try-with-resources even when the rebuild
                    // throws.
                    try (DLock lock = DLock.createReentrant("fi-cal-sortByAsyncByAccountId", "sortByAsyncByAccountId")) {
                        lock.lock();
                        new AutoSortHelperNew().rebuildAllSortResultByCostAccounts(acctIds, "sortByAsyncByAccountId");
                    }
                });
            }
        });
    }
}
