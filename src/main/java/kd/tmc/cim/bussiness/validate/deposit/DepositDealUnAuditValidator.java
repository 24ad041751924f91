/*
 * Checks deposit bills before un-audit by passing them through a chain of stages, where each stage
 * records an error on the bills it rejects and hands only the rest to the next stage. The header
 * check runs first and needs no query: it rejects pledged bills, online bills that already carry a
 * bank-enterprise status, and init-created bills opened outside an init entity. The surviving ids
 * are then matched against derived cim_deposit bills past the save status, then against
 * SUBSIST-type deposit applications, and finally against downstream payment and receipt bills
 * through the shared helper. Because a rejected bill never reaches a later stage, each bill gets
 * at most one error from this validator.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.HashMap;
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
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @desc: 存单转存、续存 - 反审核校验器
 */
public class DepositDealUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with the fields the checks below read from each bill; id is
     * the key that every query stage matches on.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("bizstatus");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("isinit");
        return selector;
    }

    /**
     * The in-memory header checks run before any query, so later stages query fewer ids, and each
     * later stage returns at once when it receives an empty list.
     */
    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntities = validateBillHead(dataEntity);
        dataEntities = validateReDepositBill(dataEntities);
        dataEntities = validateIsApplyUsed(dataEntities);
        checkDirtTargetBills(dataEntities);
    }

    /**
     * 校验单据头有效性，质押冻结中的存款单不允许反审核、当网银单据提交了银企则不能反审核
     * @param dataEntity 单据数据包实体
     * @return 校验通过的单据数据包
     */
    private List<ExtendedDataEntity> validateBillHead(ExtendedDataEntity[] dataEntity) {
        List<ExtendedDataEntity> dataEntities = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject depositBill = extendData.getDataEntity();
            // Pledge status is tested first, so a pledged online bill reports the pledge error
            // rather than the bank-enterprise one.
            if (FinServiceStatusEnum.isPledgeIng(depositBill.getString("bizstatus"))) {
                // 质押中的存款单不允许反审核
                this.addErrorMessage(extendData, ResManager.loadKDString("质押中的存款单不允许反审核。", "DepositDealUnAuditValidator_1", "tmc-cim-business", new Object[0]));
            } else if (TradeChannelEnum.isOnLine(depositBill.getString("tradechannel"))
                    && EmptyUtil.isNoEmpty(depositBill.getString("bebankstatus"))) {
                // 网银单据已经提交银企，不能反审核
                addErrorMessage(extendData, ResManager.loadKDString("单据已提交银企，不能反审核。", "DepositDealUnAuditValidator_0", "tmc-cim-business", new Object[0]));
            } else if (validateWhenCreatedByInit(extendData)) {
                // Only bills that pass all three header checks continue; validateWhenCreatedByInit
                // records its own error when it returns false.
                dataEntities.add(extendData);
            }
        }
        return dataEntities;
    }

    /**
     * 校验单据是否存在目标单据
     * @param dataEntities 单据数据包实体列表
     * @return 校验通过的单据数据包
     */
    private List<ExtendedDataEntity> checkDirtTargetBills(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // The entity type name is taken from the first bill alone and is used for the whole batch.
        DynamicObject depositBill = dataEntities.get(0).getDataEntity();
        List<Long> billIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Per-target-entity filters: payment bills with billstatus G and receipt bills with
        // billstatus A are left out of the lookup.
        Map<String, QFilter> filterMap = new HashMap<>(16);
        filterMap.put("cas_paybill", new QFilter("billstatus", "!=", "G"));
        filterMap.put("cas_recbill", new QFilter("billstatus", "!=", "A"));
        // The helper returns a message keyed by bill id; a bill with no entry in the map passes.
        Map<Long, String> msgMap = BusinessHelper.checkDirtTargetBills(depositBill.getDataEntityType().getName(), billIds, filterMap);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long billId = dataEntity.getDataEntity().getLong("id");
            String msg = msgMap.get(billId);
            if (EmptyUtil.isNoEmpty(msg)) {
                addErrorMessage(dataEntity, msg);
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 检验是否存在续存、转存或续期生成的单据，若存在则不允许反审核
     *
     * @param extendDatas 存款单据数据包实体列表
     * @return 校验通过的单据数据包
     */
    private List<ExtendedDataEntity> validateReDepositBill(List<ExtendedDataEntity> extendDatas) {
        if (EmptyUtil.isEmpty(extendDatas)) {
            return extendDatas;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(extendDatas.size());
        // Collectors.toMap throws IllegalStateException on a duplicate key, so the same bill id
        // appearing twice in the batch fails here.
        Map<Long, ExtendedDataEntity> dataEntityMap = extendDatas.stream().collect(Collectors.toMap(d -> d.getDataEntity().getLong("id"), d -> d));
        // Matches bills whose srcdepositid points at one of these ids and whose status is past
        // SAVE, so derived bills that are only saved do not block the un-audit.
        QFilter qFilter = new QFilter("srcdepositid", "in", dataEntityMap.keySet())
                .and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        DynamicObjectCollection reDepositBills = QueryServiceHelper.query("cim_deposit", "id,billno,srcdepositid", qFilter.toArray());
        // Grouping by source id lets one bill that has several derived bills report all of their
        // numbers together.
        Map<Long, List<DynamicObject>> srcDepositMap = reDepositBills.stream()
                .collect(Collectors.groupingBy(d -> d.getLong("srcdepositid")));
        for (ExtendedDataEntity extendData : extendDatas) {
            DynamicObject depositBill = extendData.getDataEntity();
            long depositId = depositBill.getLong("id");
            List<DynamicObject> srcBills = srcDepositMap.get(depositId);
            // 反审核判断是否存在生成的单据，存在则不允许反审核
            if (EmptyUtil.isNoEmpty(srcBills)) {
                // For example, derived bills D1 and D2 give "D1,D2" in the message.
                String billNos = srcBills.stream().map(d -> d.getString("billno")).collect(Collectors.joining(","));
                // The current bill's entity name selects the operation word through
                // getOperateName.
                String entityName = depositBill.getDynamicObjectType().getName();
                this.addErrorMessage(extendData,
                        String.format(ResManager.loadKDString("存在%1$s生成的单据[%2$s]，不允许反审核。", "DepositDealUnAuditValidator_6", "tmc-cim-business", new Object[0]), getOperateName(entityName), billNos));
            } else {
                dataEntityList.add(extendData);
            }
        }
        return dataEntityList;
    }

    /**
     * 根据实体名称获取操作名称
     * @param entityName 实体名称
     * @return 操作名称
     */
    private String getOperateName(String entityName) {
        String operateName;
        // cim_deposit and ifm_deposit map to 续存 and the notice-deposit entities map to 转存; any
        // other name, including an init entity name, falls through to 续期.
        if (StringUtils.equalsAny(entityName, "cim_deposit", "ifm_deposit")) {
            operateName = ResManager.loadKDString("续存", "DepositDealUnAuditValidator_2", "tmc-cim-business", new Object[0]);
        } else if (StringUtils.equalsAny(entityName, "cim_noticedeposit", "ifm_notice_deposit")) {
            operateName = ResManager.loadKDString("转存", "DepositDealUnAuditValidator_3", "tmc-cim-business", new Object[0]);
        } else {
            operateName = ResManager.loadKDString("续期", "DepositDealUnAuditValidator_4", "tmc-cim-business", new Object[0]);
        }
        return operateName;
    }

    /**
     * 校验是否被存款业务申请单引用
     * @param dataEntities 存款单数据包实体列表
     * @return 校验通过的存款单数据包
     */
    private List<ExtendedDataEntity> validateIsApplyUsed(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        List<Long> depositIds = dataEntities.stream().map(d -> d.getDataEntity().getLong("id")).collect(Collectors.toList());
        // Only applications whose applytype equals SUBSIST block; the query fetches just the
        // referenced deposit id.
        QFilter qFilter = new QFilter("deposit", "in", depositIds).and("applytype", "=", DepositApplyTypeEnum.SUBSIST.getValue());
        DynamicObjectCollection applys = QueryServiceHelper.query("cim_deposit_apply", "deposit", qFilter.toArray());
        // A set collapses duplicates when several applications reference the same bill.
        Set<Long> ids = applys.stream().map(d -> d.getLong("deposit")).collect(Collectors.toSet());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (ids.contains(dataEntity.getDataEntity().getLong("id"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("已被存款业务申请单引用，不能反审核。", "DepositDealUnAuditValidator_5", "tmc-cim-business", new Object[0]));
            } else {
                dataEntityList.add(dataEntity);
            }
        }
        return dataEntityList;
    }

    /**
     * 通过存款初始化创建的存款单在通过存款单反审核时进行校验，若当前场景操作有误则不能反审核,判断的依据是实体名称中是否包含_init关键字
     * @param extendData 单据列表数据包
     * @return 校验结果
     */
    private boolean validateWhenCreatedByInit(ExtendedDataEntity extendData) {
        DynamicObject depositBill = extendData.getDataEntity();
        // An init bill opened under an entity name without "_init" is rejected, while non-init
        // bills and bills under an "_init" entity pass; for example, isinit true under cim_deposit
        // gives the error, but the same bill under a name containing _init passes.
        if (depositBill.getBoolean("isinit") && !depositBill.getDynamicObjectType().getName().contains("_init")) {
            this.addErrorMessage(extendData, ResManager.loadKDString("请在对应的存款初始化菜单处反审核。", "DepositDealUnAuditValidator_7", "tmc-cim-business", new Object[0]));
            return false;
        }
        return true;
    }
}
