// Replacement for the treasury base library's bank deposit message body (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.webapi.ebentity.biz.deposit;

import java.util.List;

/**
 * 银企存款报文体
 */
public class DepositBody {

    /** 明细 */
    private List<DepositDetail> details;

    public List<DepositDetail> getDetails() {
        return details;
    }

    public void setDetails(List<DepositDetail> details) {
        this.details = details;
    }
}
