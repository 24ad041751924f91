// Replacement for the treasury base library's bank status sync result (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.service.ebservice.bean;

import kd.tmc.fbp.service.ebservice.data.EBResultStatusCode;

/**
 * 银企状态同步结果
 */
public class SyncStatusResult {

    /** 状态 */
    private EBResultStatusCode statusCode;

    /** 错误信息 */
    private String errMsg;

    /** 银行单据 id */
    private Long bankBillId;

    public EBResultStatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(EBResultStatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public Long getBankBillId() {
        return bankBillId;
    }

    public void setBankBillId(Long bankBillId) {
        this.bankBillId = bankBillId;
    }

    @Override
    public String toString() {
        return "SyncStatusResult{statusCode=" + statusCode + ", errMsg=" + errMsg + ", bankBillId=" + bankBillId + "}";
    }
}
