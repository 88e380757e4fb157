// Stand-in for the host platform's operation result: one message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    String getTitle();

    String getLevel();
}
