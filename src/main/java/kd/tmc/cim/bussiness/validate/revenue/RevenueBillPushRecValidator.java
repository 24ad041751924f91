/*
 * Validates the revenue-to-receipt operation on revenue bills. Each bill first goes through
 * PushRecBillVerifyHelper.verifyRevenueBill for its business rules. Next it is rejected if a
 * receipt bill was already pushed from it. The two checks are independent, and a bill may collect
 * both errors.
 */
package kd.tmc.cim.bussiness.validate.revenue;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.PushRecBillVerifyHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 单据操作-收益转收款校验
 */
public class RevenueBillPushRecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // These fields are appended to the base selector so that they are loaded for this
        // validator. ispushrec is used here, and the rest are available to the helper's rule
        // check.
        List<String> selector = super.getSelector();
        selector.add("revenuesort");
        selector.add("billstatus");
        selector.add("ispushrec");
        selector.add("combineinst");
        selector.add("amount");
        selector.add("isinit");
        selector.add("redeemid");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity extData : extendedDataEntities) {
            DynamicObject revenueBill = extData.getDataEntity();
            //第一步：业务规则校验
            String errMsg = PushRecBillVerifyHelper.verifyRevenueBill(revenueBill);
            // Helper text that is not empty becomes the error as it stands; empty text means the
            // business rules passed.
            if(EmptyUtil.isNoEmpty(errMsg)){
                this.addErrorMessage(extData, errMsg);
            }
            //第二步：校验操作规则时校验
            if(revenueBill.getBoolean("ispushrec")){
                // The ispushrec check runs even after a rule failure, so that a bill already
                // pushed to a receipt is always reported.
                this.addErrorMessage(extData, ResManager.loadKDString("只有未生成收款单的收益单才可以执行此操作。", "RevenueBillPushRecValidator_1", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
