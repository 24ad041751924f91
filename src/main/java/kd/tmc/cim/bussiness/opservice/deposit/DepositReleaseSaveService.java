/*
 * Marks each linked deposit application as being handled when release bills are saved, and fills
 * derived values on each bill. For every bill with an apply value, its application is loaded by
 * primary key, one query per bill. The application is set to HANDING and collected. Every bill,
 * linked or not, then goes through DepositHelper.setRecAmount and setScOrg. All collected
 * applications are saved together at the end.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 中心解约单-保存时处理
 */
public class DepositReleaseSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // These fields are loaded with each bill before process runs; apply drives the application
        // write-back.
        selector.add("finbillno");
        selector.add("apply");
        selector.add("investvarieties");
        selector.add("finorginfo");
        selector.add("scorg");
        selector.add("amount");
        selector.add("isrevenue");
        selector.add("combineinst");
        selector.add("realrevenue");
        selector.add("recamount");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The list is sized to the batch, since each bill adds at most one application.
        List<DynamicObject> applys = new ArrayList<>(dataEntities.length);
        for (DynamicObject releaseBill : dataEntities) {
            // 回写定存申请单
            if (EmptyUtil.isNoEmpty(releaseBill.get("apply"))) {
                DynamicObject depositApplySrc = releaseBill.getDynamicObject("apply");
                // Only applystatus is loaded for the single application, so a bill whose
                // application is not found adds nothing.
                DynamicObject depositApply = TmcDataServiceHelper.loadSingle("cim_deposit_apply",
                        "applystatus", new QFilter[]{new QFilter("id", "=", depositApplySrc.getPkValue())});
                if (EmptyUtil.isNoEmpty(depositApply)) {
                    depositApply.set("applystatus", DepositApplyStatusEnum.HANDING.getValue());
                    applys.add(depositApply);
                }
            }
            // These calls run for every bill, including bills that have no application.
            DepositHelper.setRecAmount(releaseBill);
            DepositHelper.setScOrg(releaseBill);
        }
        // One save covers all collected applications; if none were collected, an empty array is
        // passed.
        SaveServiceHelper.save(applys.toArray(new DynamicObject[0]));
    }
}
