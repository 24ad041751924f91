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
        List<String> sic = super.getSelector();
        sic.add("finbillno");
        sic.add("sourcebilltype");
        sic.add("sourcebillid");
        sic.add("amount");
        sic.add("redeemway");
        sic.add("isrevenue");
        sic.add("combineinst");
        sic.add("realrevenue");
        sic.add("recamount");
        sic.add("redeemapply");
        return sic;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Per bill: link to the financing bill, then the helper sets source links and computes the
        // received amount.
        for(DynamicObject dataEntitie : dataEntities){

            DynamicObject finBillNoF7 = dataEntitie.getDynamicObject("finbillno");
            // 保存融资登记单关联关系
            if(EmptyUtil.isNoEmpty(finBillNoF7))
                TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(),(Long)finBillNoF7.getPkValue(), CimEntityEnum.cim_redeem.getValue(), (Long) dataEntitie.getPkValue());
            // 处理单据关联关系
            RedeemBillHelper.dealBotpRelation(dataEntitie);
            // 设置收款金额
            RedeemBillHelper.setRecAmount(dataEntitie);
        }
        // 回写融资申请单
        RedeemBillHelper.writeBackFinApply(dataEntities);

    }


}
