// Stand-in for the host platform's operation error (plain in-memory replacement, not the real API).
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * One error of an operation, on one bill.
 */
public class OperateErrorInfo {

    private Object pkValue;
    private ErrorLevel level;
    private String message;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
