/*
 * Removes the links a redemption bill created, as part of deleting it. Application ids are
 * collected first. Then, for each redemption, the link to its source subscription and the link to
 * its redemption application are removed. Afterwards the referenced applications are reset to not
 * subscribed and unhandled. Any earlier redemption named by bankcheckflag has its resubmit flag
 * cleared and its own source link removed.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinBizStatusEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RedeemBillDelService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("sourcebilltype");
        selector.add("sourcebillid");
        selector.add("bankcheckflag");
        selector.add("redeemapply");
        return selector;
    }
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Collected before the loop from redemptions that have an application; duplicate ids are
        // kept and only repeat values in the in filter.
        List<Long> applyIdList = Arrays.asList(dataEntities).stream()
                .filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("redeemapply")))
                .map(r -> r.getLong("redeemapply.id"))
                .collect(Collectors.toList());
        for (DynamicObject dataEntity : dataEntities) {

            // The source subscription is found through the stored document links, not through the
            // finbillno field.
            DynamicObject sourBill = TmcBotpHelper.getSourceBill(CimEntityEnum.cim_redeem.getValue(),
                    dataEntity.getPkValue(), CimEntityEnum.cim_finsubscribe.getValue());
            // 删除关联关系
            if (EmptyUtil.isNoEmpty(sourBill)) {
                TmcBotpHelper.deleteRation(CimEntityEnum.cim_redeem.getValue(), sourBill.getLong("id"), dataEntity.getLong("id"));
            }

            // 融资申请单 ==> 赎回确认单
            DynamicObject redeemApply = dataEntity.getDynamicObject("redeemapply");
            if (EmptyUtil.isNoEmpty(redeemApply)) {
                TmcBotpHelper.deleteRation("cim_redeem", redeemApply.getLong("id"), dataEntity.getLong("id"));
            }
        }
        // 回写融资申请单的处理状态
        writeBackFinApply(applyIdList);
        // 对账标志指向的原赎回单，重置是否重新提交标志
        writeBackRedeem(dataEntities);
    }

    private void writeBackRedeem(DynamicObject[] dataEntities) {
        // One id is taken per redemption, so the early return happens only for an empty input
        // array; bankcheckflag values that match no loaded bill are skipped in the loop below.
        Object[] srcRedeemIds = Arrays.stream(dataEntities).map(v -> v.getLong("bankcheckflag")).toArray();
        if (EmptyUtil.isEmpty(srcRedeemIds)) {
            return;
        }
        DynamicObject[] srcRedeems = TmcDataServiceHelper.load("cim_redeem",
                "id,sourcebillid,sourcebilltype,billno,isresubmit",
                new QFilter[]{new QFilter("id", "in", srcRedeemIds)});
        // Maps the loaded bills by id so each redemption can find its earlier bill inside the
        // loop.
        Map<Long, DynamicObject> srcRedeemMap = Arrays.stream(srcRedeems).collect(Collectors.toMap(v -> v.getLong("id"), o -> o));
        List<DynamicObject> srcRedeemList = new ArrayList<>(srcRedeems.length);
        for (DynamicObject redeemBill : dataEntities) {
            Long srcRedeemId = redeemBill.getLong("bankcheckflag");
            DynamicObject srcRedeemBill = srcRedeemMap.get(srcRedeemId);
            if (EmptyUtil.isEmpty(srcRedeemBill)) {
                continue;
            }
            srcRedeemBill.set("isresubmit", false);
            srcRedeemList.add(srcRedeemBill);
            // When the earlier redemption has a source bill, its link to that source is removed as
            // well.
            Long sourcebillid = srcRedeemBill.getLong("sourcebillid");
            if (EmptyUtil.isNoEmpty(sourcebillid)) {
                // 删除原赎回单与其来源单据的关联关系
                TmcBotpHelper.deleteRation(CimEntityEnum.cim_redeem.getValue(), sourcebillid, srcRedeemBill.getLong("id"));
            }
        }
        // Only the earlier bills that were found are saved, all in one call.
        SaveServiceHelper.save(srcRedeemList.toArray(new DynamicObject[]{}));
    }

    private void writeBackFinApply(List<Long> finApplyIdList) {
        if (EmptyUtil.isEmpty(finApplyIdList)) {
            return;
        }
        DynamicObject[] finApplys = TmcDataServiceHelper.load("cim_finapply", "issubscribe,finservicestatus",
                new QFilter[]{new QFilter("id", "in", finApplyIdList)});
        for (DynamicObject finApply : finApplys) {
            finApply.set("issubscribe", false);
            finApply.set("finservicestatus", FinBizStatusEnum.UNHANDLE.getValue());
        }
        // Only issubscribe and finservicestatus are loaded, and only these are written back
        // through update.
        SaveServiceHelper.update(finApplys);
    }
}
