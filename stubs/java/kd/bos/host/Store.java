// Stand-in for the host platform's data store: every entity is kept in one H2 database (MSSQLServer
// mode), in memory by default or in the file that the system property "cal.db" names. Each entity and
// each entry has its table; columns are f<field>, f<field>id for base data, fid/fentryid/fdetailid for
// keys, so SQL written against the platform's tables reads the same rows that save and load use.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

public final class Store {
    private static Store instance;
    private static final Map<MulBasedataProp, DynamicObjectType> MUL_TYPES = new HashMap<>();
    private final Connection conn;

    private Store(String url) {
        try {
            conn = DriverManager.getConnection(url, "sa", "");
            try (Statement st = conn.createStatement()) {
                st.execute("CREATE SEQUENCE IF NOT EXISTS t_host_id START WITH 1000001");
            }
            for (MainEntityType t : EntityMetadataCache.getAll()) {
                createTables(t);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Store get() {
        if (instance == null) {
            String file = System.getProperty("cal.db");
            instance = new Store(file == null || file.isEmpty()
                    ? "jdbc:h2:mem:cal;MODE=MSSQLServer;DB_CLOSE_DELAY=-1"
                    : "jdbc:h2:file:" + new java.io.File(file).getAbsolutePath() + ";MODE=MSSQLServer");
        }
        return instance;
    }

    /** Drops every table and starts an empty store (for tests). */
    public static synchronized void reset() {
        if (instance != null) {
            try (Statement st = instance.conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
            instance = null;
        }
    }

    public Connection connection() {
        return conn;
    }

    public long newId() {
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR t_host_id")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static DynamicObject reference(String entity, Object pk) {
        DynamicObjectType type = EntityMetadataCache.exists(entity)
                ? EntityMetadataCache.getDataEntityType(entity) : new DynamicObjectType(entity);
        return DynamicObject.reference(type, pk);
    }

    /** The row type of a multi-basedata field: id and fbasedataid. */
    public static synchronized DynamicObjectType mulBasedataType(MulBasedataProp prop) {
        return MUL_TYPES.computeIfAbsent(prop, p -> {
            DynamicObjectType t = new DynamicObjectType(p.getName());
            t.setTable(p.getTableName(), "fpkid", "fid");
            t.addProperty(FieldProp.create("id", "long", null, "fpkid", "id"));
            t.addProperty(FieldProp.create("fbasedataid", "basedata", p.getBaseEntityId(), "fbasedataid", p.getName()));
            return t;
        });
    }

    // ---------------------------------------------------------------- tables

    private void createTables(DynamicObjectType t) throws SQLException {
        if (t.getAlias() == null) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS " + t.getAlias() + " (" + t.getPkColumn() + " BIGINT PRIMARY KEY)");
            if (t.getParentColumn() != null) {
                st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + t.getParentColumn() + " BIGINT DEFAULT 0");
            }
            for (IDataEntityProperty p : t.getProperties()) {
                if (p instanceof EntryProp) {
                    createTables(((EntryProp) p).getItemType());
                } else if (p instanceof MulBasedataProp) {
                    createTables(mulBasedataType((MulBasedataProp) p));
                } else if (!"id".equalsIgnoreCase(p.getName())) {
                    FieldProp f = (FieldProp) p;
                    st.execute("ALTER TABLE " + t.getAlias() + " ADD COLUMN IF NOT EXISTS " + f.getColumn() + " " + sqlType(f));
                }
            }
        }
    }

    private static String sqlType(FieldProp f) {
        switch (f.getKind()) {
            case "basedata": case "long": return "BIGINT DEFAULT 0";
            case "integer": return "INT DEFAULT 0";
            case "decimal": return "DECIMAL(38,10) DEFAULT 0";
            case "boolean": return "BOOLEAN DEFAULT FALSE";
            case "date": return "TIMESTAMP";
            case "multilang": return "VARCHAR";
            default: return "VARCHAR DEFAULT ''";
        }
    }

    private static List<FieldProp> columns(DynamicObjectType t) {
        List<FieldProp> list = new ArrayList<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof FieldProp && !(p instanceof EntryProp) && !(p instanceof MulBasedataProp)) {
                list.add((FieldProp) p);
            }
        }
        return list;
    }

    /** A value as its column holds it. */
    static Object toColumn(FieldProp f, Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        switch (f.getKind()) {
            case "basedata": case "long":
                return v == null || "".equals(v) ? 0L : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
            case "integer":
                return v == null || "".equals(v) ? 0 : v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString());
            case "decimal":
                return v == null || "".equals(v) ? BigDecimal.ZERO : v instanceof BigDecimal ? v : new BigDecimal(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
            case "date":
                return v instanceof Date ? new Timestamp(((Date) v).getTime()) : null;
            case "multilang":
                return v == null || "".equals(v) ? null : v.toString();
            default:
                return v == null ? "" : v.toString();
        }
    }

