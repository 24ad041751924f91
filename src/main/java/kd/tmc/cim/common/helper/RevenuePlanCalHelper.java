/*
 * Writes derived revenue figures back onto finance bills. It recomputes the planned revenue amount
 * through RevenueCalcHelper, sets each subscription's last accrual date from its audited,
 * non-reversed accrual bills, and marks a batch accrual bill's rows when an accrual is reversed or
 * restored. The first two load and save on their own. The batch write-back only edits bills
 * gathered in a collector that the caller saves.
 */
package kd.tmc.cim.common.helper;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财收益计划：预计收益金额、最后预提日期、批量预提单分录的回写
 */
public class RevenuePlanCalHelper {

    private static final String INTBILL_ENTITY = "cim_intbill_revenue";

    private static final String INTBATCH_ENTITY = "cim_intbill_batch";

    /**
     * 重算理财单据的预计收益金额 planamount：起息日到到期日 expiredate（不含）按本金分段计算的收益；
     * 无法计算（缺少日期或计息基准）时清空。计算后保存单据。
     * @param finId 理财单据id
     * @param entity 理财单据实体
     * @param operationVariable 操作变量（未使用）
     */
    public static void calRevenuePlan(Long finId, String entity, Map<String, String> operationVariable) {
        DynamicObject finBill = TmcDataServiceHelper.loadSingle(finId, entity);
        if (finBill == null) {
            return;
        }
        // The period runs from the interest start date to expiredate, exclusive, with principal
        // rebuilt from amount redeems. A null result (missing dates, empty period or no basis)
        // clears planamount instead of keeping an old value.
        IntBillInfo intBill = RevenueCalcHelper.callInt(finBill, RevenueCalcHelper.getStartIntDate(finBill),
                finBill.getDate("expiredate"));
        finBill.set("planamount", intBill == null ? null : intBill.getAmount());
        SaveServiceHelper.save(new DynamicObject[]{finBill});
    }

    /**
     * 清空申购单的预计收益金额 planamount（已全部赎回，不再有预计收益），由调用方保存
     */
    public static void setPlanRevenueNull(DynamicObject finSubscribe) {
        finSubscribe.set("planamount", null);
    }

    /**
     * 回写理财申购单的最后预提日期 lastpreintdate：其已审核、未红冲的预提单中最晚的预提日 preintdate，
     * 没有则清空
     * @param finBillIds 理财申购单id
     */
    public static void writeBackLastPreIntDate(Collection<?> finBillIds) {
        if (EmptyUtil.isEmpty(finBillIds)) {
            return;
        }
        QFilter filter = new QFilter("finbillno", "in", finBillIds)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("writeoffstatus", "!=", WriteOffStatusEnum.RED_WRITEOFF.getValue());
        // Keeps the latest preintdate per subscription; merge picks the later of two dates, and an
        // equal pair keeps the newer entry.
        Map<Long, Date> lastDateMap = new HashMap<>(finBillIds.size());
        for (DynamicObject intBill : QueryServiceHelper.query(INTBILL_ENTITY, "finbillno,preintdate", filter.toArray())) {
            Date preIntDate = intBill.getDate("preintdate");
            if (preIntDate != null) {
                lastDateMap.merge(intBill.getLong("finbillno"), preIntDate, (a, b) -> a.after(b) ? a : b);
            }
        }
        DynamicObject[] finBills = TmcDataServiceHelper.load(CimEntityEnum.cim_finsubscribe.getValue(), "id,lastpreintdate",
                new QFilter("id", "in", finBillIds).toArray());
        for (DynamicObject finBill : finBills) {
            // Subscriptions with no matching accrual get null from the map, which clears
            // lastpreintdate.
            finBill.set("lastpreintdate", lastDateMap.get(finBill.getLong("id")));
        }
        SaveServiceHelper.update(finBills);
    }

    /**
     * 回写预提单所在批量预提单 intbatchbillid 的分录（intbillid 为该预提单的行）：
     * 红冲时 writeoffstatus 为已红冲、writeoffbillno 为红冲单编号，否则清空。
     * 批量预提单放入 collector（同一张只加载一次），由调用方统一保存。
     * @param collector 待保存的批量预提单
     * @param intBill 原预提单
     * @param isWriteOff 是否红冲
     * @param writeOffBill 红冲生成的预提单
     */
    public static void writeBackIntBatchBillEntrys(DynamicObjectCollection collector, DynamicObject intBill,
                                                   Boolean isWriteOff, DynamicObject writeOffBill) {
        long batchBillId = intBill.getLong("intbatchbillid");
        // An accrual not created from a batch has id 0 and is left alone.
        if (batchBillId == 0L) {
            return;
        }
        // Reusing a batch bill already in the collector keeps changes from several accruals on one
        // object, so saving it once keeps them all.
        DynamicObject batchBill = collector.stream().filter(b -> b.getLong("id") == batchBillId).findFirst()
                .orElse(null);
        if (batchBill == null) {
            batchBill = TmcDataServiceHelper.loadSingle(batchBillId, INTBATCH_ENTITY);
            // A batch id that points to no bill is ignored without error.
            if (batchBill == null) {
                return;
            }
            collector.add(batchBill);
        }
        // A null isWriteOff counts as not reversed, which clears the row's status and bill number.
        boolean writeOff = Boolean.TRUE.equals(isWriteOff);
        long intBillId = intBill.getLong("id");
        for (DynamicObject entry : batchBill.getDynamicObjectCollection("entry")) {
            if (entry.getLong("intbillid") == intBillId) {
                entry.set("writeoffstatus", writeOff ? WriteOffStatusEnum.RED_WRITEOFF.getValue() : "");
                // A reversal with no reversal bill sets the status but leaves the bill number
                // empty.
                entry.set("writeoffbillno", writeOff && writeOffBill != null ? writeOffBill.getString("billno") : "");
            }
        }
    }
}
