// Stand-in for the host platform's validation API: one message a validator gave on one record.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class ValidationMessage {
    private final ExtendedDataEntity dataEntity;
    private final String message;
    private final ErrorLevel level;

    public ValidationMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        this.dataEntity = dataEntity;
        this.message = message;
        this.level = level;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
