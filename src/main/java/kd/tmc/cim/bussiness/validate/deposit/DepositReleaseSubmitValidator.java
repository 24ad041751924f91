/*
 * Checks deposit release bills before they are submitted. Each bill first goes through single-bill
 * checks in a fixed order: a deposit must be chosen, a demand rate must be filled when revenue is
 * on and the rules call for it, the amount must not exceed what remains, the redeem date must fit
 * the deposit's dates, and a range-rate deposit's rate must lie within its range. The first
 * failing check records a message and drops the bill. Bills that pass are gathered and sent
 * through three batch checks. Each batch check queries once for all the deposits involved and
 * hands on only the bills that pass.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 解活单提交操作校验器
 */
public class DepositReleaseSubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the release bill fields these checks read to the inherited selector list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("surplusamount");
        selector.add("amount");
        selector.add("lastredeemdate");
        selector.add("redeemdate");
        selector.add("isrevenue");
        selector.add("realrevenue");
        selector.add("redepositamount");
        selector.add("releasetype");
        selector.add("tradechannel");
        selector.add("finorginfo");
        selector.add("rangemin");
        selector.add("rangemax");
        selector.add("interestrate");
        selector.add("accepttransfer");
        return selector;
    }

    /**
     * Failures are reported through addErrorMessage. The batchDataEntitys list only narrows which
     * bills the later steps still examine.
     */
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        List<ExtendedDataEntity> batchDataEntitys = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity extendData : dataEntities) {
            DynamicObject releaseBill = extendData.getDataEntity();
            // 是否为空校验
            DynamicObject depositF7 = releaseBill.getDynamicObject("finbillno");
            if (EmptyUtil.isEmpty(depositF7)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("存款单号不能为空。",
                        "DepositReleaseSubmitValidator_9", "tmc-cim-business", new Object[0]));
                // Every later check reads fields of the deposit, so a bill without one stops here.
                continue;
            }
            // 开启收益
            if (!validateWhenOpenIsRevenue(extendData, releaseBill, depositF7)) {
                continue;
            }
            // 解活金额
            if (!validateRedeemAmount(extendData, releaseBill)){
                continue;
            }
            // 解活日期
            if (!validateRedeemDate(extendData, releaseBill, depositF7)) {
                continue;
            }
            // 区间利率
            if (!validateRangeRate(extendData, releaseBill, depositF7)) {
                continue;
            }
            batchDataEntitys.add(extendData);
        }
        // 存单下存在未审核的其他解活单时不能提交
        batchDataEntitys = validateExistsReleaseBill(batchDataEntitys);
        // 银企直联渠道下,存单下存在直联提交状态不为成功且未失败重提的解活单时不能提交
        batchDataEntitys = validateExistsFailNotReDo(batchDataEntitys);
        // 不能对存在在途续存单的存款单进行解活操作
        batchDataEntitys = validateExistsRedepositBill(batchDataEntitys);
    }

    /** 存单下存在未审核的其他解活单时不能提交 */
    private List<ExtendedDataEntity> validateExistsReleaseBill(List<ExtendedDataEntity> dataEntities) {
        // An empty list skips the query.
        if (dataEntities.isEmpty()) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(1);
        Set<Long> depositIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("finbillno.id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("finbillno", "in", depositIds);
        // Only release bills not yet audited count, and the submitting bill itself is among them
        // once saved. For deposit 7, unaudited releases {101} let bill 101 pass, while {101, 102}
        // or {102} block it.
        qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        DynamicObjectCollection releaseColl = QueryServiceHelper.query(CimEntityEnum.cim_release.getValue(), "id,finbillno.id", qFilter.toArray());
        // Groups the found release ids by deposit id, so each bill looks up its own deposit in one
        // step.
        Map<Long, Set<Long>> depositMap = releaseColl.stream().collect(Collectors.groupingBy(d -> d.getLong("finbillno.id"), Collectors.mapping(d -> d.getLong("id"), Collectors.toSet())));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject release = dataEntity.getDataEntity();
            Set<Long> releaseIds = depositMap.get(release.getLong("finbillno.id"));
            if (EmptyUtil.isNoEmpty(releaseIds) && (releaseIds.size() > 1 || !releaseIds.contains(release.getLong("id")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存款单下存在流程中的解活单记录未处理，不能提交。",
                        "DepositReleaseSubmitValidator_2", "tmc-cim-business", new Object[0]));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /** 不能对存在在途续存单的存款单进行解活操作 */
    private List<ExtendedDataEntity> validateExistsRedepositBill(List<ExtendedDataEntity> dataEntities) {
        if (dataEntities.isEmpty()) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(1);
        // Deposit numbers, not ids, are passed to DepositHelper, and its answer is keyed by
        // number.
        List<String> depositBillNos = dataEntities.stream().map(d -> d.getDataEntity().getString("finbillno.number")).collect(Collectors.toList());
        Map<String, Boolean> map = DepositHelper.isExistsRedepositBill(depositBillNos);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String depositBillNo = dataEntity.getDataEntity().getString("finbillno.number");
            Boolean isTrue = map.get(depositBillNo);
            // A missing entry and a false value both let the bill pass.
            if (isTrue != null && isTrue) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该存款单存在在途的续存单，请将续存单删除后再操作。",
                        "DepositReleaseSubmitValidator_11", "tmc-cim-business", new Object[0]));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /** 解活金额 */
    private boolean validateRedeemAmount(ExtendedDataEntity extendData, DynamicObject releaseBill) {
        BigDecimal surplusAmount = releaseBill.getBigDecimal("surplusamount");
        BigDecimal releaseAmount = releaseBill.getBigDecimal("amount");
        // Equal amounts pass. With a surplus of 1000, an amount of 1000 is allowed and 1000.01 is
        // not.
        if (releaseAmount.compareTo(surplusAmount) > 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("解活金额不允许超过可解活金额。",
                    "DepositReleaseSubmitValidator_3", "tmc-cim-business", new Object[0]));
            return false;
        }
        return true;
    }

    /** 解活日期 */
    private boolean validateRedeemDate(ExtendedDataEntity extendData, DynamicObject releaseBill, DynamicObject depositF7) {
        Date redeemDate = releaseBill.getDate("redeemdate");
        // Without a redeem date none of the date rules can run, so the bill passes this step.
        if (EmptyUtil.isEmpty(redeemDate)) {
            return true;
        }
        // 解活日期大于等于上次解活日期
        Optional.ofNullable(releaseBill.getDate("lastredeemdate")).ifPresent(lastDate -> {
            // This rule records an error without returning false, so the later date checks still
            // run and may add more messages for the same bill.
            if (redeemDate.compareTo(lastDate) < 0) {
                this.addErrorMessage(extendData, ResManager.loadKDString("解活日期需大于或等于上次解活时间。",
                        "DepositReleaseSubmitValidator_4", "tmc-cim-business", new Object[0]));
            }
        });
        // 解活日期不能小于存款单的起息日期
        if (redeemDate.compareTo(depositF7.getDate("intdate")) < 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("解活日期不能小于存款起息日。",
                    "DepositReleaseSubmitValidator_6", "tmc-cim-business", new Object[0]));
            return false;
        }
        // 解活日期大于等于上次收益日期
        Date lastRevenueDate = depositF7.getDate("lastrevenuedate");
        // The last revenue date is optional on the deposit. A redeem date on the same day as it
        // passes.
        if (EmptyUtil.isNoEmpty(lastRevenueDate) && redeemDate.compareTo(lastRevenueDate) < 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("解活日期需大于等于上次收益时间。",
                    "DepositReleaseSubmitValidator_12", "tmc-cim-business", new Object[0]));
            return false;
        }
        // 大额存单场景下解活日期需小于存款到期日
        if (releaseBill.getBoolean("accepttransfer") && redeemDate.compareTo(depositF7.getDate("expiredate")) >= 0) {
            // When accepttransfer is set, a redeem date on or after the deposit's expire date
            // fails, and one day earlier passes.
            this.addErrorMessage(extendData, ResManager.loadKDString("大额存单场景下解活日期需小于存款到期日。",
                    "DepositReleaseSubmitValidator_14", "tmc-cim-business", new Object[0]));
            return false;
        }
        return true;
    }

    /** 开启收益 */
    private boolean validateWhenOpenIsRevenue(ExtendedDataEntity extendData, DynamicObject releaseBill, DynamicObject depositF7) {
        // Bills without revenue enabled skip this check entirely.
        if (!releaseBill.getBoolean("isrevenue")) {
            return true;
        }
        Date redeemDate = releaseBill.getDate("redeemdate");
        String releaseType = releaseBill.getString("releasetype");
        // The demand rate is required only when the deposit, release type and redeem date are all
        // present, accepttransfer is off, and DepositHelper says the demand rate applies. Any
        // missing input lets the bill pass.
        if (!EmptyUtil.isAnyoneEmpty(depositF7, releaseType, redeemDate) // 数据为空不能进行计算
                && !releaseBill.getBoolean("accepttransfer") // 大额存单场景不校验
                && DepositHelper.judgeUseDemandRate(depositF7, releaseType, redeemDate) // 需使用活期利率时
                && EmptyUtil.isEmpty(releaseBill.getBigDecimal("demandrate"))) {
            this.addErrorMessage(extendData, ResManager.loadKDString("请填写“活期利率（%）”。",
                    "DepositReleaseSubmitValidator_5", "tmc-cim-business", new Object[0]));
            return false;
        }
        return true;
    }

    /** 银企直联渠道下,存单下存在直联提交状态不为成功且未失败重提的解活单时需先失败重提 */
    private List<ExtendedDataEntity> validateExistsFailNotReDo(List<ExtendedDataEntity> dataEntities) {
        // Only bills on the online channel take part in this check; the others are handed on
        // unchanged.
        List<ExtendedDataEntity> dataEntityList = dataEntities.stream().filter(d -> !TradeChannelEnum.isOnLine(d.getDataEntity().getString("tradechannel"))).collect(Collectors.toList());
        dataEntities = dataEntities.stream().filter(d -> TradeChannelEnum.isOnLine(d.getDataEntity().getString("tradechannel"))).collect(Collectors.toList());
        // With no online bills the query is skipped, and the other bills are returned as they are,
        // ahead of any online ones.
        if (dataEntities.isEmpty()) {
            return dataEntityList;
        }
        Set<Long> depositIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("finbillno.id")).collect(Collectors.toSet());
        QFilter beiFilter = new QFilter("finbillno", "in", depositIds);
        // Counts release bills on these deposits whose bebankstatus is not TS and that have not
        // been resubmitted. The same rule as in validateExistsReleaseBill then applies: more than
        // one such bill, or one other than the submitting bill, blocks submission.
        beiFilter.and("bebankstatus", "!=", BebankStatusEnum.TS.getValue());
        beiFilter.and("isresubmit", "!=", Boolean.TRUE);
        DynamicObjectCollection releaseColl = QueryServiceHelper.query(CimEntityEnum.cim_release.getValue(), "id,finbillno.id", beiFilter.toArray());
        Map<Long, Set<Long>> depositMap = releaseColl.stream().collect(Collectors.groupingBy(d -> d.getLong("finbillno.id"), Collectors.mapping(d -> d.getLong("id"), Collectors.toSet())));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject release = dataEntity.getDataEntity();
            Set<Long> releaseIds = depositMap.get(release.getLong("finbillno.id"));
            if (EmptyUtil.isNoEmpty(releaseIds) && (releaseIds.size() > 1 || !releaseIds.contains(release.getLong("id")))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("存款单下存在\"直联提交状态\"不等于成功且未发起失败重提的解活单，请先进行失败重提。",
                        "DepositReleaseSubmitValidator_10", "tmc-cim-business", new Object[0]));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /** 区间利率 */
    private boolean validateRangeRate(ExtendedDataEntity extendData, DynamicObject releaseBill, DynamicObject depositF7) {
        // Only deposits whose interest type is a range are checked.
        if (!InterestTypeEnum.isRange(depositF7.getString("interesttype"))) {
            return true;
        }
        BigDecimal rangeMin = releaseBill.getBigDecimal("rangemin");
        BigDecimal rangeMax = releaseBill.getBigDecimal("rangemax");
        BigDecimal interestRate = releaseBill.getBigDecimal("interestrate");
        // Both bounds are inclusive. With a range of 1.5 to 2.0, a rate of 2.0 passes and 2.01
        // fails.
        if (interestRate.compareTo(rangeMin) < 0 || interestRate.compareTo(rangeMax) > 0) {
            this.addErrorMessage(extendData, ResManager.loadKDString("存款利率需在利率区间范围内。",
                    "DepositApplySubmitValidator_17", "tmc-cim-business", new Object[0]));
            return false;
        }
        return true;
    }
}
