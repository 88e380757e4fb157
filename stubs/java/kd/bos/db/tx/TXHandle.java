// Stand-in for the host platform's transactions: one opened transaction (or savepoint).
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.Savepoint;

public class TXHandle implements AutoCloseable {
    final Connection conn;
    final boolean outer;
    Savepoint savepoint;
    boolean rollback;
    private boolean closed;

    TXHandle(Connection conn, boolean outer) {
        this.conn = conn;
        this.outer = outer;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!closed && conn != null) {
            closed = true;
            TX.end(this);
        }
    }
}
