// Stand-in for the host platform's operation API: a record as a validator sees it, with its position
// in the operation's records.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int index;

    public ExtendedDataEntity(DynamicObject dataEntity, int index) {
        this.dataEntity = dataEntity;
        this.index = index;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }

    public int getDataEntityIndex() {
        return index;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public String getBillNo() {
        DynamicObject o = dataEntity;
        if (o.getDataEntityType() != null && o.getDataEntityType().getProperty("billno") != null) {
            return o.getString("billno");
        }
        return o.getDataEntityType() != null && o.getDataEntityType().getProperty("number") != null ? o.getString("number") : null;
    }
}
