// Stand-in for the host platform's operation result: one message, on one record or on the whole operation.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private final Object pkValue;
    private final String message;
    private final String title;
    private final String level;

    public OperateInfo(Object pkValue, String title, String message, String level) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getLevel() {
        return level;
    }
}
