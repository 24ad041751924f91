/*
 * Save operation for the deposit deal bill; it loads the base selector only and does no extra work
 * in process.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * @description: 存单处理单-保存
 */
public class DepositDealSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        return super.getSelector();
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
    }
}
