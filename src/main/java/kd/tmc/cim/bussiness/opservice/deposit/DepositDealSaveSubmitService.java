/*
 * Prepares deposit deal bills on save or submit and keeps linked deposit applications in step.
 * Each bill first has fields cleared or set according to its trade channel, transferability and
 * investment type, then receives its internal org and business values from DepositHelper. After
 * the loop the revenue project entries of the whole batch are reset in one call, and the
 * applications are written back. That write-back first unlinks manually added deposits from their
 * BOTP applications and resets those applications to unhandled, then marks each application
 * referenced by "apply" as handling and rebinds the link. An application in part-handled status
 * keeps it in both steps.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 存单处理单-暂存、提交
 */
public class DepositDealSaveSubmitService extends AbstractTmcBizOppService {

    /**
     * Loads every field that dealCurrentBill, the write-back and the helper calls below read or
     * set.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("apply");
        // 是否续存生成
        selector.add("isredepositgenerate");
        // 源存单id
        selector.add("srcdepositid");
        // 投资品种
        selector.add("investvarieties");
        // 预通知天数
        selector.add("prenoticeday");
        // 起存日
        selector.add("intdate");
        // 最早可续存日期
        selector.add("canredepositdate");
        // 存款金融机构
        selector.add("finorginfo");
        // 内部单位
        selector.add("scorg");
        // 是否允许转让
        selector.add("accepttransfer");
        selector.add("amount");
        selector.add("transferamount");
        // 交易渠道
        selector.add("tradechannel");
        selector.add("deadline");
        selector.add("transferdate");
        selector.add("sourcebillid");
        selector.add("demandrate");
        selector.add("term");
        selector.add("expiredate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Field clean-up for each bill runs before the helper calls on that same bill.
        for (DynamicObject deposit : dataEntities) {
            // 当前单据特殊处理
            dealCurrentBill(deposit);
            // 设置内部机构
            DepositHelper.setScOrg(deposit);
            // 设置存单业务字段信息
            DepositHelper.setDepositBillValues(deposit);
        }
        // 重置存单历史计划收益率信息
        DepositHelper.resetRevenueProjectEntry(Arrays.asList(dataEntities));
        // 反写存单申请单
        writeBackDepositApply(dataEntities);
    }

    /**
     * 当前操作存单特殊处理
     *
     * @param depositBill 存单
     */
    private void dealCurrentBill(DynamicObject depositBill) {
        // 非在线渠道，清空截止时间
        if (!TradeChannelEnum.isOnLine(depositBill.getString("tradechannel"))) {
            // Only online channels keep a deadline.
            depositBill.set("deadline", null);
        }
        // 存单允许转让，需求利率设置为0
        if (depositBill.getBoolean("accepttransfer")) {
            // A transferable deposit always carries a demand rate of zero.
            depositBill.set("demandrate", BigDecimal.ZERO);
        }
        // The investment type is read through the investvarieties reference.
        String investType = depositBill.getString("investvarieties.investtype");
        // 非通知存款-清空预通知天数
        if (!InvestTypeEnum.isNotice(investType)) {
            // Only notice deposits keep the pre-notice day count.
            depositBill.set("prenoticeday", null);
        } else {
            // 为通知存款，清空期限、到期日,设置最早可续存日期
            depositBill.set("term", null);
            // A notice deposit has no fixed term, so the term and expiry date are cleared. The
            // earliest redeposit date is then derived by the helper instead.
            depositBill.set("expiredate", null);
            depositBill.set("canredepositdate", DepositHelper.getAutoReDepositDate(depositBill));
        }
    }

