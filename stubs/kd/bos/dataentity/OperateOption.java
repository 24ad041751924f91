// Stand-in for the host platform's operation option (plain in-memory replacement, not the real API).
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * The variables handed to an operation.
 */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public Map<String, String> getVariables() {
        return variables;
    }

    public boolean containsVariable(String name) {
        return variables.containsKey(name);
    }
}
