/*
 * Runs before revenue accrual bills are deleted and clears what depends on them. For bills of the
 * plain revenue sort, it removes the link that ties the bill to its subscription source bill.
 * Bills the helper reports as auto red written-off first have their batch-generated red write-off
 * bills reversed through the unredwriteoff operation. Bills are processed one at a time, in array
 * order.
 */
package kd.tmc.cim.bussiness.opservice.revenue;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RevenueBillDelService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Loads the two fields that process checks, on top of the base selector.
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("revenuesort");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            String revenueSort = dataEntity.getString("revenuesort");
            // Only the plain revenue sort has a subscription link to remove. Other sorts skip this
            // step, though they may still go through the write-off reversal below.
            if (RevenueSortEnum.revenue.getValue().equals(revenueSort)) {
                DynamicObject sourBill = TmcBotpHelper.getSourceBill(dataEntity.getDataEntityType().getName(),
                        dataEntity.getPkValue(), CimEntityEnum.cim_finsubscribe.getValue());
                // When no source bill is found, there is no link to delete and the step is
                // skipped.
                if (EmptyUtil.isNoEmpty(sourBill)) {
                    TmcBotpHelper.deleteRation(dataEntity.getDataEntityType().getName(), sourBill.getLong("id"),
                            dataEntity.getLong("id"));
                }
            }
            // This check is independent of the sort check above, so a single bill can go through
            // both steps.
            if (IntBillBatchHelper.isAutoWriteRed(dataEntity)) {
                autoUnRedWriteOff(dataEntity);
            }
        }
    }

    /**
     * 自动冲红情况下,删除的是批量生成的,需要先将批量生成的核销单进行反核销,再删除
     * @param preIntBill 收益计提单
     */
    private void autoUnRedWriteOff(DynamicObject preIntBill) {
        // Selects the revenue interest bills whose batch id equals this bill's id and that have
        // both red write-off status and the write-off-revenue operation type. All three conditions
        // must hold.
        long pkValue = preIntBill.getLong("id");
        QFilter filter = new QFilter("batchnoid", "=", pkValue);
        filter.and(new QFilter("writeoffstatus", "=", WriteOffStatusEnum.RED_WRITEOFF.getValue()));
        filter.and(new QFilter("operatype", "=", OperaTypeEnum.WRITEOFFREV.getValue()));
        DynamicObjectCollection autoRedWriteOffBills = QueryServiceHelper.query(
                "cim_intbill_revenue","billno,id", filter.toArray(), "revenuestartdate desc,billno desc");
        if (EmptyUtil.isNoEmpty(autoRedWriteOffBills)) {
            Object[] ids = autoRedWriteOffBills.stream().map(r -> r.getLong("id")).toArray();
            OperateOption operate = OperateOption.create();
            // Sets the variable back to true for the unredwriteoff operation on the matched bills;
            // when the query finds nothing, no operation runs.
            operate.setVariableValue("back", "true");
            TmcOperateServiceHelper.execOperate("unredwriteoff", "cim_intbill_revenue", ids, operate);
        }
    }
}