    /** A column's value as a record holds it. */
    private static Object fromColumn(FieldProp f, Object v) {
        switch (f.getKind()) {
            case "basedata":
                long pk = v == null ? 0L : ((Number) v).longValue();
                return pk == 0L ? null : reference(((BasedataProp) f).getBaseEntityId(), pk);
            case "long": return v == null ? 0L : ((Number) v).longValue();
            case "integer": return v == null ? 0 : ((Number) v).intValue();
            case "decimal": return v == null ? BigDecimal.ZERO : v;
            case "boolean": return v != null && (Boolean) v;
            case "date": case "multilang": return v;
            default: return v == null ? "" : v.toString();
        }
    }

    // ---------------------------------------------------------------- save

    /** Stores the records with their entries; new records and entry rows get their ids. */
    public synchronized void save(DynamicObject[] objects) {
        try {
            for (DynamicObject o : objects) {
                numberRows(o);
                saveRow(o.getDataEntityType(), o, 0L);
                o.getDataEntityState().setFromDatabase(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numbers the entry rows that come without a row number 1..n in each entry, as the form does. */
    public static void numberRows(DynamicObject o) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if (p instanceof EntryProp) {
                int seq = 1;
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    if (row.getInt("seq") == 0) {
                        row.set("seq", seq);
                    }
                    seq++;
                    numberRows(row);
                }
            }
        }
    }

    /**
     * Stores one row and its entries. A row read from the store gets only the fields set since then
     * (as the platform saves changed properties), so values that SQL wrote meanwhile stay; entry rows
     * no longer in the record are removed. Other rows are written whole.
     */
    private void saveRow(DynamicObjectType t, DynamicObject o, long parentPk) throws SQLException {
        boolean stored = o.getDataEntityState().getFromDatabase() && o.getLong("id") != 0L;
        if (o.getLong("id") == 0L) {
            o.set("id", newId());
        }
        long pk = o.getLong("id");
        List<FieldProp> cols = new ArrayList<>();
        for (FieldProp f : columns(t)) {
            if (!stored || (o.isDirty(f.getName()) && !"id".equalsIgnoreCase(f.getName()))) {
                cols.add(f);
            }
        }
        if (stored && !cols.isEmpty()) {
            StringBuilder sets = new StringBuilder();
            for (FieldProp f : cols) {
                sets.append(sets.length() == 0 ? "" : ",").append(f.getColumn()).append(" = ?");
            }
            try (PreparedStatement ps = conn.prepareStatement("UPDATE " + t.getAlias() + " SET " + sets + " WHERE "
                    + t.getPkColumn() + " = ?")) {
                int i = 1;
                for (FieldProp f : cols) {
                    ps.setObject(i++, toColumn(f, o.getValues().get(f.getName())));
                }
                ps.setLong(i, pk);
                stored = ps.executeUpdate() > 0;
            }
            if (!stored) {
                cols = columns(t);
            }
        }
        if (!stored) {
            StringBuilder names = new StringBuilder();
            StringBuilder marks = new StringBuilder();
            for (FieldProp f : cols) {
                names.append(names.length() == 0 ? "" : ",").append(f.getColumn());
                marks.append(marks.length() == 0 ? "?" : ",?");
            }
            if (t.getParentColumn() != null) {
                names.append(',').append(t.getParentColumn());
                marks.append(",?");
            }
            try (PreparedStatement ps = conn.prepareStatement("MERGE INTO " + t.getAlias() + " (" + names + ") KEY("
                    + t.getPkColumn() + ") VALUES (" + marks + ")")) {
                int i = 1;
                for (FieldProp f : cols) {
                    ps.setObject(i++, "id".equalsIgnoreCase(f.getName()) ? pk : toColumn(f, o.getValues().get(f.getName())));
                }
                if (t.getParentColumn() != null) {
                    ps.setLong(i, parentPk);
                }
                ps.executeUpdate();
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicObjectType child = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                    : p instanceof MulBasedataProp ? mulBasedataType((MulBasedataProp) p) : null;
            if (child == null) {
                continue;
            }
            DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
            if (stored && p instanceof EntryProp) {
                java.util.Set<Long> kept = new java.util.HashSet<>();
                for (DynamicObject row : rows) {
                    kept.add(row.getLong("id"));
                }
                for (long old : ids("SELECT " + child.getPkColumn() + " FROM " + child.getAlias() + " WHERE "
                        + child.getParentColumn() + " = ?", pk)) {
                    if (!kept.contains(old)) {
                        deleteRow(child, old);
                    }
                }
            } else {
                deleteChildren(child, pk);
            }
            for (DynamicObject row : rows) {
                if (!(p instanceof EntryProp)) {
                    row.getDataEntityState().setFromDatabase(false);
                }
                saveRow(child, row, pk);
            }
        }
        o.clearDirty();
        o.getDataEntityState().setFromDatabase(true);
    }

    private void deleteRow(DynamicObjectType t, long pk) throws SQLException {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                deleteChildren(((EntryProp) p).getItemType(), pk);
            } else if (p instanceof MulBasedataProp) {
                deleteChildren(mulBasedataType((MulBasedataProp) p), pk);
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + t.getAlias() + " WHERE " + t.getPkColumn() + " = ?")) {
            ps.setLong(1, pk);
            ps.executeUpdate();
        }
    }

