// Stand-in for the host platform's kd.bos.db.tx.TXHandle: a transaction over the in-memory store; when marked for
// rollback, closing it puts the store back as it was when the transaction began.
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.EntityStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Long, DynamicObject>> snapshot = EntityStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            EntityStore.restore(snapshot);
        }
    }
}
