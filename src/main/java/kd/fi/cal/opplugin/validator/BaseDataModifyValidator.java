package kd.fi.cal.opplugin.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Refuses changing a stored base-data record that other data already uses: a record of another
 * entity refers to it through a base-data field (of the header or of an entry). An operation adds
 * it when it sees a key field of the record changed, with the entity key, entity type, operation
 * name, key and type set through the setters of {@link AbstractValidator}.
 */
public class BaseDataModifyValidator extends AbstractValidator {

    @Override
    public void validate() {
        String entityKey = getEntityKey();
        List<String[]> references = new ArrayList<>();
        // The metadata of every entity is scanned once per call, before any record is looked at.
        for (MainEntityType type : EntityMetadataCache.getAll()) {
            // Fields of the entity itself are not collected, so a record referring to another of
            // its own kind does not block changes.
            if (!type.getName().equalsIgnoreCase(entityKey)) {
                collectReferences(type.getName(), type, "", entityKey, references);
            }
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            Object pk = dataEntity.getBillPkId();
            // A record without a stored copy has no users yet and is skipped.
            if (pk == null || !QueryServiceHelper.exists(entityKey, pk)) {
                continue;
            }
            for (String[] reference : references) {
                // One exists query per reference; the first one found is reported and the rest are
                // skipped.
                if (QueryServiceHelper.exists(reference[0], new QFilter(reference[1], "=", pk).toArray())) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%1$s失败：%2$s已被%3$s使用，不允许修改。",
                            "BaseDataModifyValidator_0", "fi-cal-opplugin"), getOperationName(),
                            dataEntity.getDataEntity().getString("number"), reference[0]));
                    break;
                }
            }
        }
    }

    /** Adds {entity, path} of every field of the type (and its entries) that refers to the entity key. */
    private static void collectReferences(String entity, DynamicObjectType type, String prefix, String entityKey,
            List<String[]> references) {
        for (IDataEntityProperty p : type.getProperties()) {
            // A field that is not base data gives null, which equalsIgnoreCase never matches.
            String refEntity = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId()
                    : p instanceof MulBasedataProp ? ((MulBasedataProp) p).getBaseEntityId() : null;
            // Only entries are descended into, giving paths such as "entry.subentry.field"; base
            // data of other entities is not followed.
            if (entityKey.equalsIgnoreCase(refEntity)) {
                references.add(new String[] {entity, prefix + p.getName()});
            } else if (p instanceof EntryProp) {
                collectReferences(entity, ((EntryProp) p).getItemType(), prefix + p.getName() + ".", entityKey, references);
            }
        }
    }
}
