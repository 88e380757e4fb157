package kd.fi.cal.common.helper;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * Fills the field list that an operation loads.
 */
public class PreparePropertysHelper {

    /** Asks for every field of the entity and of its entries. */
    public static void setPreparePropertys(PreparePropertysEventArgs e, String entityKey) {
        // Keys are added to those already asked for; none are removed.
        e.getFieldKeys().addAll(EntityMetadataCache.getDataEntityType(entityKey).getAllFields().keySet());
    }
}
