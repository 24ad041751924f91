/*
 * Blocks un-auditing of a deposit initialization bill once later business bills have been
 * generated from it. Every entity gets its own check. The type name picks one of two sets of
 * bills: the cim_ deposit bills, or the ifm_ unit-deposit bills. For that set,
 * BusinessHelper.checkDirtTargetBills is asked about both the fixed and the notice deposit source.
 * Any text it returns is attached to that entity as a validation error.
 */
package kd.tmc.cim.bussiness.validate.init;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 存款初始化，单据反审核校验器
 */
public class DepositInitUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
    	
        // The map is created once and cleared before each entity is filled, so entries never carry
        // over between bills in a batch.
        Map<String, QFilter> filterMap = new HashMap<>(8);
        // Targets are matched only when isinit is false, so bills that were themselves imported as
        // initial data never block the un-audit.
        QFilter qFilter = new QFilter("isinit", "=", false);
        //region 反审核校验，单据是否已经被关联生成
        for (ExtendedDataEntity extData : dataEntity) {
        	DynamicObject initBill = extData.getDataEntity();
            long initId = initBill.getLong("id");
            String currentEntity = initBill.getDynamicObjectType().getName();
            String fixedMsg = "";
            String noticeMsg = "";
            // For example, a type name starting with "cim_" is checked against cim_deposit and
            // cim_noticedeposit; any other name, including one starting with "ifm_", falls to the
            // ifm_ branch.
            if(currentEntity.startsWith("cim_")) {
            	//定期-通知存款
                filterMap.clear();
                filterMap.put("cim_release", qFilter);//存款发布单
                filterMap.put("cim_noticerelease", qFilter);//通知存款发布单
                filterMap.put("cim_dptrevenue", qFilter);//存款收益计提单
                // The same filter map serves both calls, because fixed and notice deposits can
                // lead to the same release and revenue bill types.
                fixedMsg = BusinessHelper.checkDirtTargetBills("cim_deposit", initId, filterMap);//单据是否已经被关联生成
                noticeMsg  = BusinessHelper.checkDirtTargetBills("cim_noticedeposit", initId, filterMap);//单据是否已经被关联生成
            }else {
            	//单位存款
                filterMap.clear();
                filterMap.put("ifm_release", qFilter);
                filterMap.put("ifm_notice_release", qFilter);
                filterMap.put("ifm_dptrevenue", qFilter);
                fixedMsg = BusinessHelper.checkDirtTargetBills("ifm_deposit", initId, filterMap);//单据是否已经被关联生成
                noticeMsg  = BusinessHelper.checkDirtTargetBills("ifm_notice_deposit", initId, filterMap);//单据是否已经被关联生成
            }
            StringBuilder sb = new StringBuilder();
            // Both messages are joined so that one error can report links found from both the
            // fixed and the notice side; an empty result from both means no error.
            sb.append(fixedMsg).append(noticeMsg);
            if(EmptyUtil.isNoEmpty(sb.toString())){
                this.addErrorMessage(extData, sb.toString());
            }
        }
        //endregion
    }



}
