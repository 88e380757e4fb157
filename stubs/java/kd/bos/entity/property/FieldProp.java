// Stand-in for the host platform's metadata API: a field of an entity, read from an entity definition.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FieldProp implements IDataEntityProperty {
    protected String name;
    protected String kind;
    protected String column;
    protected String ref;
    protected LocaleString displayName;
    protected DynamicObjectType parent;

    /** Builds the property of the kind that a definition names: text, basedata, decimal and so on. */
    public static FieldProp create(String name, String kind, String arg, String column, String display) {
        FieldProp p;
        switch (kind) {
            case "text": case "multilang": p = new TextProp(); break;
            case "basedata": p = new BasedataProp(); break;
            case "mulbasedata": p = new MulBasedataProp(); break;
            case "mulcombo": p = new MulComboProp(); break;
            case "combo": p = new ComboProp(); break;
            case "decimal": p = new DecimalProp(); break;
            case "boolean": p = new BooleanProp(); break;
            case "date": p = new DateTimeProp(); break;
            case "integer": case "long": p = new FieldProp(); break;
            default: throw new IllegalArgumentException("unknown field kind " + kind + " of " + name);
        }
        p.name = name;
        p.kind = kind;
        p.ref = arg;
        p.column = column != null ? column : ("basedata".equals(kind) ? "f" + name + "id" : "f" + name);
        p.displayName = new LocaleString(display != null ? display : name);
        return p;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    /** The column of this field in its entity's table. */
    public String getColumn() {
        return column;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    /** The value of an empty field: "" for texts, zero for numbers, false for booleans, null for the rest. */
    public Object getDefaultValue() {
        switch (kind) {
            case "text": case "combo": case "mulcombo": return "";
            case "decimal": return java.math.BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            default: return null;
        }
    }
}
