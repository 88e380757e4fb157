// Stand-in for the host platform's metadata API: a property (field or entry) of an entity type.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {
    String getName();

    DynamicObjectType getParent();

    LocaleString getDisplayName();
}
