/*
 * Checks required fields and blocking conditions on deposit bills at submit. validate runs the
 * per-entity checks in a fixed order: start date by channel, fields by investment variety, rate by
 * interest type, redeposit source, pending release bill, and rate range. The first boolean check
 * that fails drops the entity from further checks. The variety check only records errors and never
 * stops the chain. Entities that pass everything are then checked together for pending redeposit
 * or transfer bills, using a single DepositHelper.validateRedeposit call.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款单 校验必填
 */
public class DepositDealSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the fields the checks below read, grouped by the check that uses them, to the
        // parent's selector list.
        List<String> selector = super.getSelector();
        //校验品种
        selector.add("investvarieties");
        selector.add("term");
        selector.add("expiredate");
        selector.add("prenoticeday");
        //校验利率
        selector.add("interesttype");
        selector.add("interestrate");
        selector.add("referencerate");
        //校验存款起息日
        selector.add("tradechannel");
        selector.add("intdate");
        selector.add("demandrate");
        //校验续存
        selector.add("sourcebilltype");
        selector.add("apply");
        selector.add("interestrate");
        selector.add("deadline");
        selector.add("finorginfo");
        selector.add("srcdepositno");
        selector.add("srcexpireredeposit");
        // 校验利率区间
        selector.add("rangemin");
        selector.add("rangemax");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Holds only the entities that pass every per-entity check; only these reach the batch
        // redeposit check at the end.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject depositBill = extendData.getDataEntity();
            if(!checkMustInputByTradeChannel(extendData)){
                continue;
            }
            // Errors from this check do not stop the chain, so an entity can collect a variety
            // error and still go on to the later checks.
            checkMustInputByInvestvarieties(extendData, depositBill);
            if(!checkMustInputByInterestType(extendData, depositBill)){
                continue;
            }
            if(!checkSrcReWhenRedeposit(extendData)){
                continue;
            }
            if (!checkExistsReleaseBill(extendData, depositBill)) {
                continue;
            }
            //校验利率区间
            if(!validateRangeRate(extendData, depositBill)){
                continue;
            }
            dataEntityList.add(extendData);
        }
        // Runs last so the batch query covers only entities that passed every boolean check. Each
        // rejection is reported through addErrorMessage.
        checkExistsReDepositBill(dataEntityList);
    }

    /**
     * A fixed rate needs interestrate unless the channel is online, and a FLOAT type needs a
     * reference rate. Any other interest type passes here, and range rates are handled in
     * validateRangeRate.
     */
    private boolean checkMustInputByInterestType(ExtendedDataEntity extendData, DynamicObject depositBill) {
        String intType = depositBill.getString("interesttype");
        if (InterestTypeEnum.isFixed(intType)) {
            BigDecimal depositRate = depositBill.getBigDecimal("interestrate");
            String tradechannel = depositBill.getString("tradechannel");
            if (EmptyUtil.isEmpty(depositRate) && !TradeChannelEnum.isOnLine(tradechannel)) {
                addErrorMessage(extendData, ResManager.loadKDString("存款利率不能为空。", "DepositDealSubmitValidator_4", "tmc-cim-business"));
                return false;
            }
        } else if (StringUtils.equals(InterestTypeEnum.FLOAT.getValue(), intType)) {
            DynamicObject referRate = depositBill.getDynamicObject("referencerate");
            if (EmptyUtil.isEmpty(referRate)) {
                addErrorMessage(extendData, ResManager.loadKDString("参考利率不能为空。", "DepositDealSubmitValidator_5", "tmc-cim-business"));
                return false;
            }
        }
        return true;
    }

    private void checkMustInputByInvestvarieties(ExtendedDataEntity extendData, DynamicObject depositBill){
        // Nothing is checked when the bill has no investment variety or the variety has no invest
        // type.
        Optional.ofNullable(depositBill.getDynamicObject("investvarieties"))
                .map(r->r.getString("investtype"))
                .ifPresent(investType->{
                    if (InvestTypeEnum.isNotice(investType)) {
                        String preNoticeDay = depositBill.getString("prenoticeday");
                        if (EmptyUtil.isEmpty(preNoticeDay)) {
                            addErrorMessage(extendData, ResManager.loadKDString("提前通知天数不能为空。", "DepositDealSubmitValidator_1", "tmc-cim-business"));
                        }
                    }else if (InvestTypeEnum.isFixed(investType)) {
                        String term = depositBill.getString("term");
                        String deadLine = depositBill.getString("deadline");
                        String tradechannel = depositBill.getString("tradechannel");
                        // && binds tighter than ||, so the error fires for an offline bill without
                        // term or for an online bill without deadline.
                        if(!StringUtils.equals(tradechannel, TradeChannelEnum.ONLINE.getValue()) && EmptyUtil.isEmpty(term) ||
                                StringUtils.equals(tradechannel, TradeChannelEnum.ONLINE.getValue()) && EmptyUtil.isEmpty(deadLine) ) {
                            addErrorMessage(extendData, ResManager.loadKDString("期限不能为空。", "DepositDealSubmitValidator_2", "tmc-cim-business"));
                        }
                        if (!StringUtils.equals(tradechannel, TradeChannelEnum.ONLINE.getValue())) {
                            //直联交易不需要到期日期必录
                            Date expireDate = depositBill.getDate("expiredate");
                            if (EmptyUtil.isEmpty(expireDate)) {
                                addErrorMessage(extendData, ResManager.loadKDString("到期日期不能为空。", "DepositDealSubmitValidator_3", "tmc-cim-business"));
                            }
                            //校验到期日必须大于起息日
                            Date intDate = depositBill.getDate("intdate");
                            // Runs only when both dates are present, since a missing expire date
                            // was already reported above. The expire date must be strictly later,
                            // so an expire date equal to the start date is rejected.
                            if (!EmptyUtil.isAnyoneEmpty(intDate,expireDate) && expireDate.compareTo(intDate) <= 0) {
                                addErrorMessage(extendData, ResManager.loadKDString("到期日期必须大于存款起息日期。", "DepositDealSubmitValidator_6", "tmc-cim-business"));
                            }
                        }
                    }
                });
    }

    private boolean checkMustInputByTradeChannel(ExtendedDataEntity extendData) {
        DynamicObject depositBill = extendData.getDataEntity();

        // Only offline bills need the start date; an online bill with no intdate passes this
        // check.
        if (!TradeChannelEnum.isOnLine(depositBill.getString("tradechannel")) &&
                EmptyUtil.isEmpty(depositBill.getDate("intdate"))) {
            addErrorMessage(extendData, ResManager.loadKDString("存款起息日不能为空。", "DepositDealSubmitValidator_9", "tmc-cim-business"));
            return false;
        }
        return true;
    }

    /**
     * 存在在途的解活单时不能续存
     */

    private boolean checkExistsReleaseBill(ExtendedDataEntity extendData, DynamicObject depositBill) {
        // containsKey means the skip variable bypasses the check whenever it is present, even with
        // an empty value.
        Map<String, String> varMap = this.getOption().getVariables();
        if (!varMap.containsKey("skipredepositvalidate")) {
            boolean isExists = DepositHelper.isExistsReleaseBill(depositBill);
            if (isExists) {
                addErrorMessage(extendData, ResManager.loadKDString("续存失败，存在在途的解活单。", "FixedDepositReDepositValidator_4", "tmc-cim-business"));
                return false;
            }
        }
        return true;
    }

    /**
     * 存在在途的续存单或转存单时不能继续操作
     *
     * @param dataEntities 存款集合
     * @return 校验通过的存款集合
     */

    private List<ExtendedDataEntity> checkExistsReDepositBill(List<ExtendedDataEntity> dataEntities) {
        // An empty input list returns at once, without calling DepositHelper.
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<DynamicObject> deposits = dataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // The map goes from deposit id to a Boolean, and only an explicit false rejects the
        // deposit. A missing id or true keeps it in the returned list.
        Map<Long, Boolean> map = DepositHelper.validateRedeposit(deposits);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject deposit = dataEntity.getDataEntity();
            long depositId = deposit.getLong("id");
            Boolean isTrue = map.get(depositId);
            if (isTrue != null && !isTrue) {
                String entityName = deposit.getDynamicObjectType().getName();
                // The message depends on the entity type. A rejected deposit of any other entity
                // type gets no message but is still left out of the returned list.
                if ("cim_deposit".equals(entityName)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("已存在在途的续存单。", "DepositDealSaveValidator_3", "tmc-cim-business"));
                } else if ("cim_noticedeposit".equals(entityName)) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("已存在在途的转存单。", "DepositDealSaveValidator_4", "tmc-cim-business"));
                }
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 续存单本身的校验
     */
    private boolean checkSrcReWhenRedeposit(ExtendedDataEntity extendData) {
        DynamicObject redepositBill = extendData.getDataEntity();
        // Only bills flagged as generated by redeposit are checked; every other bill passes at
        // once.
        if (!redepositBill.getBoolean("isredepositgenerate")) {
            return true;
        }
        //续存源单必录
        if (EmptyUtil.isEmpty(redepositBill.getString("srcexpireredeposit"))) {
            addErrorMessage(extendData, ResManager.loadKDString("源单到期续存不能为空。", "DepositDealSaveValidator_5", "tmc-cim-business"));
            return false;
        }
        BigDecimal srcInterest = redepositBill.getBigDecimal("srcinterest");
        // The previous-period interest must be strictly positive, so zero is rejected along with
        // negative values.
        if (srcInterest.compareTo(BigDecimal.ZERO) <= 0) {
            addErrorMessage(extendData, ResManager.loadKDString("上期利息需大于0。", "DepositDealSaveValidator_7", "tmc-cim-business"));
            return false;
        }
        return true;
    }

    private boolean validateRangeRate(ExtendedDataEntity extendData, DynamicObject depositBill){
        //利率基本必填校验
        List<String> msgList = DepositHelper.validateRangeRate(depositBill, false);
        if(EmptyUtil.isNoEmpty(msgList)){
            addErrorMessage(extendData, String.join(";", msgList));
            return false;
        }
        //非区间利率不校验
        if(!InterestTypeEnum.isRange(depositBill.getString("interesttype"))){
            return true;
        }
        //区间利率操作
        BigDecimal rangeMin = depositBill.getBigDecimal("rangemin");
        BigDecimal rangeMax = depositBill.getBigDecimal("rangemax");
        // Either bound being empty fails the check. This method does not compare rangeMin with
        // rangeMax.
        if(EmptyUtil.isAnyoneEmpty(rangeMin,rangeMax)){
            addErrorMessage(extendData, ResManager.loadKDString("利率区间(%)不能为空。", "DepositDealSaveValidator_8", "tmc-cim-business"));
            return false;
        }
        return true;
    }
}
