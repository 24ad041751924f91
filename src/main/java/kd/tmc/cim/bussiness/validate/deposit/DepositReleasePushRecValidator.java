/*
 * Before a deposit release is pushed down to a receipt bill, checks each bill on its own through
 * PushRecBillVerifyHelper. The innerautopushflag operation variable is read once for the batch and
 * passed with every bill, and any non-empty message the helper returns becomes that bill's error.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.PushRecBillVerifyHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc  存款释放下推收款单校验器
 */
public class DepositReleasePushRecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("isinit");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // If the caller did not set the variable, the flag is null and is passed to the helper as
        // it is.
        Map<String, String> opMap = this.getOption().getVariables();
        String innerAutoPushFlag = opMap.get("innerautopushflag");
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject releaseBill = extData.getDataEntity();
            String errMsg = PushRecBillVerifyHelper.verifyReleaseBill(releaseBill, innerAutoPushFlag);
            // A null or empty message means the bill passes, and passing bills need no further
            // handling here.
            if (EmptyUtil.isNoEmpty(errMsg)) {
                this.addErrorMessage(extData, errMsg);
            }
        }
    }
}
