/*
 * Fills in revenue accrual bills as they are saved, taking one of three paths picked by operation
 * variables. A save with the redwriteoffop variable does nothing, and one with op_from_isc only
 * links each bill to its subscription bill. Otherwise, bills of the plain revenue sort compute
 * their revenue from their own start and expiry dates. Bills of every other sort are built from
 * the redemption figures sent by the redeem submit push: dates, amounts, interest details and the
 * real rate.
 */
package kd.tmc.cim.bussiness.opservice.revenue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevenueBillSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("revenuesort");
        selector.add("revenuestartdate");
        selector.add("revenueenddate");
        selector.add("expiredate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 如果是自动冲红来的 则不走后续流程
        if (getOperationVariable().containsKey("redwriteoffop")) {
            return;
        }
        if (getOperationVariable().containsKey("op_from_isc")) {
            saveFromISC(dataEntities);
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            String revenueSort = dataEntity.getString("revenuesort");
            // Any sort other than the plain revenue sort, including an empty one, is treated as
            // pushed from a redemption.
            if (RevenueSortEnum.revenue.getValue().equals(revenueSort)) {
                createByNormalSave(dataEntity);
            } else {
                createByBotpSave(dataEntity);
            }
        }
    }

    /**
     * 正常计提保存时 自动计算收益
     * @param dataEntity 收益计提单
     */
    private void createByNormalSave(DynamicObject dataEntity) {
        DynamicObject finBillNoF7 = dataEntity.getDynamicObject("finbillno");
        // Without a subscription bill there is nothing to accrue against, so the bill is saved
        // without a link or a calculation.
        if (EmptyUtil.isNoEmpty(finBillNoF7)) {
            TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(),
                    (Long) finBillNoF7.getPkValue(),
                    CimEntityEnum.cim_revenue.getValue(),
                    (Long) dataEntity.getPkValue());

            Date beginDate = dataEntity.getDate("revenuestartdate");
            Date endDate = dataEntity.getDate("expiredate");
            // The interest runs from the revenue start date to the expiry date. A null result
            // leaves the amount and the entries unchanged.
            IntBillInfo intBill = RevenueCalcHelper.callInt((Long) finBillNoF7.getPkValue(), beginDate, endDate);
            if (intBill != null) {
                dataEntity.set("revenueamount", intBill.getAmount());

                DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("entrys");
                // 添加分录
                if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                    RevenueCalcHelper.addDetail(entrys, intBill.getDetails());
                }
            }
        }
    }

    /**
     * 上游赎回下推生成收益时的保存
     * @param revenueBill 收益计提
     */
    private void createByBotpSave(DynamicObject revenueBill) {
        // 赎回日期
        Date redeemDate = DateUtils.stringToDate(operationVariable.get("redeemDate"), "yyyy-MM-dd");
        revenueBill.set("expiredate", redeemDate);

        // The pushed bill is saved with submitted status rather than going through a separate
        // submit.
        revenueBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        // 计息止日
        Date endinstdate = DateUtils.getLastDay(redeemDate, 1);
        revenueBill.set("revenueenddate", endinstdate);

        // 实际, 部分赎回收益/保本收益金额
        revenueBill.set("amount", new BigDecimal(operationVariable.get("realRevenue")));
        // 是否自动入账结息
        revenueBill.set("combineinst", Boolean.parseBoolean(operationVariable.get("combineinst")));

        DynamicObject finBillF7 = revenueBill.getDynamicObject("finbillno");
        // finbillno must be set on a pushed bill, or getPkValue fails on null.
        Long finBillId = (Long) finBillF7.getPkValue();
        DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(finBillId, CimEntityEnum.cim_finsubscribe.getValue());
        Date newEndInstDate = finSubscribe.getDate("endinstdate");
        // 如果有计息截止日
        if (EmptyUtil.isNoEmpty(newEndInstDate)) {
            // 计息开始日给上次计息截止日加1天
            revenueBill.set("revenuestartdate", DateUtils.getNextDay(newEndInstDate, 1));
        } else {
            // With no previous cut-off, the start falls back to the subscription's own interest
            // start date.
            Date actStartIntDate = RevenueCalcHelper.getStartIntDate(finSubscribe);
            revenueBill.set("revenuestartdate", actStartIntDate);
        }

        // 剩余数,部分赎回剩余金额
        BigDecimal surplusAmount = new BigDecimal(operationVariable.get("surplusAmount"));

        IntBillInfo intBill;
        // A nonzero remainder means a partial redemption, so interest is computed on the redeemed
        // amount as of the redemption date. When the remainder is zero, interest is computed from
        // the start date to the redemption date instead.
        if (BigDecimal.ZERO.compareTo(surplusAmount) != 0) {
            // 计算实际本金部分的金额
            intBill = RevenueCalcHelper.callInt(finBillId, redeemDate, new BigDecimal(operationVariable.get("amount")));
        } else {
            // This reads the start date just set above, so it must stay after that assignment.
            Date beginDate = revenueBill.getDate("revenuestartdate");
            intBill = RevenueCalcHelper.callInt(finBillId, beginDate, redeemDate);
        }

        Date revenueStartDate = revenueBill.getDate("revenuestartdate");
        Date revenueEndDate = revenueBill.getDate("revenueenddate");
        if (EmptyUtil.isNoEmpty(revenueStartDate)
                && EmptyUtil.isNoEmpty(revenueEndDate)) {
            // The day count is stored only when both dates are present.
            revenueBill.set("revenuedays", DateUtils.getDiffDays(revenueStartDate, revenueEndDate));
        }

        if (intBill != null) {
            // The amount calculated here goes into revenueamount, while amount keeps the
            // realRevenue value passed in.
            revenueBill.set("revenueamount", intBill.getAmount());

            DynamicObjectCollection entrys = revenueBill.getDynamicObjectCollection("entrys");
            // 添加分录
            if (EmptyUtil.isNoEmpty(intBill.getDetails())) {
                RevenueCalcHelper.addDetail(entrys, intBill.getDetails());
            }
        }

        // The rate is calculated last, from the entries as filled above and the amount set from
        // realRevenue, so it needs both steps to come first.
        revenueBill.set("realrate", RevenueCalcHelper
                .calcRealRate(revenueBill.getDynamicObjectCollection("entrys"), revenueBill.getBigDecimal("amount")));
    }

    /**
     * 来自ISC的操作时的保存
     * @param dataEntities 收益计提
     * @throws KDException 异常
     */
    private void saveFromISC(DynamicObject[] dataEntities) throws KDException {
        // On this path only the relation is saved. No dates, amounts or entries are calculated.
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject finBillNoF7 = dataEntity.getDynamicObject("finbillno");
            if (EmptyUtil.isNoEmpty(finBillNoF7)) {
                TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(),
                        (Long) finBillNoF7.getPkValue(),
                        CimEntityEnum.cim_revenue.getValue(),
                        (Long) dataEntity.getPkValue());
            }
        }
    }
}
