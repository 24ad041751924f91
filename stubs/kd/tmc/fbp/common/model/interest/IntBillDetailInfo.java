// Replacement for the treasury base library's interest calculation detail (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.model.interest;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 一个计息期间：起止日、本金、利率、天数、利息
 */
public class IntBillDetailInfo {

    /** 计息开始日 */
    private Date beginDate;

    /** 计息结束日 */
    private Date endDate;

    /** 计息本金 */
    private BigDecimal principal;

    /** 年利率（%） */
    private BigDecimal rate;

    /** 计息天数 */
    private int days;

    /** 利息 */
    private BigDecimal amount;

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getPrincipal() {
        return principal;
    }

    public void setPrincipal(BigDecimal principal) {
        this.principal = principal;
    }

    public BigDecimal getRate() {
        return rate;
    }

    public void setRate(BigDecimal rate) {
        this.rate = rate;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