    /**
     * 反写存单申请单：关联的存单申请状态更改为处理中（部分处理的保持不变）
     *
     * @param depositBills 存单
     */
    private void writeBackDepositApply(DynamicObject[] depositBills) {
        // This step runs first. If an application is both unlinked there and referenced by
        // "apply", the second save overwrites unhandled with handling.
        dealDepositApplyByHandAdd(depositBills);
        // Only deposits with an application set take part in the handling write-back and the BOTP
        // rebinding.
        List<DynamicObject> depositBillList = Arrays.stream(depositBills)
                .filter(d -> EmptyUtil.isNoEmpty(d.getDynamicObject("apply")))
                .collect(Collectors.toList());
        // 反写当前存单申请单
        Set<Long> applyIds = depositBillList.stream().map(d -> d.getLong("apply.id")).collect(Collectors.toSet());
        DynamicObject[] depositApplys = TmcDataServiceHelper.load("cim_deposit_apply", "id,applystatus", new QFilter("id", "in", applyIds).toArray());
        // When no application loads, the method returns before the BOTP rebinding loop, so no link
        // is rebuilt.
        if (EmptyUtil.isEmpty(depositApplys)) {
            return;
        }
        for (DynamicObject depositApply : depositApplys) {
            String currentStatus = depositApply.getString("applystatus");
            // Part-handled stays as it is; any other status becomes handling.
            String applyStatus = DepositApplyStatusEnum.PARTHANDLED.getValue().equals(currentStatus) ? currentStatus : DepositApplyStatusEnum.HANDING.getValue();
            depositApply.set("applystatus", applyStatus);
        }
        SaveServiceHelper.save(depositApplys);
        // 处理botp
        for (DynamicObject depositBill : depositBillList) {
            // Rebinding runs only after the application statuses are saved.
            dealSrcBillBotpRelation(depositBill);
        }
    }

    /**
     * 处理存单申请单状态，当存在手工新增的存单时，删除与存单申请单的botp记录，
     * 并将对应存单申请单状态反写为未处理（部分处理的保持不变）
     *
     * @param depositBills 存单
     */
    private void dealDepositApplyByHandAdd(DynamicObject[] depositBills) {
        // 获取手工新增的存单处理单
        List<DynamicObject> handDynList = Arrays.stream(depositBills)
                .filter(r -> EmptyUtil.isEmpty(r.getLong("sourcebillid")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(handDynList)) {
            return;
        }
        // Ids from all manually added deposits are gathered here; the same application may appear
        // more than once, which the "in" filter tolerates.
        List<Long> srcApplyList = new ArrayList<>(depositBills.length);
        for (DynamicObject depositBill : handDynList) {
            // 获取当前存单关联的存单申请单
            Long[] applyIds = TmcBotpHelper.getSourceBillIds(depositBill.getDynamicObjectType().getName(), depositBill.getPkValue(), "cim_deposit_apply");
            if (EmptyUtil.isNoEmpty(applyIds)) {
                srcApplyList.addAll(Arrays.asList(applyIds));
                // 删除botp的关联关系
                for (Long applyId : applyIds) {
                    TmcBotpHelper.deleteRation(depositBill.getDynamicObjectType().getName(), applyId, depositBill.getLong("id"));
                }
            }
        }
        if (EmptyUtil.isEmpty(srcApplyList)) {
            return;
        }
        // 反写存单申请单
        DynamicObject[] depositApplys = TmcDataServiceHelper.load("cim_deposit_apply", "id,applystatus", new QFilter("id", "in", srcApplyList).toArray());
        if (EmptyUtil.isEmpty(depositApplys)) {
            return;
        }
        for (DynamicObject depositApply : depositApplys) {
            String currentStatus = depositApply.getString("applystatus");
            // Part-handled stays as it is; any other status returns to unhandled.
            String applyStatus = DepositApplyStatusEnum.PARTHANDLED.getValue().equals(currentStatus) ? currentStatus : DepositApplyStatusEnum.UNHANDLE.getValue();
            depositApply.set("applystatus", applyStatus);
        }
        SaveServiceHelper.save(depositApplys);
    }

    /**
     * 处理直接与存单申请单（botp）关联的源单，重新绑定存单与存单申请单的botp关系
     *
     * @param deposit 存单
     */
    private void dealSrcBillBotpRelation(DynamicObject deposit) {
        // Only deposits without a source bill are rebound; those generated from another bill keep
        // their links.
        if (EmptyUtil.isNoEmpty(deposit.getLong("sourcebillid"))) {
            // 有源单的存单不处理
            return;
        }
        // A missing apply gives 0, which skips the rebinding below.
        Long applyId = Optional.ofNullable(deposit.getDynamicObject("apply")).map(r -> r.getLong("id")).orElse(0L);
        String currentEntity = deposit.getDynamicObjectType().getName();
        // 清除存单源单生成的botp数据(存单申请单除外，由存单申请单生成的botp需要保存)
        DepositHelper.deleteBotpRation(currentEntity, deposit.getLong("id"), "cim_deposit_apply", applyId);
        // 重新绑定botp的关系
        if (EmptyUtil.isNoEmpty(applyId)) {
            // Rebuilds the application-to-deposit link after the cleanup above removed the
            // deposit's other source links.
            TmcBotpHelper.saveRelation("cim_deposit_apply", applyId, currentEntity, deposit.getLong("id"));
        }
    }
}
