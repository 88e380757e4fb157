// Stand-in for the host platform's operation result: one message, on one record or on the whole operation.
package kd.bos.entity.operate.result;

public class OperateInfo implements IOperateInfo {
    private Object pkValue;
    private String message;
    private String title;
    private String level;

    public OperateInfo() {
    }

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

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }
}
