// Part of the host stand-in: turns JSON into records (data files, import rows) and records into JSON
// (the runner's output). Base data is given as an id, {"id": ...} or {"number": ...}; entries and
// multi-basedata fields as arrays; dates as "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss".
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class Records {
    private Records() {
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject fromJson(DynamicObjectType type, Map<String, Object> json) {
        DynamicObject o = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String name = e.getKey();
            Object v = e.getValue();
            IDataEntityProperty p = type.getProperty(name);
            if (p == null && name.toLowerCase().endsWith("_id")) {
                p = type.getProperty(name.substring(0, name.length() - 3));
            }
            if (p == null) {
                continue;
            }
            if (p instanceof EntryProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object row : (Collection<Object>) v) {
                    rows.add(fromJson(((EntryProp) p).getItemType(), (Map<String, Object>) row));
                }
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                for (Object ref : (Collection<Object>) v) {
                    Long id = refId(((MulBasedataProp) p).getBaseEntityId(), ref);
                    if (id != null) {
                        rows.addNew().set("fbasedataid", id);
                    }
                }
            } else if (p instanceof BasedataProp) {
                o.set(p.getName(), refId(((BasedataProp) p).getBaseEntityId(), v));
            } else {
                o.set(p.getName(), value((FieldProp) p, v));
            }
        }
        return o;
    }

    @SuppressWarnings("unchecked")
    private static Long refId(String entity, Object v) {
        if (v == null || "".equals(v)) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) v;
            if (m.get("id") != null) {
                return ((Number) m.get("id")).longValue();
            }
            if (m.get("number") != null) {
                DynamicObject found = QueryServiceHelper.queryOne(entity, "id", new QFilter("number", "=", m.get("number")).toArray());
                return found == null ? null : found.getLong("id");
            }
            return null;
        }
        return Long.parseLong(v.toString());
    }

    private static Object value(FieldProp p, Object v) {
        if (v == null) {
            return null;
        }
        switch (p.getKind()) {
            case "decimal": return new BigDecimal(v.toString());
            case "integer": return ((Number) v).intValue();
            case "long": return ((Number) v).longValue();
            case "boolean": return v instanceof Boolean ? v : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
            case "date":
                if (v instanceof Date) {
                    return v;
                }
                String s = v.toString();
                try {
                    return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
                } catch (ParseException ex) {
                    throw new IllegalArgumentException("bad date " + s, ex);
                }
            default: return v.toString();
        }
    }

    /** A record as JSON: base data as {id, number}, entries as arrays, dates as text. */
    public static JSONObject toJson(DynamicObject o) {
        JSONObject json = new JSONObject(true);
        DynamicObjectType type = o.getDataEntityType();
        for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
            IDataEntityProperty p = type == null ? null : type.getProperty(e.getKey());
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(p instanceof MulBasedataProp ? ref(row.getDynamicObject("fbasedataid")) : toJson(row));
                }
                json.put(e.getKey(), rows);
            } else if (v instanceof DynamicObject) {
                json.put(e.getKey(), ref((DynamicObject) v));
            } else if (v instanceof Date) {
                json.put(e.getKey(), new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
            } else if (v instanceof BigDecimal) {
                json.put(e.getKey(), ((BigDecimal) v).stripTrailingZeros().toPlainString());
            } else {
                json.put(e.getKey(), v);
            }
        }
        return json;
    }

    private static Object ref(DynamicObject ref) {
        if (ref == null) {
            return null;
        }
        JSONObject json = new JSONObject(true);
        json.put("id", ref.getPkValue());
        if (ref.getDataEntityType().getProperty("number") != null) {
            json.put("number", ref.getString("number"));
        }
        return json;
    }
}
