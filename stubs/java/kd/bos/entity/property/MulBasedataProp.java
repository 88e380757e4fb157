// Stand-in for the host platform's metadata API: a field that refers to several records of another
// entity. Its value is a collection of rows whose "fbasedataid" holds the referred record.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    public String getBaseEntityId() {
        return ref;
    }

    /** The table of the rows: the parent table's name with the field's name. */
    public String getTableName() {
        return parent.getAlias() + "_" + name;
    }
}
