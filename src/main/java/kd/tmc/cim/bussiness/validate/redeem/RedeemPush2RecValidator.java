/*
 * Validates the redeem-to-receipt operation. Each redeem bill must pass
 * PushRecBillVerifyHelper.verifyRedeemBill, and it must not already have a receipt bill pushed
 * from it. Both checks run on every bill, so one bill can collect two errors.
 */
package kd.tmc.cim.bussiness.validate.redeem;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.PushRecBillVerifyHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 赎回转收款，操作校验
 */
public class RedeemPush2RecValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The extra fields are added to the base selector so that they are loaded on the data
        // entity; ispushrec is read below, and the others are presumably read by the helper.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("ispushrec");
        selector.add("isrenewal");
        selector.add("isinit");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject redeem = extData.getDataEntity();
            //单据校验
            String msg = PushRecBillVerifyHelper.verifyRedeemBill(redeem);
            if(EmptyUtil.isNoEmpty(msg)){
                this.addErrorMessage(extData, msg);
            }
            //已生成收款单的赎回单除外
            if(redeem.getBoolean("ispushrec")){
                // This error is added even when the helper check has already failed, so the user
                // sees every reason at once.
                this.addErrorMessage(extData, ResManager.loadKDString("只有未生成收款单的赎回单才可以执行此操作。", "RedeemPush2RecValidator_1", "tmc-cim-business", new Object[0]));
            }
        }
    }
}
