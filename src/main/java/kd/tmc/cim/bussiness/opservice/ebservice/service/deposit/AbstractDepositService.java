/*
 * Base class for deposit services that call the bank-enterprise interface; subclasses supply the
 * bill and the write-back logic. Each of the success, bank-error and rollback paths logs a trace
 * entry for the bill, then runs the subclass hook in its own new transaction. If the hook fails,
 * the transaction is marked for rollback and the exception is rethrown. `getEBResult` returns
 * whatever result the last path stored, which is null if no path has run. `validate` always passes
 * and `beforeRequest` does nothing.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.service.deposit;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.tmc.fbp.common.log.PayLogger;
import kd.tmc.fbp.common.log.builder.PayTraceLogBankBillBuilder;
import kd.tmc.fbp.common.log.enums.PayLogLevelEnum;
import kd.tmc.fbp.common.log.enums.PayTraceLogStepEmum;
import kd.tmc.fbp.service.ebservice.bean.SyncStatusResult;
import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;
import kd.tmc.fbp.service.ebservice.service.IEBService;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositBody;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;

public abstract class AbstractDepositService implements IEBService<SyncStatusResult> {

    /**
     * Set by exactly one of `handleResultBody`, `handleEBException` or `rollback`, and read by
     * `getEBResult`.
     */
    private SyncStatusResult result;
    private static final PayLogger traceLogger = PayLogger.create(AbstractDepositService.class);

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void beforeRequest() {

    }

    @Override
    public void handleResultBody(String resultBody) {
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()), PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.PAY.getValue(), ResManager.loadKDString("处理银企响应报文", "AbstractDepositService_0",
                "tmc-cim-business", new Object[0]), null, null).build());

        // The response is parsed as a `DepositBody`, and only its detail list reaches the
        // subclass, which decides the status.
        DepositBody depositBody = JSON.parseObject(resultBody, DepositBody.class);
        List<DepositDetail> details = depositBody.getDetails();

        // `requiresNew` gives the hook its own transaction, so its writes commit or roll back
        // apart from the caller's transaction. `markRollback` undoes only this hook's writes
        // before the exception propagates.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // `result` is assigned only if `handleSuccessResult` returns normally; on an
                // exception it keeps its previous value, which may be null.
                result = handleSuccessResult(details);
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()), PayLogLevelEnum.INFO.getValue(),
                        PayTraceLogStepEmum.PAY.getValue(), ResManager.loadKDString("处理银企响应报文结果", "AbstractDepositService_1",
                        "tmc-cim-business", new Object[0]), null, null).build());
            } catch (Exception e) {
                tx.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()), PayLogLevelEnum.ERROR.getValue(),
                        PayTraceLogStepEmum.PAY.getValue(), ResManager.loadKDString("处理银企响应报文产生异常",
                        "AbstractDepositService_2", "tmc-cim-business", new Object[0]), null, e).build());
                throw e;
            }
        }

    }

    @Override
    public void handleEBException(String resultBody, String errMsg, Exception e) {
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()), PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.PAY.getValue(), ResManager.loadKDString("处理异常信息", "AbstractDepositService_3",
                "tmc-cim-business", new Object[0]), null, e).build());

        // The ERROR result is built before the hook runs, so `getEBResult` still reports ERROR
        // with this message even if `handleEBException` then throws.
        result = new SyncStatusResult();
        result.setStatusCode(EBResultStatusCode.ERROR);
        result.setErrMsg(errMsg);
        result.setBankBillId(getDepositBillId());
        try (TXHandle tx = TX.requiresNew()) {
            try {
                handleEBException();
            } catch (Exception ee) {
                tx.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()), PayLogLevelEnum.ERROR.getValue(),
                        PayTraceLogStepEmum.PAY.getValue(), ResManager.loadKDString("处理异常时产生异常", "AbstractDepositService_4",
                        "tmc-cim-business", new Object[0]), null, ee).build());
                throw ee;
            }
        }
    }

    @Override
    public void rollback(String errMsg, Exception e) {
        traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()), PayLogLevelEnum.INFO.getValue(),
                PayTraceLogStepEmum.PAY.getValue(), ResManager.loadKDString("处理回滚信息", "AbstractDepositService_5",
                "tmc-cim-business", new Object[0]), errMsg, e).build());

        // As in the error path, the ROLLBACK result is stored before the hook runs, so it survives
        // a failure in `handleRollbackResult`.
        result = new SyncStatusResult();
        result.setStatusCode(EBResultStatusCode.ROLLBACK);
        result.setErrMsg(errMsg);
        result.setBankBillId(getDepositBillId());
        try (TXHandle tx = TX.requiresNew()) {
            try {
                handleRollbackResult();
            } catch (Exception ee) {
                tx.markRollback();
                traceLogger.logBatch(new PayTraceLogBankBillBuilder(Collections.singletonList(getDepositBill()), PayLogLevelEnum.INFO.getValue(),
                        PayTraceLogStepEmum.PAY.getValue(), ResManager.loadKDString("处理回滚信息时产生异常",
                        "AbstractDepositService_6", "tmc-cim-business", new Object[0]), errMsg, ee).build());
                throw ee;
            }
        }
    }

    @Override
    public SyncStatusResult getEBResult() {
        return this.result;
    }

    /**
     * Called inside a new transaction with the parsed bank details; its return value becomes the
     * result.
     */
    protected abstract SyncStatusResult handleSuccessResult(List<DepositDetail> details);

    /**
     * Runs inside a new transaction after the ERROR result is set; any exception rolls back only
     * its own writes.
     */
    protected abstract void handleEBException();

    /**
     * Runs inside a new transaction after the ROLLBACK result is set.
     */
    protected abstract void handleRollbackResult();

    /**
     * Supplies the bill ID copied into the ERROR and ROLLBACK results.
     */
    protected abstract Long getDepositBillId();

    /**
     * Called for every trace log entry, so it must return the bill even while an error or rollback
     * is being handled.
     */
    protected abstract DynamicObject getDepositBill();
}
