// Replacement for the treasury base library's interest calculation result (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 计息结果：利息合计及按期间的计息明细
 */
public class IntBillInfo {

    /** 利息合计 */
    private BigDecimal amount = BigDecimal.ZERO;

    /** 计息明细 */
    private List<IntBillDetailInfo> details = new ArrayList<>();

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public List<IntBillDetailInfo> getDetails() {
        return details;
    }

    public void setDetails(List<IntBillDetailInfo> details) {
        this.details = details;
    }
}
