// Stand-in for the host platform's metadata API: the property that holds an entry's rows.
package kd.bos.entity.property;

import kd.bos.entity.EntryType;

public class EntryProp extends FieldProp {
    private final EntryType itemType;

    public EntryProp(String name, EntryType itemType) {
        this.name = name;
        this.kind = "entry";
        this.itemType = itemType;
        this.displayName = new kd.bos.dataentity.entity.LocaleString(name);
    }

    public EntryType getItemType() {
        return itemType;
    }
}
