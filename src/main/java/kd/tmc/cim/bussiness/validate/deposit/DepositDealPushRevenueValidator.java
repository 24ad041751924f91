/*
 * Checks deposit bills before revenue bills are generated from them. validate first runs one batch
 * query for revenue bills, not yet audited, whose source is any selected deposit. It then takes
 * each deposit in turn: business status and bank-link state, then the existing-revenue-bill check,
 * then the start-date check against the operation's "startdate" variable. A failure is recorded
 * with addErrorMessage on that entity, and the status or existing-bill failures skip the later
 * steps for that deposit.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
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
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款单 生成收益单校验
 */

public class DepositDealPushRevenueValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Extends the parent's field list so the status, channel and date fields are loaded on
        // each entity passed to validate.
        List<String> selector = super.getSelector();
        selector.add("lastrevenuedate");
        selector.add("intdate");
        selector.add("bizstatus");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Collects every selected deposit's primary key so one query covers the whole batch
        // instead of one query per deposit.
        List<Object> ids = Arrays.stream(dataEntity).map(d -> d.getDataEntity().getPkValue()).collect(Collectors.toList());
        QFilter qFilter = new QFilter("sourcebillid","in",ids);
        // Any revenue bill whose status differs from audited counts, so saved and submitted bills
        // both block a new push.
        qFilter.and(new QFilter("billstatus","!=", BillStatusEnum.AUDIT.getValue()));
        DynamicObjectCollection dptRevenues = QueryServiceHelper.query("cim_dptrevenue","sourcebillid",qFilter.toArray());
        // A set of source ids gives a constant-time lookup per deposit; the ids are read as Long
        // to match deposit.getLong("id") below.
        Set<Long> sourceBillIds = dptRevenues.stream().map(d->d.getLong("sourcebillid")).collect(Collectors.toSet());

        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject deposit = extData.getDataEntity();
            //2基础校验
            if (!validateDepositBizStatus(extData, deposit)){
                // A deposit that fails the status or channel check gets only that one error, and
                // the later checks are skipped for it.
                continue;
            }

            if(sourceBillIds.contains(deposit.getLong("id"))) {
                addErrorMessage(extData, ResManager.loadKDString("该存款单存在暂存或已提交的收益单，请先删除或审核。",
                        "DepositDealPushRevenueValidator_1", "tmc-cim-business"));
                continue;
            }

            //3收益计算开始日校验
            validateIsEqualsIntStartDate(extData,deposit);

        }

    }

    /**
     * Passes when the "startdate" variable is absent or empty. Otherwise it parses the variable as
     * yyyy-MM-dd and compares it with the start date DepositHelper computes for this deposit.
     * Date.compareTo compares exact milliseconds, so any difference at all produces the error.
     */
    private boolean validateIsEqualsIntStartDate(ExtendedDataEntity extData, DynamicObject deposit){
        Map<String, String> opMap = this.getOption().getVariables();
        String startDateStr = opMap.get("startdate");
        if (EmptyUtil.isNoEmpty(startDateStr)) {
            Date startDate = DateUtils.stringToDate(startDateStr, "yyyy-MM-dd");
            Date maxStartDate = DepositHelper.getIntCalcStartDate(deposit);
            if (startDate.compareTo(maxStartDate) != 0) {
                addErrorMessage(extData, ResManager.loadKDString("存款单的收益计算开始日已变更，请重新生成存款收益批量处理单。",
                        "DepositDealPushRevenueValidator_2", "tmc-cim-business"));
                return false;
            }
        }
        return true;
    }

    private boolean validateDepositBizStatus(ExtendedDataEntity extData, DynamicObject deposit){
        Map<String, String> opMap = this.getOption().getVariables();
        String bizStatus = deposit.getString("bizstatus");
        String constVar = opMap.get("const_operate_var");
        // The "fromRedeposit" operation variable returns true before either check, so such calls
        // skip the status check and the bank-link check alike.
        if(EmptyUtil.isNoEmpty(constVar) && "fromRedeposit".equals(constVar)){
            return true;
        }
        //只有已存款、已部分解活、已解活未收益状态可以生成收益单
        if(!FinServiceStatusEnum.isSubscribeDone(bizStatus) && !FinServiceStatusEnum.isSubscribePart(bizStatus)
                && !FinServiceStatusEnum.isSubscribeNorevenue(bizStatus) && EmptyUtil.isEmpty(opMap.get("pass_pushrevenue_validate"))){
            addErrorMessage(extData, ResManager.loadKDString("只能对已存款、已部分解活或已解活未收益业务状态的定期（通知）存款单进行操作，请重新选择数据。",
                    "DepositDealPushRevenueValidator_3", "tmc-cim-business"));
            return false;
        }
        //银企直联时直联提交状态需为交易成功
        String tradeChannel = deposit.getString("tradechannel");
        // Only online-channel deposits are checked; their bank submit status must equal the TS
        // value, and offline deposits pass whatever that field holds.
        if (StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel) && !StringUtils.equals(BebankStatusEnum.TS.getValue(), deposit.getString("bebankstatus"))){
            addErrorMessage(extData, ResManager.loadKDString("如果交易渠道为银企直联，直联提交状态需要为交易成功才能进行操作，请重新选择数据。",
                    "DepositDealList_8", "tmc-cim-formplugin"));
            return false;
        }
        return true;
    }

}
