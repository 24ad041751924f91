// Stand-in for the host platform's operation result (plain in-memory replacement, not the real API).
package kd.bos.entity.operate;

import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * The outcome of an operation.
 */
public interface IOperationResult {

    boolean isSuccess();

    List<Object> getSuccessPkIds();

    void setSuccessPkIds(List<Object> ids);

    void addErrorInfo(OperateErrorInfo error);
}
