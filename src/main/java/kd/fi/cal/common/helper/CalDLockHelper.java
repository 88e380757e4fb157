package kd.fi.cal.common.helper;

import java.util.List;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;

/**
 * Distributed-lock helpers of the cost-accounting module.
 */
public class CalDLockHelper {

    /**
     * Closes the locks when the current transaction ends (commit or rollback), so a lock taken
     * inside an operation is held until its data is committed.
     */
    public static void releaseLockAfterTxEnd(List<DLock> locks) {
        // The listener runs on both commit and rollback, so the locks are closed however the
        // transaction ends.
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onEnded(boolean rollbacked) {
                for (DLock lock : locks) {
                    lock.close();
                }
            }
        });
    }
}
