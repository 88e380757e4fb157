// Stand-in for the host platform's transactions: told when the outer transaction ends.
package kd.bos.db.tx;

public interface CommitListener {
    default void onCommitted() {
    }

    default void onEnded(boolean rollbacked) {
    }
}
