// Replacement of the treasury base library's operation service base (own plain code, not the real library).
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.exception.KDException;

/**
 * An operation service plug-in: the runner calls process inside the operation's transaction, before
 * the standard action; beforeCommit after it; afterProcess once committed; onReturnOperation with
 * the result; handlerException after a failure was rolled back.
 */
public abstract class AbstractTmcBizOppService {

    /** The operation's option variables. */
    protected Map<String, String> operationVariable = new HashMap<>();

    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
    }

    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
    }

    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    }

    public void handlerException(DynamicObject[] dataEntities) throws KDException {
    }

    public void onReturnOperation(IOperationResult result) throws KDException {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }
}
