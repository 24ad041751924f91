/*
 * Runs when a redemption bill is saved. For each bill it links the bill to its financing
 * subscription when one is chosen, then lets RedeemBillHelper handle the remaining document links
 * and fill in the received amount. Finally it passes all bills to the helper in one call to write
 * back to the redemption applications.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 赎回确认单保存服务:
 * 1.建立F7关联
 * 2.处理单据关联关系并设置收款金额
 * 3.回写融资申请单
 */
public class RedeemBillSaveService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("amount");
        selector.add("redeemway");
        selector.add("isrevenue");
        selector.add("combineinst");
        selector.add("realrevenue");
        selector.add("recamount");
        selector.add("redeemapply");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Links and the received amount are set bill by bill; the application write-back then runs
        // once for the whole array after the loop.
        for(DynamicObject dataEntity : dataEntities){

            DynamicObject finBillNoF7 = dataEntity.getDynamicObject("finbillno");
            // 保存融资登记单关联关系
            if(EmptyUtil.isNoEmpty(finBillNoF7))
                TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(),(Long)finBillNoF7.getPkValue(), CimEntityEnum.cim_redeem.getValue(), (Long) dataEntity.getPkValue());
            // 处理单据关联关系
            RedeemBillHelper.dealBotpRelation(dataEntity);
            // 设置收款金额
            RedeemBillHelper.setRecAmount(dataEntity);
        }
        // 回写融资申请单
        RedeemBillHelper.writeBackFinApply(dataEntities);

    }


}
