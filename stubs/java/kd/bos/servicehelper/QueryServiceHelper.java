// Stand-in for the host platform's query service: flat rows of the select list, over the stand-in's store.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return new Query(entity, selectFields, filters).collection(null, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new Query(entity, selectFields, filters).collection(null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !new Query(entity, "id", filters).records().isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter("id", "=", pk).toArray());
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new Query(entity, selectFields, filters).dataSet(orderBy, -1);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return new Query(entity, selectFields, filters).dataSet(orderBy, top);
    }


    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new Query(entity, selectFields, filters).collection(orderBy, -1);
    }
}
