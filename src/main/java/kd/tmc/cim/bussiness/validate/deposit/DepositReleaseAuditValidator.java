/*
 * Before a deposit release is audited, rejects each bill whose deposit, identified by the number
 * read at finbillno.number, has an in-transit renewal bill. All the numbers are gathered and sent
 * to DepositHelper in a single call that returns a flag for each number, and each bill then looks
 * up its own flag. A bill whose number is absent from the map, or whose flag is false, passes.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @desc:  存单释放审核校验器
 */
public class DepositReleaseAuditValidator extends AbstractTmcBizOppValidator {
    /**
     * finbillno is selected because the check reads finbillno.number from each bill.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        validateExistsRedepositBill(Arrays.stream(dataEntities).collect(Collectors.toList()));
    }

    /**
     * 存在续存单校验
     * @param dataEntities 存款单列表数据封包实体
     * @return 校验通过的存款单列表数据封包实体
     */
    private List<ExtendedDataEntity> validateExistsRedepositBill(List<ExtendedDataEntity> dataEntities) {
        // An empty batch returns before the helper is called.
        if (dataEntities.isEmpty()) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(1);
        List<String> depositBillNos = dataEntities.stream().map(d -> d.getDataEntity().getString("finbillno.number")).collect(Collectors.toList());
        Map<String, Boolean> map = DepositHelper.isExistsRedepositBill(depositBillNos);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String depositBillNo = dataEntity.getDataEntity().getString("finbillno.number");
            // A number missing from the map counts as having no renewal bill, and the null test
            // also keeps a null Boolean from being unboxed, which would throw
            // NullPointerException.
            Boolean isTrue = map.get(depositBillNo);
            if (isTrue != null && isTrue) {
                addErrorMessage(dataEntity, ResManager.loadKDString("该存款单存在在途的续存单，请将续存单删除后再操作。", "DepositReleaseSubmitValidator_11", "tmc-cim-business", new Object[0]));
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }
}
