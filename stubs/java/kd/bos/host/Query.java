// Stand-in for the host platform's query engine: runs a select list and filters over the stored
// records of an entity. Entry (and multi-basedata) rows that the select list or the filters name
// are joined in, one result row per entry row; basedata fields give their id.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    /** One item of a select list: a path or a constant, and its name in the result. */
    public static final class Item {
        final String path;
        final Object constant;
        final String alias;

        Item(String path, Object constant, String alias) {
            this.path = path;
            this.constant = constant;
            this.alias = alias;
        }
    }

    private final MainEntityType type;
    private final List<Item> items = new ArrayList<>();
    private final QFilter[] filters;
    private final List<String> binds = new ArrayList<>();
    private final Map<String, String> rewrites = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public Query(String entity, String selectFields, QFilter[] filters) {
        this.type = EntityMetadataCache.getDataEntityType(entity);
        this.filters = filters == null ? new QFilter[0] : filters;
        if (selectFields != null) {
            for (String raw : selectFields.split(",")) {
                String s = raw.trim();
                if (s.isEmpty()) {
                    continue;
                }
                String[] parts = s.split("\\s+");
                String expr = parts[0];
                String alias = parts.length >= 3 && "as".equalsIgnoreCase(parts[1]) ? parts[2] : parts.length == 2 ? parts[1] : expr;
                Object constant = null;
                if (expr.startsWith("'")) {
                    constant = expr.substring(1, expr.length() - 1);
                } else if (Character.isDigit(expr.charAt(0)) || expr.startsWith("-")) {
                    constant = expr.contains(".") ? (Object) new java.math.BigDecimal(expr) : (Object) Long.parseLong(expr);
                }
                items.add(new Item(constant == null ? expr : null, constant, alias));
            }
        }
        Set<String> paths = new LinkedHashSet<>();
        for (Item i : items) {
            if (i.path != null) {
                paths.add(i.path);
            }
        }
        for (QFilter f : this.filters) {
            if (f != null) {
                f.collectProperties(paths);
            }
        }
        for (String p : paths) {
            plan(p);
        }
    }

    /**
     * Finds the entry rows that a path passes through, and the entry of a field named without it. A
     * path whose first part is no field of the entity or of its entries is refused, as the platform does.
     */
    private void plan(String path) {
        DynamicObjectType cur = type;
        String prefix = "";
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length && cur != null; i++) {
            IDataEntityProperty p = cur.getProperty(segs[i]);
            if (p == null && cur == type && i == 0) {
                for (Map.Entry<String, DynamicObjectType> e : type.getEntryTypes().entrySet()) {
                    if (e.getValue().findProperty(segs[0]) != null) {
                        rewrites.put(path, e.getKey() + "." + path);
                        plan(e.getKey() + "." + path);
                        return;
                    }
                }
                throw new IllegalArgumentException("unknown field " + segs[0] + " of " + type.getName());
            }
            String key = prefix + segs[i];
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                if (!binds.contains(key)) {
                    binds.add(key);
                }
                cur = p instanceof EntryProp ? ((EntryProp) p).getItemType() : Store.mulBasedataType((MulBasedataProp) p);
            } else if (p instanceof BasedataProp) {
                String ref = ((BasedataProp) p).getBaseEntityId();
                cur = EntityMetadataCache.exists(ref) ? EntityMetadataCache.getDataEntityType(ref) : null;
                prefix = null;
            } else {
                cur = null;
            }
            if (prefix == null) {
                break;
            }
            prefix = key + ".";
        }
    }

    /** The property at the end of a path, or null. */
    private IDataEntityProperty propertyOf(String path) {
        path = rewrites.getOrDefault(path, path);
        DynamicObjectType cur = type;
        IDataEntityProperty p = null;
        for (String seg : path.split("\\.")) {
            if (cur == null) {
                return null;
            }
            p = cur.getProperty(seg);
            if (p instanceof EntryProp) {
                cur = ((EntryProp) p).getItemType();
            } else if (p instanceof MulBasedataProp) {
                cur = Store.mulBasedataType((MulBasedataProp) p);
            } else if (p instanceof BasedataProp) {
                String ref = ((BasedataProp) p).getBaseEntityId();
                cur = EntityMetadataCache.exists(ref) ? EntityMetadataCache.getDataEntityType(ref) : null;
            } else {
                cur = null;
            }
        }
        return p;
    }

    private Object resolve(DynamicObject record, Map<String, DynamicObject> bound, String path) {
        path = rewrites.getOrDefault(path, path);
        Object cur = record;
        String prefix = "";
        String[] segs = path.split("\\.");
        for (int i = 0; i < segs.length; i++) {
            String key = prefix == null ? null : prefix + segs[i];
            Object v;
            if (key != null && bound.containsKey(key)) {
                v = bound.get(key);
                if (v == null) {
                    return null;
                }
                if (i == segs.length - 1) {
                    DynamicObject row = (DynamicObject) v;
                    return row.getDataEntityType().getProperty("fbasedataid") != null ? row.get("fbasedataid") : row.getPkValue();
                }
            } else {
                v = ((DynamicObject) cur).get(segs[i]);
                if (v instanceof DynamicObjectCollection) {
                    DynamicObjectCollection rows = (DynamicObjectCollection) v;
                    v = rows.isEmpty() ? null : rows.get(0);
                }
                if (i == segs.length - 1) {
                    return v;
                }
                if (!(v instanceof DynamicObject)) {
                    return null;
                }
                if (((DynamicObject) cur).getDataEntityType() != null
                        && ((DynamicObject) cur).getDataEntityType().getProperty(segs[i]) instanceof BasedataProp) {
                    prefix = null;
                }
            }
            cur = v;
            prefix = prefix == null ? null : key + ".";
        }
        return cur;
    }

    private List<Map<String, DynamicObject>> expand(DynamicObject record) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
        for (String key : binds) {
            int dot = key.lastIndexOf('.');
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                DynamicObject owner = dot < 0 ? record : combo.get(key.substring(0, dot));
                List<DynamicObject> rows = owner == null ? Collections.<DynamicObject>emptyList()
                        : owner.getDynamicObjectCollection(key.substring(dot + 1));
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> c = new TreeMap<>(combo);
                    c.put(key, null);
                    next.add(c);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> c = new TreeMap<>(combo);
                    c.put(key, row);
                    next.add(c);
                }
            }
            combos = next;
        }
        return combos;
    }

    private List<DynamicObject> candidates() {
        for (QFilter f : filters) {
            if (f != null && "id".equalsIgnoreCase(f.getProperty()) && f.toString().indexOf(" and (") < 0
                    && f.toString().indexOf(" or (") < 0 && ("=".equals(f.getCP()) || "in".equals(f.getCP()))) {
                List<Object> ids = new ArrayList<>();
                Object v = f.getValue();
                if (v instanceof java.util.Collection) {
                    ids.addAll((java.util.Collection<?>) v);
                } else if (v instanceof Object[]) {
                    Collections.addAll(ids, (Object[]) v);
                } else if (v != null) {
                    ids.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                ids.removeIf(o -> o == null || !o.toString().matches("-?\\d+"));
                return Store.get().load(type, new ArrayList<>(new LinkedHashSet<>(ids)));
            }
        }
        return Store.get().load(type, Store.get().allIds(type));
    }

    /** The records that have at least one row passing the filters. */
    public List<DynamicObject> records() {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject record : candidates()) {
            for (Map<String, DynamicObject> combo : expand(record)) {
                if (passes(record, combo)) {
                    out.add(record);
                    break;
                }
            }
        }
        return out;
    }

    private boolean passes(DynamicObject record, Map<String, DynamicObject> combo) {
        for (QFilter f : filters) {
            if (f != null && !f.test(p -> resolve(record, combo, p))) {
                return false;
            }
        }
        return true;
    }

    /** The result rows, by item name. */
    public List<Map<String, Object>> rows(String orderBy, int top) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject record : candidates()) {
            for (Map<String, DynamicObject> combo : expand(record)) {
                if (!passes(record, combo)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (Item i : items) {
                    Object v = i.path == null ? i.constant : resolve(record, combo, i.path);
                    row.put(i.alias, v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                }
                out.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] keys = orderBy.split(",");
            out.sort((a, b) -> {
                for (String k : keys) {
                    String[] parts = k.trim().split("\\s+");
                    int c = QFilter.compareValues(a.get(parts[0]), b.get(parts[0]));
                    if (c != 0) {
                        return parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? -c : c;
                    }
                }
                return 0;
            });
        }
        return top > 0 && out.size() > top ? new ArrayList<>(out.subList(0, top)) : out;
    }

    /** The rows as records of a flat type named after the entity. */
    public DynamicObjectCollection collection(String orderBy, int top) {
        DynamicObjectType flat = new DynamicObjectType(type.getName());
        DynamicObjectCollection result = new DynamicObjectCollection(flat, null);
        for (Map<String, Object> row : rows(orderBy, top)) {
            DynamicObject o = new DynamicObject(flat);
            for (Map.Entry<String, Object> e : row.entrySet()) {
                o.getValues().put(e.getKey(), e.getValue());
            }
            result.add(o);
        }
        return result;
    }

    public DataSet dataSet(String orderBy, int top) {
        String[] names = new String[items.size()];
        DataType[] types = new DataType[items.size()];
        // An empty basedata field reads as id 0, as its column holds it.
        boolean[] zeroIfEmpty = new boolean[items.size()];
        List<Map<String, Object>> rows = rows(orderBy, top);
        for (int k = 0; k < items.size(); k++) {
            Item i = items.get(k);
            names[k] = i.alias;
            IDataEntityProperty p = i.path == null ? null : propertyOf(i.path);
            types[k] = p instanceof FieldProp ? dataType(((FieldProp) p).getKind())
                    : DataType.of(i.constant != null ? i.constant : rows.isEmpty() ? null : rows.get(0).get(i.alias));
            zeroIfEmpty[k] = p instanceof FieldProp && ("basedata".equals(((FieldProp) p).getKind())
                    || "long".equals(((FieldProp) p).getKind()));
        }
        List<Object[]> data = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object[] values = row.values().toArray();
            for (int k = 0; k < values.length; k++) {
                if (values[k] == null && zeroIfEmpty[k]) {
                    values[k] = 0L;
                }
            }
            data.add(values);
        }
        return new MemDataSet(new RowMeta(names, types), data);
    }

    static DataType dataType(String kind) {
        switch (kind) {
            case "basedata": case "long": case "mulbasedata": case "entry": return DataType.LongType;
            case "integer": return DataType.IntegerType;
            case "decimal": return DataType.BigDecimalType;
            case "boolean": return DataType.BooleanType;
            case "date": return DataType.TimestampType;
            default: return DataType.StringType;
        }
    }

}
