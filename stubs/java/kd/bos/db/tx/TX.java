// Stand-in for the host platform's transactions, on the stand-in store's one connection: the outer
// handle commits or rolls back; inner handles are savepoints. Commit listeners run when the outer
// transaction ends.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.host.Store;

public class TX {
    static int depth;
    static final List<CommitListener> LISTENERS = new ArrayList<>();

    /**
     * Nested, this only sets a savepoint, so its work commits with the outer transaction, unlike
     * the platform, where requiresNew runs its own.
     */
    public static TXHandle requiresNew() {
        return open();
    }

    /** Work outside a transaction: nothing to commit or roll back. */
    public static TXHandle notSupported() {
        // Unlike the platform, which suspends the open transaction, this leaves it running.
        return new TXHandle(null, false);
    }

    public static synchronized void addCommitListener(CommitListener listener) {
        if (depth == 0) {
            listener.onCommitted();
            listener.onEnded(false);
        } else {
            LISTENERS.add(listener);
        }
    }

    private static synchronized TXHandle open() {
        Connection conn = Store.get().connection();
        try {
            if (depth++ == 0) {
                conn.setAutoCommit(false);
                return new TXHandle(conn, true);
            }
            TXHandle h = new TXHandle(conn, false);
            h.savepoint = conn.setSavepoint();
            return h;
        } catch (SQLException e) {
            depth--;
            throw new IllegalStateException(e);
        }
    }

    static synchronized void end(TXHandle h) {
        Connection conn = h.conn;
        List<CommitListener> listeners = new ArrayList<>();
        try {
            depth--;
            if (h.outer) {
                if (h.rollback) {
                    conn.rollback();
                } else {
                    conn.commit();
                }
                conn.setAutoCommit(true);
                listeners.addAll(LISTENERS);
                LISTENERS.clear();
            } else if (h.rollback) {
                conn.rollback(h.savepoint);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        for (CommitListener l : listeners) {
            if (!h.rollback) {
                l.onCommitted();
            }
            l.onEnded(h.rollback);
        }
    }


    public static synchronized TXHandle required() {
        return open();
    }
}
