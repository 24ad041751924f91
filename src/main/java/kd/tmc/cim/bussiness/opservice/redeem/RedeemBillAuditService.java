/*
 * Applies an approved redemption to its financing subscription bill. For each redemption it
 * records links to the subscription and to the redemption application, and writes the redeemed
 * amount or copies back to the subscription. It queues any pushed revenue bill for a single audit
 * after the loop and runs the renewal operation when renewal is requested. Offline redemptions
 * write back at once, while online ones write back only when renewing, and only after the renewal.
 * Subscriptions fully redeemed by amount are remembered in isClearMap, so beforeCommit
 * recalculates the revenue plan only for the others.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 赎回确认单审核服务，
 * 审核通过后：
 * 写回F7关联登记单已赎回金额和剩余金额；
 */
public class RedeemBillAuditService extends AbstractTmcBizOppService {

    /**
     * Keyed by subscription primary key. It is filled in writeBackFinBill during process and read
     * in beforeCommit, so it carries state between the two calls on this service instance.
     */
    private Map<Object, Boolean> isClearMap = new HashMap<>(2);

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("amount");
        selector.add("copies");
        selector.add("tradechannel");
        selector.add("redeemway");
        selector.add("isrevenue");
        selector.add("realrevenue");
        selector.add("isrenewal");
        selector.add("ispushrev");
        selector.add("redeemdate");
        selector.add("redeemapply");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        List<Object> auditID = new ArrayList<>();
        for (DynamicObject dataEntity : dataEntities) {

            DynamicObject finBillF7 = dataEntity.getDynamicObject("finbillno");
            if (EmptyUtil.isNoEmpty(finBillF7))
                TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(),
                        (Long) finBillF7.getPkValue(), CimEntityEnum.cim_redeem.getValue(), (Long) dataEntity.getPkValue());

            DynamicObject redeemApply = dataEntity.getDynamicObject("redeemapply");
            if (EmptyUtil.isNoEmpty(redeemApply))
                TmcBotpHelper.saveRelation("cim_finapply", (Long) redeemApply.getPkValue(), CimEntityEnum.cim_redeem.getValue(), (Long) dataEntity.getPkValue());

            // The subscription is loaded here because writeBackFinBill reads and saves its amount,
            // copies and revenue fields.
            DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(finBillF7.getPkValue(), CimEntityEnum.cim_finsubscribe.getValue());
            String tradeChannel = dataEntity.getString("tradechannel");
            if (!TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                writeBackFinBill(finSubscribe, dataEntity);
            }
            // 审核推送到收益的收益单
            boolean isRevenue = dataEntity.getBoolean("isrevenue");
            boolean isPushRev = dataEntity.getBoolean("ispushrev");
            // A revenue bill is looked up by redeemid only when the redemption carries revenue,
            // the revenue was pushed and the channel is offline; the ids found are audited
            // together after the loop.
            if (isRevenue && isPushRev && !TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                QFilter qFilter = new QFilter("redeemid", "=", dataEntity.getPkValue());
                DynamicObject revenueBill = TmcDataServiceHelper.loadSingle(CimEntityEnum.cim_revenue.getValue(), "id", qFilter.toArray());
                auditID.add(revenueBill.getPkValue());
            }
            boolean isRenewal = dataEntity.getBoolean("isrenewal");
            if (isRenewal) {
                copyFinSubscribe(finSubscribe);
                if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {
                    writeBackFinBill(finSubscribe, dataEntity);
                }
            }
        }
        if (auditID.size() > 0) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("redeemAudit", "true");
            TmcOperateServiceHelper.execOperate("audit",
                    CimEntityEnum.cim_revenue.getValue(), auditID.toArray(), operateOption);
        }
    }

    private void writeBackFinBill(DynamicObject finSubscribe, DynamicObject dataEntity) {

        String redeemWay = dataEntity.getString("redeemway");
        // The status starts as partially redeemed and is replaced with ended only when nothing
        // remains.
        finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_part.getValue());
        if (RedeemWayEnum.amount_redeem.getValue().equals(redeemWay)) {
            BigDecimal redeemAmount = finSubscribe.getBigDecimal("redeemamount").add(dataEntity.getBigDecimal("amount"));
            finSubscribe.set("redeemamount", redeemAmount);
            BigDecimal finAmount = finSubscribe.getBigDecimal("amount");
            // Example: a subscription amount of 100 with 30 already redeemed and a redemption of
            // 70 gives redeemamount 100 and a surplus of 0. The bill then ends, takes the
            // redemption date as its clear date, has its plan revenue cleared and is marked in
            // isClearMap.
            BigDecimal surplusAmount = finAmount.subtract(redeemAmount);
            finSubscribe.set("surplusamount", surplusAmount);
            // compareTo ignores scale, so a surplus of 0.00 also counts as zero.
            if (BigDecimal.ZERO.compareTo(surplusAmount) == 0) {
                finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_end.getValue());
                finSubscribe.set("cleardate", dataEntity.getDate("redeemdate"));
                RevenuePlanCalHelper.setPlanRevenueNull(finSubscribe);
                isClearMap.put(finSubscribe.getPkValue(), Boolean.TRUE);
            }
            boolean isRevenue = dataEntity.getBoolean("isrevenue");
            if (isRevenue) {
                BigDecimal realRevenue = dataEntity.getBigDecimal("realrevenue");
                // Realised revenue is added to totalamount only in the amount-redemption path.
                finSubscribe.set("totalamount", finSubscribe.getBigDecimal("totalamount").add(realRevenue));
            }
        }
        // In copies mode the subscription ends when EmptyUtil reports the surplus copies as empty.
        // This path neither clears plan revenue nor records the bill in isClearMap, so
        // beforeCommit still recalculates its plan.
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            BigDecimal redeemCopies = finSubscribe.getBigDecimal("redeemcopies").add(dataEntity.getBigDecimal("copies"));
            finSubscribe.set("redeemcopies", redeemCopies);
            BigDecimal finCopies = finSubscribe.getBigDecimal("buycopies");
            BigDecimal surplusCopies = finCopies.subtract(redeemCopies);
            finSubscribe.set("surpluscopies", surplusCopies);
            if (EmptyUtil.isEmpty(surplusCopies)) {
                finSubscribe.set("finservicestatus", FinServiceStatusEnum.subscribe_end.getValue());
                finSubscribe.set("cleardate", dataEntity.getDate("redeemdate"));
            }
        }
        // Each write-back saves the subscription at once, one bill per call.
        SaveServiceHelper.save(new DynamicObject[]{finSubscribe});
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject finBillF7 = dataEntity.getDynamicObject("finbillno");
            Object finId = finBillF7.getPkValue();
            // Subscriptions absent from isClearMap get their revenue plan recalculated with this
            // operation's variables.
            if (EmptyUtil.isEmpty(isClearMap.get(finId))) {
                RevenuePlanCalHelper.calRevenuePlan((Long) finId, CimEntityEnum.cim_finsubscribe.getValue(), operationVariable);
            }
        }
    }

    private void copyFinSubscribe(DynamicObject finSubscribe) {
        OperateOption option = OperateOption.create();
        // Runs the redeemrenewal operation on the subscription, flagged as coming from redemption
        // renewal.
        option.setVariableValue("from_redeemrenewal", " true");
        TmcOperateServiceHelper.execOperate("redeemrenewal",
                CimEntityEnum.cim_finsubscribe.getValue(), new DynamicObject[]{finSubscribe}, option);
    }
}
