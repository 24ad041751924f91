/*
 * Blocks un-auditing of a financial subscription initialization bill once redeem or revenue bills
 * have been generated from it. For each entity it asks BusinessHelper.checkDirtTargetBills about
 * cim_finsubscribe sources and reports any text returned as a validation error.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 理财认购，单据反审核校验器
 */
public class FinSubscribeInitUnAuditValidator extends AbstractTmcBizOppValidator {


    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        Map<String, QFilter> filterMap = new HashMap<>(8);
        // Only targets with isinit false count, so targets loaded as initial data do not stop the
        // un-audit.
        QFilter qFilter = new QFilter("isinit", "=", false);
        //region 反审核校验，单据是否已经被关联生成
        for (ExtendedDataEntity extData : dataEntity) {
        	DynamicObject initBill = extData.getDataEntity();
            // The map is cleared and refilled for every entity, giving each bill the same two
            // target types.
            filterMap.clear();
            filterMap.put("cim_redeem", qFilter);//理财赎回
            filterMap.put("cim_revenue", qFilter);//理财收益认领单
            long initId = initBill.getLong("id");
            String redeemMsg  = BusinessHelper.checkDirtTargetBills("cim_finsubscribe", initId, filterMap);//单据是否已经被关联生成
            // Empty text means no linked bill was reported, so nothing is added.
            if(EmptyUtil.isNoEmpty(redeemMsg)){
                this.addErrorMessage(extData, redeemMsg);
            }

        }
        //endregion
    }
}
