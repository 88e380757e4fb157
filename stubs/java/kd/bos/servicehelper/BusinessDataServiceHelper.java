// Stand-in for the host platform's data service: loads whole records (with their entries) from the
// stand-in's store; the select list is not needed because every field is read.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /**
     * selectProperties is ignored and every field is loaded, whereas the platform loads only the
     * listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return new Query(entity, null, filters).records().toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Store.get().load((MainEntityType) type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> found = Store.get().load(EntityMetadataCache.getDataEntityType(entity), Arrays.asList(pk));
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * Reads the store directly with no cache, unlike the platform, which may serve a cached copy.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : load(pks, type)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }


    /**
     * orderBy is ignored, so records keep the store's order instead of being sorted.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entity, selectProperties, filters);
    }


    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }


    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return loadFromCache(pks, EntityMetadataCache.getDataEntityType(entity));
    }
}
