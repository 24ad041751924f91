// Stand-in for the host platform's operation result (plain in-memory replacement, not the real API).
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.IOperationResult;

/**
 * The outcome of an operation: the ids it succeeded on and its error messages.
 */
public class OperationResult implements IOperationResult {

    private List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    @Override
    public boolean isSuccess() {
        return errors.isEmpty();
    }

    @Override
    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    @Override
    public void setSuccessPkIds(List<Object> ids) {
        this.successPkIds = ids;
    }

    @Override
    public void addErrorInfo(OperateErrorInfo error) {
        errors.add(error);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }
}
