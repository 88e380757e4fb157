// Stand-in for the host platform's data API: one record or entry row. Property names ignore case;
// getters take dotted paths through referred records and entries, and the "<field>_id" form.
// A referred record is read from the store the first time one of its fields other than id is read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final DataEntityState state = new DataEntityState();
    private final java.util.Set<String> dirty = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    private Object lazyPk;
    private DynamicObject parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                if (p instanceof EntryProp) {
                    values.put(p.getName(), new DynamicObjectCollection(((EntryProp) p).getItemType(), this));
                } else if (p instanceof MulBasedataProp) {
                    values.put(p.getName(), new DynamicObjectCollection(Store.mulBasedataType((MulBasedataProp) p), this));
                } else if (p instanceof FieldProp) {
                    values.put(p.getName(), ((FieldProp) p).getDefaultValue());
                }
            }
        }
    }

    /** A reference to a stored record that is read when one of its fields is first needed. */
    public static DynamicObject reference(DynamicObjectType type, Object pk) {
        DynamicObject ref = new DynamicObject(type);
        ref.values.put("id", pk);
        ref.lazyPk = pk;
        return ref;
    }

    private void ensureLoaded(String name) {
        if (lazyPk != null && !"id".equalsIgnoreCase(name)) {
            Object pk = lazyPk;
            lazyPk = null;
            Store.get().fill(this, pk);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public DynamicObject getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The stored values by property name (no lazy read). */
    public Map<String, Object> getValues() {
        ensureLoaded("");
        return values;
    }

    public Object get(String name) {
        ensureLoaded(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return null;
        }
        if (name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            String prop = name.substring(0, name.length() - 3);
            if (values.containsKey(prop)) {
                Object v = values.get(prop);
                return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
            }
        }
        return null;
    }

    public void set(String name, Object value) {
        ensureLoaded(name);
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                ((DynamicObject) head).set(name.substring(dot + 1), value);
            }
            return;
        }
        IDataEntityProperty prop = type == null ? null : type.getProperty(name);
        if (prop == null && type != null && name.length() > 3 && name.toLowerCase().endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                prop = ref;
                name = ref.getName();
            }
        }
        if (prop instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            long pk = value instanceof Number ? ((Number) value).longValue()
                    : value.toString().isEmpty() ? 0L : Long.parseLong(value.toString());
            value = pk == 0L ? null : Store.reference(((BasedataProp) prop).getBaseEntityId(), pk);
        }
        if (value == null && prop instanceof FieldProp) {
            value = ((FieldProp) prop).getDefaultValue();
        }
        if (value instanceof DynamicObjectCollection && prop != null) {
            DynamicObjectCollection target = getDynamicObjectCollection(name);
            if (target != value) {
                target.clear();
                target.addAll((DynamicObjectCollection) value);
            }
            return;
        }
        values.put(name, value);
        dirty.add(name);
    }

    /** Whether the property was set since the record was read or stored. */
    public boolean isDirty(String name) {
        return dirty.contains(name);
    }

    public void clearDirty() {
        dirty.clear();
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    /** A text in the user's language; this stand-in keeps one language, the stored text. */
    public ILocaleString getLocaleString(String name) {
        return new LocaleString(getString(name));
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || "".equals(v)) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(v.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The rows of an entry or multi-basedata field; an empty field gives an empty, live collection. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(null, this);
        if (name.indexOf('.') < 0) {
            values.put(name, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return (type == null ? "" : type.getName()) + values;
    }
}
