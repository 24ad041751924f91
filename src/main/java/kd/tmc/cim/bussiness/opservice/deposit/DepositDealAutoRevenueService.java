/*
 * Creates a revenue bill from each deposit whose revenue entry is dated today, then brings the
 * created bills to the configured status and reports per-deposit results. process finds the
 * matching entry row, pushes it in a separate transaction, and stores each push result in
 * pushResults under the deposit's pk. Depending on the "billstatus_param" operation variable, it
 * then submits, or submits and audits, the saved revenue bills for that date. handlerException
 * reads the same map to unsubmit and delete bills left by successful pushes, and onReturnOperation
 * turns it into the success ids and error messages of the operation result.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.bean.RevenueConvertParam;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 存单自动计提生成单据处理
 */
public class DepositDealAutoRevenueService extends AbstractTmcBizOppService {

    // 存放服务产生的下推计提的结果,key-存单id,value-下推的结果
    private Map<Object, OperationResult> pushResults = new HashMap<>();

    /**
     * Adds revenuedate so the entry rows carry the date that process compares with the current
     * date.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("revenuedate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The target status defaults to the save status and is replaced by billstatus_param only
        // when that variable is non-empty.
        Map<String, String> opMap = getOperationVariable();
        String revenueBillStatus = BillStatusEnum.SAVE.getValue();
        String billstatusParam = opMap.get("billstatus_param");
        if (EmptyUtil.isNoEmpty(billstatusParam)) {
            revenueBillStatus = billstatusParam;
        }
        Date currentDate = DateUtils.getCurrentDate();
        for (DynamicObject deposit : dataEntities) {
            // 如果单据当前日期正好等于计提表中的某条数据日期，则生成对应的计提单
            // 获取当前日期所匹配的计提结果集合
            DynamicObjectCollection rows = deposit.getDynamicObjectCollection("revenue_entry");
            // A row matches only when compareTo returns 0 against currentDate, so its date must
            // equal that value exactly; when no row or several rows match, the deposit produces no
            // push and no result entry.
            List<DynamicObject> revenueRows = rows.stream()
                    .filter(r -> r.getDate("revenuedate").compareTo(currentDate) == 0)
                    .collect(Collectors.toList());
            // 仅当恰好匹配一条计提数据时才生成
            if (revenueRows.size() == 1) {
                DynamicObject revenueRow = revenueRows.get(0);
                // 执行下推
                Long depositId = deposit.getLong("id");
                // 加入操作变量标识自动计提
                OperateOption option = OperateOption.create();
                // Tags the push so it is recognisable as an automatic revenue run; the same marker
                // names the RevenueConvertParam built below.
                option.setVariableValue("const_operate_var", "fromAutoRevenue");

                //组装参数
                RevenueConvertParam.SourceParam sourceParam = new RevenueConvertParam.SourceParam(depositId);
                // The business date of the revenue bill is the matched row's date, passed as a
                // yyyy-MM-dd string.
                sourceParam.addOption("bizdate", DateUtils.formatString(revenueRow.getDate("revenuedate"), "yyyy-MM-dd"));
                RevenueConvertParam convertParam = new RevenueConvertParam("fromAutoRevenue").addParam(sourceParam);
                option.setVariableValue("const_operate_params", SerializationUtils.toJsonString(convertParam));
                OperationResult result;
                // 在独立事务中执行下推
                try (TXHandle txHandle = TX.requiresNew("cim_deposit_autorenevue")) {
                    // The WithoutThrow variant reports failure in the result instead of throwing,
                    // so one failing deposit does not stop the loop; the result is still checked
                    // for null below.
                    result = TmcOperateServiceHelper.execOperateWithoutThrow("push2revenue", deposit.getDynamicObjectType().getName(), new Object[]{depositId}, option);
                }
                // 记录下推的结果，出现异常时使用单据自动计提生成的计提单进行处理
                pushResults.put(deposit.getPkValue(), result);

                // 决定使用哪个计提单元数据
                String entityName = deposit.getDynamicObjectType().getName();
                // Entity names starting with "cim" use cim_dptrevenue; all others use
                // ifm_dptrevenue.
                entityName = entityName.startsWith("cim") ? "cim_dptrevenue" : "ifm_dptrevenue";
                // In submit mode the submit runs even when the push failed. In audit mode only a
                // successful push leads to submit and then audit of the ids that submitted. Any
                // other status leaves the bills saved.
                if (BillStatusEnum.SUBMIT.getValue().equals(revenueBillStatus)) {
                    doRevenueSubmit(depositId, revenueRow, entityName);
                } else if (null != result && result.isSuccess() && BillStatusEnum.AUDIT.getValue().equals(revenueBillStatus)) {
                    List<Object> revenueIds = doRevenueSubmit(depositId, revenueRow, entityName);
                    TmcOperateServiceHelper.execOperate("audit", entityName, revenueIds.toArray(), OperateOption.create(), true);
                }
            }
        }
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        super.handlerException(dataEntities);
        String configStatus = getOperationVariable().get("billstatus_param");
        // Nothing is rolled back when no push ran, or when the configured status is empty or save;
        // in those cases the generated saved bills stay.
        if (pushResults.isEmpty() || EmptyUtil.isEmpty(configStatus) || BillStatusEnum.isSave(configStatus))
            return;
        // The success pk ids of each non-empty, successful push result are used below as revenue
        // bill ids.
        Object[] ids = pushResults.values().stream().filter(EmptyUtil::isNoEmpty).filter(OperationResult::isSuccess)
                .flatMap(v -> v.getSuccessPkIds().stream()).toArray();
        QFilter filter = new QFilter("id", "in", ids);
        // In submit mode only bills still saved are removed. Otherwise every bill not yet audited
        // is removed, including ones that were submitted.
        if (BillStatusEnum.isSubmit(configStatus))
            filter.and("billstatus", "=", BillStatusEnum.SAVE.getValue());
        else
            filter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        // The revenue entity is chosen from the first bill alone, so all bills in the batch are
        // treated as the same type.
        String entityName = dataEntities[0].getDynamicObjectType().getName().startsWith("cim_") ?
                "cim_dptrevenue" : "ifm_dptrevenue";
        DynamicObjectCollection revenues = QueryServiceHelper.query(entityName, "id,billstatus", filter.toArray());
        // Submitted bills are unsubmitted first, then every selected bill is deleted, so the
        // delete never meets a submitted bill.
        Object[] submitIds = revenues.stream().filter(v -> BillStatusEnum.isSubmit(v.getString("billstatus")))
                .map(v -> v.get("id")).toArray();
        if (EmptyUtil.isNoEmpty(submitIds))
            TmcOperateServiceHelper.execOperate("unsubmit", entityName, submitIds, OperateOption.create(), true);
        Object[] errorIds = revenues.stream().map(v -> v.get("id")).toArray();
        if (EmptyUtil.isNoEmpty(errorIds))
            TmcOperateServiceHelper.execOperate("delete", entityName, errorIds, OperateOption.create(), true);
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // The success ids reported back become only the deposits whose push succeeded; deposits
        // with no matching row are left out.
        List<Object> successPkIds = new ArrayList<>();
        // 将自动计提生成的下推计提的结果返回到保存结果集合中
        for (Map.Entry<Object, OperationResult> entry : pushResults.entrySet()) {
            OperationResult pushResult = entry.getValue();
            Object pkId = entry.getKey();
            // A null push result produces neither a success id nor an error entry.
            if (null != pushResult) {
                if (pushResult.isSuccess()) {
                    successPkIds.add(pkId);
                } else {
                    OperateErrorInfo error = new OperateErrorInfo();
                    error.setPkValue(pkId);
                    error.setLevel(ErrorLevel.Error);
                    // 解析报错信息
                    error.setMessage(TmcOperateServiceHelper.decodeErrorMsg(pushResult));
                    e.addErrorInfo(error);
                }
            }
        }
        e.setSuccessPkIds(successPkIds);
    }

    /**
     * 特殊处理- 关联相同计提日期的计提单，对计提单进行提交
     *
     * @param depositId   存单id
     * @param revenueRow  当前存单的当前日期符合的计提结果集合
     * @param entityName  计提单实体名
     */
    private List<Object> doRevenueSubmit(Object depositId, DynamicObject revenueRow, String entityName) {
        // Selects the saved bills of the revenue sort, created from this deposit, whose bizdate
        // equals the row date. Bills made by an earlier run for the same date are therefore
        // submitted as well.
        QFilter qFilter = new QFilter("sourcebillid", "=", depositId);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        qFilter.and(new QFilter("revenuesort", "=", RevenueSortEnum.revenue.getValue()));
        // 计提日期相同的计提单
        qFilter.and(new QFilter("bizdate", "=", revenueRow.getDate("revenuedate")));
        List<Object> revenueIds = QueryServiceHelper.queryPrimaryKeys(entityName, new QFilter[]{qFilter}, "", -1);
        OperateOption option = OperateOption.create();
        // Submits with the "WF" variable set to "TRUE" and returns only the ids that submitted
        // successfully; those ids are what the audit step in process acts on.
        option.setVariableValue("WF", "TRUE");
        OperationResult opResult = TmcOperateServiceHelper.execOperate("submit", entityName, revenueIds.toArray(), option, true);
        return opResult.getSuccessPkIds();
    }
}
