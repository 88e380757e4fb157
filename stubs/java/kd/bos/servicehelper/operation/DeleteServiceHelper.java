// Stand-in for the host platform's delete service: removes the matching records from the store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject o : new Query(entity, null, filters).records()) {
            pks.add(o.getPkValue());
        }
        Store.get().delete(EntityMetadataCache.getDataEntityType(entity), pks);
        return pks.size();
    }
}
