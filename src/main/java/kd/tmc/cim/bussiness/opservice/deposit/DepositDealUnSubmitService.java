/*
 * Removes the redeposit revenue records tied to deposit bills when those bills are unsubmitted.
 * process keeps only bills flagged as generated by redeposit and collects their source deposit
 * numbers. It passes these, with the entity name of the first bill, to dealRevenueOfSrcDeposit.
 * That method queries the matching revenue records, unaudits the audited ones, unsubmits the
 * submitted ones, and then deletes every record found.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 定存单-反提交
 */
public class DepositDealUnSubmitService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // process reads these two fields, so they are added to the fields loaded with each bill.
        List<String> selector = super.getSelector();
        selector.add("isredepositgenerate");
        selector.add("srcdepositno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 删除自动生成的续存收益
        List<String> srcDepositNoList = Arrays.stream(dataEntities).filter(r -> r.getBoolean("isredepositgenerate"))
                .map(r -> r.getString("srcdepositno"))
                .collect(Collectors.toList());
        // If no bill in the batch was generated by redeposit, there is nothing to remove and no
        // query runs.
        if (EmptyUtil.isEmpty(srcDepositNoList)) {
            return;
        }

        // The entity name of the first bill picks the revenue entity for the whole batch, so all
        // bills are handled as one entity type.
        dealRevenueOfSrcDeposit(srcDepositNoList, dataEntities[0].getDynamicObjectType().getName());
    }

    /**
     * 同时删除对应的续存收益记录
     */
    private void dealRevenueOfSrcDeposit(List<String> srcBillNos, String currentDepositEntity) {
        // Revenue records are matched by loanbillno against the source deposit numbers, and only
        // those with the redeposit revenue sort are kept.
        QFilter qFilter = new QFilter("loanbillno", "in", srcBillNos);
        qFilter.and("revenuesort", "=", RevenueSortEnum.redeposit_revenue.getValue());
        // The revenue entity is picked from the deposit entity, for the lookup and the operations
        // below.
        String revenueEntity = currentDepositEntity.startsWith("ifm") ? "ifm_dptrevenue" : "cim_dptrevenue";
        // Only id and billstatus are fetched; billstatus splits the records between the unaudit
        // and unsubmit steps.
        DynamicObjectCollection revenues = QueryServiceHelper.query(revenueEntity,
                "id,billstatus", qFilter.toArray());

        if (EmptyUtil.isEmpty(revenues)) {
            return;
        }

        OperateOption option = OperateOption.create();
        // The same option carries the fromReleaseAudit variable into all three operations below.
        option.setVariableValue("fromReleaseAudit", "true");

        // For example, with three records where one is audited and one is submitted, unaudit gets
        // one id, unsubmit gets one id, and delete gets all three.
        List<Long> auditIds = revenues.stream().filter(d -> BillStatusEnum.isAudit(d.getString("billstatus")))
                .map(d -> d.getLong("id")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(auditIds)) {
            TmcOperateServiceHelper.execOperate("unaudit", revenueEntity, auditIds.toArray(), option);
        }

        // Statuses come from the query made before unaudit ran, so records that were just
        // unaudited are not in this list.
        List<Long> submitIds = revenues.stream().filter(d -> BillStatusEnum.isSubmit(d.getString("billstatus")))
                .map(d -> d.getLong("id")).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(submitIds)) {
            TmcOperateServiceHelper.execOperate("unsubmit", revenueEntity, submitIds.toArray(), option);
        }

        List<Long> revenueIds = revenues.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
        // Delete gets every id found, whatever status the record started in.
        TmcOperateServiceHelper.execOperate("delete", revenueEntity, revenueIds.toArray(), option);
    }
}
