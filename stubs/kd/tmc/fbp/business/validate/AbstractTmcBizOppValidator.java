// Replacement of the treasury base library's validator base (own plain code, not the real library).
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;

/**
 * A validator plug-in: the runner calls validate with the bills before the operation; a bill with
 * an error message drops out of it.
 */
public abstract class AbstractTmcBizOppValidator {

    private OperateOption option = OperateOption.create();
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    public List<String> getSelector() {
        List<String> selector = new ArrayList<>();
        selector.add("id");
        selector.add("billno");
        selector.add("billstatus");
        return selector;
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities) throws KDBizException;

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /** The error messages added, by bill. */
    public Map<ExtendedDataEntity, List<String>> getErrors() {
        return errors;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
