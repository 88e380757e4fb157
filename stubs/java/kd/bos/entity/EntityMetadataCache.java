// Stand-in for the host platform's metadata cache: entity definitions are read from the JSON files
// under metadata/ on the class path (the module's own in src/main/resources, the host's and other
// applications' in stubs/resources).
package kd.bos.entity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class EntityMetadataCache {
    private static Map<String, MainEntityType> types;

    public static synchronized Collection<MainEntityType> getAll() {
        if (types == null) {
            Map<String, MainEntityType> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String file : listDefinitions()) {
                MainEntityType t = parse(read("metadata/" + file));
                map.put(t.getName(), t);
            }
            types = map;
        }
        return types.values();
    }

    public static MainEntityType getDataEntityType(String name) {
        getAll();
        MainEntityType t = types.get(name);
        if (t == null) {
            throw new IllegalArgumentException("no entity definition for " + name);
        }
        return t;
    }

    public static boolean exists(String name) {
        getAll();
        return types.containsKey(name);
    }

    /** A type with only the named properties of the entity; this stand-in gives the whole entity. */
    public static MainEntityType getSubDataEntityType(String name, Collection<String> properties) {
        return getDataEntityType(name);
    }

    private static List<String> listDefinitions() {
        List<String> files = new ArrayList<>();
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                File dir = new File(url.toURI());
                String[] names = dir.list((d, n) -> n.endsWith(".json"));
                if (names != null) {
                    for (String n : names) {
                        files.add(n);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list entity definitions", e);
        }
        return files;
    }

    private static String read(String resource) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(resource)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + resource, e);
        }
    }

    private static MainEntityType parse(String text) {
        JSONObject json = JSON.parseObject(text);
        String name = json.getString("name");
        MainEntityType t = json.getBooleanValue("basedata") ? new BasedataEntityType(name) : new MainEntityType(name);
        // "pk" names the key column when it is not fid, as for an entity kept in an entry's table.
        t.setTable(json.getString("table"), json.containsKey("pk") ? json.getString("pk") : "fid", null);
        addFields(t, json, 0);
        t.setImportPlugin(json.getString("import"));
        JSONObject ops = json.getJSONObject("operations");
        if (ops != null) {
            for (String key : ops.keySet()) {
                JSONObject o = ops.getJSONObject(key);
                MainEntityType.Operation op = new MainEntityType.Operation();
                op.key = key;
                op.type = o.getString("type");
                op.name = o.containsKey("name") ? o.getString("name") : key;
                op.plugins = names(o.getJSONArray("plugins"));
                op.validators = names(o.getJSONArray("validators"));
                t.getOperations().put(key, op);
            }
        }
        return t;
    }

    private static List<String> names(JSONArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    /** Reads "fields" (name: "kind[:arg][@column]" or {type, ref, column, name}) and "entries". */
    private static void addFields(DynamicObjectType t, JSONObject json, int level) {
        t.addProperty(FieldProp.create("id", "long", null, t.getPkColumn(), "id"));
        if (level > 0) {
            t.addProperty(FieldProp.create("seq", "integer", null, "fseq", "seq"));
        }
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String field : fields.keySet()) {
                Object spec = fields.get(field);
                String kind;
                String arg = null;
                String column = null;
                String display = null;
                if (spec instanceof JSONObject) {
                    JSONObject o = (JSONObject) spec;
                    kind = o.getString("type");
                    arg = o.getString("ref");
                    column = o.getString("column");
                    display = o.getString("name");
                } else {
                    kind = spec.toString();
                    int at = kind.indexOf('@');
                    if (at > 0) {
                        column = kind.substring(at + 1);
                        kind = kind.substring(0, at);
                    }
                    int colon = kind.indexOf(':');
                    if (colon > 0) {
                        arg = kind.substring(colon + 1);
                        kind = kind.substring(0, colon);
                    }
                }
                t.addProperty(FieldProp.create(field, kind, arg, column, display));
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                JSONObject e = entries.getJSONObject(entry);
                EntryType et = new EntryType(entry);
                et.setTable(e.getString("table"), level == 0 ? "fentryid" : "fdetailid", t.getPkColumn());
                addFields(et, e, level + 1);
                t.addProperty(new EntryProp(entry, et));
            }
        }
    }
}
