/*
 * Checks deposit release bills before they are unaudited. Each bill is first checked on its own
 * against its bebankstatus, its resubmission flag, its channel and release type, and whether it
 * came from initialization. Operation variables can lift the last two of these rules. The first
 * failure records a message and drops the bill. The remaining bills must each be the latest
 * release of their deposit, and must then have no downstream bills apart from the excluded types,
 * checked in one batch for each transfer flag.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.BusinessHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款解活单反审核校验器
 */
public class DepositReleaseUnAuditValidator extends AbstractTmcBizOppValidator {

    /**
     * Adds the fields the unaudit checks read to the inherited selector list.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("finbillno");
        selector.add("tradechannel");
        selector.add("bebankstatus");
        selector.add("isresubmit");
        selector.add("releasetype");
        selector.add("isautodraw");
        selector.add("accepttransfer");
        selector.add("isinit");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        List<ExtendedDataEntity> dataEntities = new ArrayList<>(dataEntity.length);
        for (ExtendedDataEntity extendData : dataEntity) {
            DynamicObject releaseBill = extendData.getDataEntity();
            String beBankStat = releaseBill.getString("bebankstatus");
            // 直联提交状态不为空且不为TF时不允许反审核
            if (EmptyUtil.isNoEmpty(beBankStat) && !BebankStatusEnum.TF.getValue().equals(beBankStat)) {
                this.addErrorMessage(extendData, ResManager.loadKDString("已经提交银企直联的单据不允许反审核。",
                        "DepositReleaseUnAuditValidator_2", "tmc-cim-business", new Object[0]));
                continue;
            }
            // 失败重提反审核
            if (releaseBill.getBoolean("isresubmit")) {
                this.addErrorMessage(extendData, ResManager.loadKDString("已失败重提的解活单，不允许反审核。",
                        "DepositReleaseUnAuditValidator_3", "tmc-cim-business", new Object[0]));
                continue;
            }
            // 通过参数判断是否为存款申请取消产生的解活单
            Map<String, String> opMap = getOption().getVariables();
            // 交易渠道为银企直联、解活类型为约定解活、自动支取为是的单据不允许反审核
            if (EmptyUtil.isEmpty(opMap.get("fromApplyCancel"))
                    && TradeChannelEnum.ONLINE.getValue().equals(releaseBill.getString("tradechannel"))
                    && ReleaseTypeEnum.isAgreeon(releaseBill.getString("releasetype"))
                    && releaseBill.getBoolean("isautodraw")) {
                // The rule applies only when the operation carries no fromApplyCancel variable, so
                // an unaudit started with that variable skips it.
                this.addErrorMessage(extendData, ResManager.loadKDString("交易渠道为银企直联&解活类型为约定解活&自动支取为是的单据，不允许反审核。",
                        "DepositReleaseUnAuditValidator_5", "tmc-cim-business", new Object[0]));
                continue;
            }
            // 初始化生成的解活单，只能在存款初始化单操作反审核
            if (releaseBill.getBoolean("isinit") && EmptyUtil.isEmpty(opMap.get("pass_isinit_validate"))) {
                // An initialization bill passes only when the operation sets pass_isinit_validate
                // to a non-empty value.
                this.addErrorMessage(extendData, ResManager.loadKDString("初始化生成的解活单，只能在存款初始化单操作反审核。",
                        "DepositReleaseUnAuditValidator_6", "tmc-cim-business", new Object[0]));
                continue;
            }
            dataEntities.add(extendData);
        }

        // 校验反审核解活单是否最后一张解活单记录
        dataEntities = validateIsLastRelease(dataEntities);

        // Runs after the last-release check, so only bills that are the latest release of their
        // deposit reach the downstream lookup.
        dataEntities = checkDirtTargetBills(dataEntities);
    }
    // 校验下游单据，排除处理单、划款单和收益单
    private List<ExtendedDataEntity> checkDirtTargetBills(List<ExtendedDataEntity> dataEntities) {
        // An empty list returns before any helper call.
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // The exclude set is built from the first bill's entity type; the transfer flag is each
        // bill's own.
        DynamicObject releaseBill = dataEntities.get(0).getDataEntity();
        // 不检查处理单和划款单下游
        Set<String> excludeEntityNames = new HashSet<>(Arrays.asList("ifm_transhandlebill","ifm_rectransbill"));
        String releaseBillName = releaseBill.getDynamicObjectType().getName();
        // If the bill's entity name starts with cim, cim_dptrevenue downstream bills are ignored;
        // for any other name, ifm_dptrevenue ones are.
        excludeEntityNames.add(releaseBillName.startsWith("cim") ? "cim_dptrevenue" : "ifm_dptrevenue");
        Set<String> transferExcludeNames = new HashSet<>(excludeEntityNames);
        // Bills with accepttransfer set also ignore cim_deposit downstream bills.
        transferExcludeNames.add("cim_deposit");
        // partitioningBy always yields both the true and false keys, so both helper calls get a
        // list, possibly an empty one.
        Map<Boolean, List<Long>> billIds = dataEntities.stream().collect(Collectors.partitioningBy(d -> d.getDataEntity().getBoolean("accepttransfer"),
                Collectors.mapping(d -> d.getDataEntity().getLong("id"), Collectors.toList())));
        Map<Long, String> msgMap = BusinessHelper.checkDirtTargetBills(releaseBillName, billIds.get(false),excludeEntityNames,null);
        // Both result maps are keyed by bill id and merged, so each bill finds its own message
        // whichever group it was in.
        msgMap.putAll(BusinessHelper.checkDirtTargetBills(releaseBillName, billIds.get(true),transferExcludeNames,null));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long billId = dataEntity.getDataEntity().getLong("id");
            String msg = msgMap.get(billId);
            // A non-empty message blocks the bill and is shown exactly as the helper returned it.
            if (EmptyUtil.isNoEmpty(msg)) {
                this.addErrorMessage(dataEntity, msg);
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }

    /**
     * 校验反审核解活单是否最后一张解活单记录
     */
    private List<ExtendedDataEntity> validateIsLastRelease(List<ExtendedDataEntity> dataEntities) {
        if (EmptyUtil.isEmpty(dataEntities)) {
            return dataEntities;
        }
        // Bills without a deposit are left out of the query. If none has one, every bill passes
        // this step.
        Set<Long> depositIds = dataEntities.stream().filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("finbillno")))
                .map(d -> d.getDataEntity().getLong("finbillno.id")).collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(depositIds)) {
            return dataEntities;
        }
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>(dataEntities.size());
        // 查询存款对应的解活信息
        DynamicObjectCollection releaseBills = QueryServiceHelper.query("cim_release",
                "id,finbillno,redeemdate,createtime",
                new QFilter("finbillno", "in", depositIds).toArray());
        // All release bills of these deposits are fetched whatever their status, then grouped by
        // deposit id.
        Map<Long, List<DynamicObject>> groupMap = releaseBills.stream().collect(Collectors.groupingBy(r -> r.getLong("finbillno")));
        if (groupMap.isEmpty()) {
            return dataEntities;
        }
        // key-存款单id，val-对应的最后一张解活单
        Map<Long, DynamicObject> lastReleaseMap = new HashMap<>(releaseBills.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : groupMap.entrySet()) {
            List<DynamicObject> redeemList = entry.getValue();
            DynamicObject latestRedeem = null;
            // Keeps the release with the latest redeem date and breaks ties by the latest
            // createtime; on a full tie the first one read stays. For example, releases on day 3
            // and day 5 give the day 5 one, and two on day 5 give the one created later.
            for (DynamicObject redeem : redeemList) {
                if (null == latestRedeem) {
                    latestRedeem = redeem;
                } else if (latestRedeem.getDate("redeemdate").compareTo(redeem.getDate("redeemdate")) < 0) {
                    latestRedeem = redeem;
                } else if (latestRedeem.getDate("redeemdate").compareTo(redeem.getDate("redeemdate")) == 0
                && latestRedeem.getDate("createtime").compareTo(redeem.getDate("createtime")) < 0) {
                    latestRedeem = redeem;
                }
            }
            lastReleaseMap.put(entry.getKey(), latestRedeem);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject releaseBill = dataEntity.getDataEntity();
            long depositId = releaseBill.getLong("finbillno.id");
            DynamicObject lastReleaseBill = lastReleaseMap.get(depositId);
            // A bill whose deposit has no release found passes. Otherwise only the latest release
            // may be unaudited, so a deposit's releases must be unaudited newest first.
            if (lastReleaseBill != null && lastReleaseBill.getLong("id") != releaseBill.getLong("id")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该解活单不是最后一张解活单，请根据生成的顺序倒序反审核。",
                        "DepositReleaseUnAuditValidator_4", "tmc-cim-business", new Object[0]));
                continue;
            }
            dataEntityList.add(dataEntity);
        }
        return dataEntityList;
    }
}
