package kd.fi.cal.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Helpers on records.
 */
public class DynamicObjectUtils {

    /**
     * Copies the properties of the source into the target, entry rows (and multi-basedata rows) as
     * new rows of the target, deeply.
     *
     * @param includeKeys the properties to copy, null for all
     * @param excludeKeys the properties not to copy, null for none
     * @param keepPk true keeps the ids of the record and of its rows; false leaves them unset
     */
    public static void copyProperties(DynamicObject target, DynamicObject source, Set<String> includeKeys,
            Set<String> excludeKeys, boolean keepPk) {
        // Walks the target's properties, so a property that only the source has is not copied.
        for (IDataEntityProperty p : target.getDataEntityType().getProperties()) {
            String name = p.getName();
            if ((includeKeys != null && !includeKeys.contains(name)) || (excludeKeys != null && excludeKeys.contains(name))
                    || (!keepPk && "id".equalsIgnoreCase(name))) {
                continue;
            }
            if (p instanceof EntryProp || p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                // The target's existing rows are removed first, so the copy replaces them rather
                // than appending.
                rows.clear();
                for (DynamicObject row : source.getDynamicObjectCollection(name)) {
                    // Rows are copied whole: the include and exclude keys apply only to the
                    // top-level record.
                    copyProperties(rows.addNew(), row, null, null, keepPk);
                }
            } else {
                target.set(name, source.get(name));
            }
        }
    }
}
