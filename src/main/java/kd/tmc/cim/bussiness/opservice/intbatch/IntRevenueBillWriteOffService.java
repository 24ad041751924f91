/*
 * Red-reverses revenue accrual bills. For each selected bill it clones a reversing bill that
 * points back to the original, marks the full accrued amount as written off and records the batch
 * number passed in the batchnoid operation variable. The clones are then submitted and audited,
 * and the originals are saved with the same reversed status and amounts. The financing bills
 * involved are collected so their last accrual date can be written back afterwards. In
 * beforeCommit, each original is paired with its reversing bill through writeoffpreintbillid,
 * which records the reversing bill number and updates the related batch accrual entries.
 */
package kd.tmc.cim.bussiness.opservice.intbatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 预提单红冲服务：生成红冲预提单并提交、审核，同时更新原预提单的核销状态、已抵消金额、未抵消金额
 */
public class IntRevenueBillWriteOffService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("writeoffbillno");
        selector.add("intbatchbillid");
        selector.add("writeoffpreintbillid");
        selector.add("finbillno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Set<Object> finBillIds = new HashSet<>(16);
        // The entity type is read from the first bill, so the array must be non-empty and every
        // bill is handled as that one entity type.
        DynamicObjectType entityType = EntityMetadataCache.getDataEntityType(dataEntities[0].getDynamicObjectType().getName());
        DynamicObject[] intRevBills = TmcDataServiceHelper.load(Arrays.stream(dataEntities)
                .map(DataEntityBase::getPkValue).toArray(), entityType);
        List<DynamicObject> redWriteOffInt = new ArrayList<>(dataEntities.length);
        Long userId = RequestContext.get().getCurrUserId();
        String batchNoParam = getOperationVariable().get("batchnoid");
        // A missing or empty batchnoid variable stores 0; a non-numeric value makes parseLong
        // throw.
        long batchNoId = EmptyUtil.isEmpty(batchNoParam) ? 0L : Long.parseLong(batchNoParam);
        for (DynamicObject intRevBill : intRevBills) {
            DynamicObject newPreInt = TmcDataServiceHelper.clone(intRevBill);
            // The link, number and status are reset so the clone starts in the saved state without
            // the original's link or bill number.
            newPreInt.set("billhead_lk", null);
            newPreInt.set("billno", "");
            newPreInt.set("billstatus", BillStatusEnum.SAVE.getValue());
            // 红冲单与原预提单建立关联关系
            newPreInt.set("writeoffpreintbillid", intRevBill.getLong("id"));
            newPreInt.set("operatype", OperaTypeEnum.WRITEOFFREV.getValue());
            // 已抵消金额=预提金额，未抵消金额=0
            newPreInt.set("writeoffamt", intRevBill.getBigDecimal("amount"));
            newPreInt.set("nowriteoffamt", BigDecimal.ZERO);
            newPreInt.set("batchnoid", batchNoId);
            newPreInt.set("createtime", new Date());
            newPreInt.set("creator", TmcDataServiceHelper.loadSingleFromCache(userId, "bos_user"));
            // 红冲单核销状态更新为红冲
            newPreInt.set("writeoffstatus", WriteOffStatusEnum.RED_WRITEOFF.getValue());
            redWriteOffInt.add(newPreInt);
            // 原预提单核销状态更新为红冲，已抵消金额=预提金额，未抵消金额=0
            intRevBill.set("writeoffstatus", WriteOffStatusEnum.RED_WRITEOFF.getValue());
            intRevBill.set("writeoffamt", intRevBill.getBigDecimal("amount"));
            intRevBill.set("nowriteoffamt", BigDecimal.ZERO);
            intRevBill.set("modifier", userId);
            intRevBill.set("modifytime", new Date());
            intRevBill.set("batchnoid", batchNoId);
            // A set is used, so several accrual bills of one financing bill lead to a single
            // write-back for it.
            finBillIds.add(intRevBill.getDynamicObject("finbillno").getLong("id"));
        }
        OperateOption opOption = OperateOption.create();
        opOption.setVariableValue("redwriteoffop", "redwriteoffop");
        opOption.setVariableValue("WF", "TRUE");
        OperationResult submitRes = TmcOperateServiceHelper.execOperate(
                "submit",
                dataEntities[0].getDataEntityType().getName(),
                redWriteOffInt.toArray(new DynamicObject[0]),
                opOption);
        // Only the ids of reversing bills whose submit succeeded are passed on to the audit.
        List<Object> redWriteOffPreIntPkIds = submitRes.getSuccessPkIds();
        TmcOperateServiceHelper.execOperate("audit",
                dataEntities[0].getDataEntityType().getName(),
                redWriteOffPreIntPkIds.toArray(),
                opOption);
        // The originals are saved only after the reversing bills have been submitted and audited.
        SaveServiceHelper.save(intRevBills);
        // 需要回写融资单对应的最后预提日期
        RevenuePlanCalHelper.writeBackLastPreIntDate(finBillIds);
    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        super.beforeCommit(dataEntities);
        DynamicObjectCollection intBill = new DynamicObjectCollection();
        for (DynamicObject intRevBill : dataEntities) {
            // Finds the reversing bill created in process by its back reference, reading only its
            // id and number.
            Long pkid = intRevBill.getLong("id");
            QFilter qFilter = new QFilter("writeoffpreintbillid", "=", pkid);
            DynamicObject newRevBill = TmcDataServiceHelper.loadSingle(dataEntities[0].getDynamicObjectType().getName(), "id,billno", qFilter.toArray());
            intRevBill.set("writeoffbillno", newRevBill.getString("billno"));
            // The helper collects batch accrual records into intBill; these are updated in one
            // call after the loop, followed by the originals that now carry writeoffbillno.
            RevenuePlanCalHelper.writeBackIntBatchBillEntrys(intBill, intRevBill, Boolean.TRUE, newRevBill);
        }
        SaveServiceHelper.update(intBill.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(dataEntities);
    }
}
