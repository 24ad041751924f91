// Stand-in for the host platform's transaction handle (plain in-memory replacement, not the real API).
package kd.bos.db.tx;

import kd.bos.host.HostStore;

/**
 * A new, independent transaction over the in-memory store: closing a handle marked for rollback
 * undoes what changed since it opened; otherwise its changes stay, even if an enclosing
 * transaction later rolls back.
 */
public class TXHandle implements AutoCloseable {

    private boolean rollback;

    TXHandle() {
        HostStore.begin();
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            HostStore.rollback();
        } else {
            HostStore.commit(true);
        }
    }
}
