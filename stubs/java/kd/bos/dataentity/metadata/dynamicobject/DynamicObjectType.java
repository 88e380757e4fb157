// Stand-in for the host platform's metadata API: the type of a record or of an entry row. It keeps
// its table (alias), its primary key column and, for an entry, the column that holds the parent id.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType {
    protected String name;
    protected String alias;
    protected String pkColumn = "fid";
    protected String parentColumn;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The table that holds records of this type. */
    public String getAlias() {
        return alias;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setTable(String table, String pkColumn, String parentColumn) {
        this.alias = table;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(FieldProp prop) {
        prop.setParent(this);
        properties.add(prop);
    }

    /** A property of this type itself (not of its entries); names ignore case. */
    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    /** A property of this type or, when it has none of that name, of one of its entries. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty e : properties) {
            if (e instanceof EntryProp) {
                p = ((EntryProp) e).getItemType().findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** Every field of this type and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        collect(all);
        return all;
    }

    private void collect(Map<String, IDataEntityProperty> all) {
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                ((DynamicObjectType) ((EntryProp) p).getItemType()).collect(all);
            } else if (!all.containsKey(p.getName())) {
                all.put(p.getName(), p);
            }
        }
    }

    /** The entry types of this type by name. */
    public Map<String, DynamicObjectType> getEntryTypes() {
        Map<String, DynamicObjectType> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                map.put(p.getName(), ((EntryProp) p).getItemType());
            }
        }
        return map;
    }
}
