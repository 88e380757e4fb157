// Stand-in for the host platform's save service: stores records in the stand-in's store, without
// running an operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Store.get().save(objects);
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = objects[i].getPkValue();
        }
        return pks;
    }
}
