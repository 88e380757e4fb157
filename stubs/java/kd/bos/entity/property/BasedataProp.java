// Stand-in for the host platform's metadata API: a field that refers to a record of another entity.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    public String getBaseEntityId() {
        return ref;
    }
}
