/*
 * Resets each linked deposit application to the unhandled status when release bills are deleted.
 * process hands the bills to writeBackReleaseApply. That method collects the apply ids, loads
 * those applications with id and status, sets UNHANDLE on each one, and writes them back with
 * SaveServiceHelper.update.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 中心解约单-删除 处理
 */
public class DepositReleaseDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // apply is needed to find the applications linked to each bill.
        selector.add("apply");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        writeBackReleaseApply(dataEntities);
    }

    /**
     * 反培育定存申请单的【处理状态】=未处理
     */
    private void writeBackReleaseApply(DynamicObject[] dataEntities) {
        List<Long> releaseApplyIdList = Arrays.stream(dataEntities)
                .filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("apply")))
                .map(r -> r.getLong("apply.id"))
                .collect(Collectors.toList());
        // When no bill has an application, the method stops before any load.
        if (EmptyUtil.isEmpty(releaseApplyIdList)) {
            return;
        }
        DynamicObject[] applyBills = TmcDataServiceHelper.load("cim_deposit_apply", "id,applystatus",
                new QFilter[]{new QFilter("id", "in", releaseApplyIdList)});

        for (DynamicObject apply : applyBills) {
            // This reverses the HANDING status set on save and the HANDLED status set on audit;
            // every loaded application is reset, whichever status it holds.
            apply.set("applystatus", DepositApplyStatusEnum.UNHANDLE.getValue());
        }

        // update writes the changed status here, while the save and audit services use save.
        SaveServiceHelper.update(applyBills);

    }
}
