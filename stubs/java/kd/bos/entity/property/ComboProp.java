// Stand-in for the host platform's metadata API: a field kind.
package kd.bos.entity.property;

public class ComboProp extends FieldProp {
}