    private void deleteChildren(DynamicObjectType t, long parentPk) throws SQLException {
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicObjectType child = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                    : p instanceof MulBasedataProp ? mulBasedataType((MulBasedataProp) p) : null;
            if (child != null) {
                for (long pk : ids("SELECT " + t.getPkColumn() + " FROM " + t.getAlias() + " WHERE " + t.getParentColumn() + " = ?", parentPk)) {
                    deleteChildren(child, pk);
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + t.getAlias() + " WHERE " + t.getParentColumn() + " = ?")) {
            ps.setLong(1, parentPk);
            ps.executeUpdate();
        }
    }

    /** Removes the records with their entries. */
    public synchronized void delete(MainEntityType t, Collection<?> pks) {
        try {
            for (Object pk : pks) {
                long id = pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString());
                for (IDataEntityProperty p : t.getProperties()) {
                    if (p instanceof EntryProp) {
                        deleteChildren(((EntryProp) p).getItemType(), id);
                    } else if (p instanceof MulBasedataProp) {
                        deleteChildren(mulBasedataType((MulBasedataProp) p), id);
                    }
                }
                try (PreparedStatement ps = conn.prepareStatement("DELETE FROM " + t.getAlias() + " WHERE " + t.getPkColumn() + " = ?")) {
                    ps.setLong(1, id);
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- load

    private List<Long> ids(String sql, Object... params) throws SQLException {
        List<Long> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(rs.getLong(1));
                }
            }
        }
        return list;
    }

    /** Every stored id of the entity. */
    public synchronized List<Long> allIds(MainEntityType t) {
        try {
            return ids("SELECT " + t.getPkColumn() + " FROM " + t.getAlias() + " ORDER BY " + t.getPkColumn());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Loads the stored records of the ids, in the order of the ids; unknown ids are left out. */
    public synchronized List<DynamicObject> load(MainEntityType t, Collection<?> pks) {
        try {
            Map<Long, DynamicObject> rows = loadRows(t, pks, t.getPkColumn());
            List<DynamicObject> list = new ArrayList<>();
            for (Object pk : pks) {
                DynamicObject o = rows.get(pk instanceof Number ? ((Number) pk).longValue() : Long.parseLong(pk.toString()));
                if (o != null) {
                    list.add(o);
                }
            }
            return list;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Copies the stored record of the pk into a reference that is read late. */
    public synchronized void fill(DynamicObject target, Object pk) {
        DynamicObjectType t = target.getDataEntityType();
        if (!(t instanceof MainEntityType) || t.getAlias() == null) {
            return;
        }
        List<DynamicObject> found = load((MainEntityType) t, java.util.Collections.singletonList(pk));
        if (!found.isEmpty()) {
            DynamicObject src = found.get(0);
            for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
                target.getValues().put(e.getKey(), e.getValue());
            }
            target.getDataEntityState().setFromDatabase(true);
        }
    }

    private Map<Long, DynamicObject> loadRows(DynamicObjectType t, Collection<?> keys, String keyColumn) throws SQLException {
        Map<Long, DynamicObject> rows = new LinkedHashMap<>();
        if (keys.isEmpty()) {
            return rows;
        }
        Object[] array = new Object[keys.size()];
        int k = 0;
        for (Object key : keys) {
            array[k++] = key instanceof Number ? ((Number) key).longValue() : Long.parseLong(key.toString());
        }
        String order = t.getParentColumn() == null ? t.getPkColumn()
                : (t.getProperty("seq") != null ? "fseq, " : "") + t.getPkColumn();
        List<FieldProp> cols = columns(t);
        try (PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + t.getAlias() + " WHERE " + keyColumn
                + " = ANY(?) ORDER BY " + order)) {
            ps.setObject(1, array);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    DynamicObject o = new DynamicObject(t);
                    for (FieldProp f : cols) {
                        o.getValues().put(f.getName(), "id".equalsIgnoreCase(f.getName())
                                ? (Object) rs.getLong(t.getPkColumn()) : fromColumn(f, rs.getObject(f.getColumn())));
                    }
                    o.getDataEntityState().setFromDatabase(true);
                    long parent = t.getParentColumn() == null ? 0L : rs.getLong(t.getParentColumn());
                    o.getValues().put("\u0000parent", parent);
                    rows.put(o.getLong("id"), o);
                }
            }
        }
        for (IDataEntityProperty p : t.getProperties()) {
            DynamicObjectType child = p instanceof EntryProp ? ((EntryProp) p).getItemType()
                    : p instanceof MulBasedataProp ? mulBasedataType((MulBasedataProp) p) : null;
            if (child == null || rows.isEmpty()) {
                continue;
            }
            Map<Long, DynamicObject> children = loadRows(child, rows.keySet(), child.getParentColumn());
            for (DynamicObject c : children.values()) {
                Object parent = c.getValues().remove("\u0000parent");
                DynamicObject owner = rows.get(parent);
                if (owner != null) {
                    owner.getDynamicObjectCollection(p.getName()).add(c);
                }
            }
        }
        for (DynamicObject o : rows.values()) {
            if (t.getParentColumn() == null) {
                o.getValues().remove("\u0000parent");
            }
        }
        return rows;
    }
}
