/*
 * Audits, one by one, the revenue accrual bills referenced by the entries of a batch accrual bill.
 * For each entry it loads the bill named by the entry's intbillid, copies the entry's actual
 * interest amount onto it and runs the audit operation with the batch and workflow flags set. A
 * failing audit does not stop the batch: that entry is marked as failed with a short error note,
 * and the loop goes on.
 */
package kd.tmc.cim.bussiness.opservice.intbatch;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 批量预提单审核服务：逐条审核分录关联的预提单
 */
public class IntBillBatchAuditService extends AbstractTmcBizOppService {

    /**
     * Adds the entry collection and its fields to the base selection, so process can read
     * intbillid and actualinstamt from each entry.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("entry");
        selector.add("bizdate");
        selector.add("preintdate");
        selector.add("finbillid");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("intdays");
        selector.add("interestamt");
        selector.add("intdetailnum");
        selector.add("intbillid");
        selector.add("actualinstamt");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject batchIntBill : dataEntities) {
            DynamicObjectCollection batchInEntrys = batchIntBill.getDynamicObjectCollection("entry");
            for (DynamicObject batchIntEntry : batchInEntrys) {
                // This first load only checks that the bill exists; auditRelateBill loads it again
                // using the entity name taken from this result.
                DynamicObject targetBill = TmcDataServiceHelper.loadSingle(batchIntEntry.getLong("intbillid"), "cim_intbill_revenue");
                auditRelateBill(batchIntEntry, targetBill);
            }
        }
    }

    private void auditRelateBill(DynamicObject batchIntEntry, DynamicObject targetBills) {
        // An entry whose bill cannot be loaded is skipped and is not marked as failed.
        if (EmptyUtil.isEmpty(targetBills)) {
            return;
        }
        String entityName = targetBills.getDataEntityType().getName();
        OperateOption operate = OperateOption.create();
        operate.setVariableValue("intbatch","true");
        operate.setVariableValue("WF", "TRUE");
        // Before the audit runs, the bill's amount is replaced with the actual amount entered on
        // the batch entry.
        DynamicObject targetBill = TmcDataServiceHelper.loadSingle(batchIntEntry.getLong("intbillid"), entityName);
        targetBill.set("amount", batchIntEntry.getBigDecimal("actualinstamt"));
        // Each bill is audited in its own call, so a failure affects only the status and comment
        // of its own entry.
        try {
            TmcOperateServiceHelper.execOperate("audit", entityName, new DynamicObject[]{targetBill}, operate, false);
        } catch (Exception e) {
            batchIntEntry.set("status", "fail");
            // Messages longer than 50 characters are cut to their first 40, for example a
            // 60-character message keeps 40; an exception without a message is named by its class.
            String errMsg = e.getMessage() == null ? e.toString() : e.getMessage();
            batchIntEntry.set("intcomment", String.format(ResManager.loadKDString("预提单审核失败：%s。", "IntBillBatchAuditService_0", "tmc-cim-business", new Object[0]),
                    errMsg.length() > 50 ? errMsg.substring(0, 40) : errMsg));
        }
    }
}
