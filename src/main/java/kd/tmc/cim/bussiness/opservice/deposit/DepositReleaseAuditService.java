/*
 * Handles the work that follows the audit of release bills, all inside beforeCommit, since process
 * is empty. Three steps run in order. First, linked deposit applications are marked handled. Next,
 * values from offline release bills are copied onto their deposit bills, which are then saved.
 * Last, transfer handling is pushed for settle-center bills that are not initial ones. The push
 * step picks its release entity pair from the first bill. When DepositHelper.isCimRelateAppSet is
 * true, it also queues an asynchronous consistency push with a callback.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;
import kd.tmc.cim.mservice.consistency.callback.PushCasBillDtxCallback;
import kd.tmc.cim.mservice.consistency.helper.CimConsistencyServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 中心解约单审核后处理业务
 */
public class DepositReleaseAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // These fields are loaded with each bill so the steps in beforeCommit and the
        // DepositHelper calls can read them.
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("amount");
        selector.add("realrevenue");
        selector.add("redeemdate");
        selector.add("apply");
        selector.add("sourcebillid");
        selector.add("redepositamount");
        selector.add("tradechannel");
        selector.add("bankcheckflag");
        selector.add("finorginfo");
        selector.add("amount");
        selector.add("bebankstatus");
        selector.add("isresubmit");
        selector.add("investvarieties");
        selector.add("isrevenue");
        selector.add("releasetype");
        selector.add("currency");
        selector.add("interestrate");
        selector.add("isinit");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    /**
     * The order is fixed: applications are updated first, then deposit bills, and the push is
     * issued last, after both saves.
     */
    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // 处理单据培育
        writeBackApplyBill(dataEntities);
        // 续存处理
        dealReDeposit(dataEntities);
        // 审核后，推送转账单/付款单
        pushRecInfo(dataEntities);
    }

    /**
     * 审核成功,推送付款单或转账单（外部）
     */
    private void pushRecInfo(DynamicObject[] releaseBills) {
        // Only bills that are not initial and belong to the settle center qualify, and their
        // primary keys are collected for the push.
        List<Object> autoPushBills = Arrays.stream(releaseBills)
                .filter(this::isAutoPushPayInfo)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(autoPushBills)) {
            // The pair comes from the first bill, so the whole batch uses its entities; the right
            // entry (for example ifm_notice_release) is the entity the operation runs on, and the
            // left entry is the cim one.
            Pair<String, String> entityPair = getEntityPair(releaseBills[0]);
            String entityName = entityPair.getRight();
            TmcOperateServiceHelper.execOperate("pushtranshandlebill", entityName, autoPushBills.toArray(),
                    OperateOption.create());
            // The consistency push runs only when the related-app setting holds, and it carries
            // the same ids plus both entity names.
            if(DepositHelper.isCimRelateAppSet()) {
                CimConsistencyInfo consistencyInfo = CimConsistencyInfo.build("release_asyncPushRec",
                                "releaseBillPushRecService", autoPushBills)
                        .setIfmEntityName(entityPair.getRight())
                        .setCimEntityName(entityPair.getLeft())
                        .setCallback(new PushCasBillDtxCallback());

                CimConsistencyServiceHelper.asyncPush(consistencyInfo);
            }
        }
    }

    /**
     * 线下交易的解约单审核后，根据解约单修改对应定存单
     */
    private void dealReDeposit(DynamicObject[] releaseBills) {
        // Offline bills are keyed by the id of their finbillno deposit; Collectors.toMap throws
        // IllegalStateException if two bills in the batch point to the same deposit.
        Map<Long, DynamicObject> releaseBillMap = Arrays.stream(releaseBills)
                .filter(d -> !TradeChannelEnum.isOnLine(d.getString("tradechannel")))
                .collect(Collectors.toMap(r -> r.getLong("finbillno.id"), r -> r));
        if (EmptyUtil.isEmpty(releaseBillMap)) {
            return;
        }
        // The deposit entity follows the first bill: settle-center bills load ifm_deposit, and all
        // others load cim_deposit.
        String entityName = DepositHelper.isSettleCenterBill(releaseBills[0]) ? "ifm_deposit" : "cim_deposit";
        DynamicObject[] depositBills = TmcDataServiceHelper.load(releaseBillMap.keySet().toArray(),
                MetadataServiceHelper.getDataEntityType(entityName));

        for (DynamicObject depositBill : depositBills) {
            DynamicObject releaseBill = releaseBillMap.get(depositBill.getLong("id"));
            // A deposit with no matching release bill is skipped; the channel check repeats the
            // map filter, so every bill that reaches here is offline.
            if (EmptyUtil.isNoEmpty(releaseBill) && !TradeChannelEnum.isOnLine(releaseBill.getString("tradechannel"))) {
                DepositHelper.setSrcDepositBillValues(depositBill, releaseBill);
            }
        }
        // All deposits are saved in one call once every value has been copied.
        SaveServiceHelper.save(depositBills);
    }

    /**
     * 审核后，单据培育 - 【中心/票据定存申请】
     */
    private void writeBackApplyBill(DynamicObject[] depositReleaseBills) {
        // 根据申请单关联字段，查询关联的定存申请单
        List<DynamicObject> releaseBills = Arrays.stream(depositReleaseBills)
                .filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("apply")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(releaseBills)) {
            return;
        }
        // A set drops duplicate application ids when several release bills share one application.
        Set<Long> applyIds = releaseBills.stream().map(d -> d.getLong("apply.id")).collect(Collectors.toSet());

        // Only applystatus is loaded, which is the one field set before saving.
        DynamicObject[] releaseApplys = TmcDataServiceHelper.load("cim_deposit_apply",
                "applystatus", new QFilter("id", "in", applyIds).toArray());
        if (EmptyUtil.isEmpty(releaseApplys)) {
            return;
        }

        for (DynamicObject releaseApply : releaseApplys) {
            // Every application found becomes HANDLED, whatever its current status.
            releaseApply.set("applystatus", DepositApplyStatusEnum.HANDLED.getValue());
        }

        SaveServiceHelper.save(releaseApplys);
    }

    /**
     * 获取所需实体名
     */
    private Pair<String, String> getEntityPair(DynamicObject releaseBill) {
        // Notice deposits map to the notice release entities, and all others map to the ordinary
        // release entities.
        if (DepositHelper.isNoticeDeposit(releaseBill)) {
            return Pair.of("cim_noticerelease", "ifm_notice_release");
        }
        return Pair.of("cim_release", "ifm_release");
    }

    /**
     * 审核后，是否推送转账单
     *
     * @return 非初始化且为结算中心单据时为 true
     */
    private boolean isAutoPushPayInfo(DynamicObject releaseBill) {
        return !releaseBill.getBoolean("isinit") && DepositHelper.isSettleCenterBill(releaseBill);
    }

}
