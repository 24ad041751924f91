// Replacement for the treasury base library's bank deposit detail (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.webapi.ebentity.biz.deposit;

/**
 * 银企存款报文明细
 */
public class DepositDetail {

    /** 明细流水号 */
    private String detailSeqID;

    /** 批次流水号 */
    private String batchSeqID;

    /** 明细业务编号 */
    private String detailBizNo;

    /** 账号 */
    private String accNo;

    /** 户名 */
    private String accName;

    /** 开户行 */
    private String acntBank;

    /** 开户行联行号 */
    private String acntBankNo;

    /** 定期账号 */
    private String fixedAccNo;

    /** 定期户名 */
    private String fixedAccName;

    /** 定期开户行 */
    private String fixedAcntBank;

    /** 定期开户行联行号 */
    private String fixedAcntBankNo;

    /** 金额 */
    private String amount;

    /** 币种编码 */
    private String currency;

    /** 通知类型（提前通知天数） */
    private String inftyp;

    /** 银行请求号 */
    private String reqNbr;

    /** 通知编号 */
    private String notifyId;

    /** 支取方式：1 自动，0 手工 */
    private String drawType;

    /** 到期（圈存到期）/提取日，yyyyMMdd */
    private String endDate;

    public String getDetailSeqID() {
        return detailSeqID;
    }

    public void setDetailSeqID(String detailSeqID) {
        this.detailSeqID = detailSeqID;
    }

    public String getBatchSeqID() {
        return batchSeqID;
    }

    public void setBatchSeqID(String batchSeqID) {
        this.batchSeqID = batchSeqID;
    }

    public String getDetailBizNo() {
        return detailBizNo;
    }

    public void setDetailBizNo(String detailBizNo) {
        this.detailBizNo = detailBizNo;
    }

    public String getAccNo() {
        return accNo;
    }

    public void setAccNo(String accNo) {
        this.accNo = accNo;
    }

    public String getAccName() {
        return accName;
    }

    public void setAccName(String accName) {
        this.accName = accName;
    }

    public String getAcntBank() {
        return acntBank;
    }

    public void setAcntBank(String acntBank) {
        this.acntBank = acntBank;
    }

    public String getAcntBankNo() {
        return acntBankNo;
    }

    public void setAcntBankNo(String acntBankNo) {
        this.acntBankNo = acntBankNo;
    }

    public String getFixedAccNo() {
        return fixedAccNo;
    }

    public void setFixedAccNo(String fixedAccNo) {
        this.fixedAccNo = fixedAccNo;
    }

    public String getFixedAccName() {
        return fixedAccName;
    }

    public void setFixedAccName(String fixedAccName) {
        this.fixedAccName = fixedAccName;
    }

    public String getFixedAcntBank() {
        return fixedAcntBank;
    }

    public void setFixedAcntBank(String fixedAcntBank) {
        this.fixedAcntBank = fixedAcntBank;
    }

    public String getFixedAcntBankNo() {
        return fixedAcntBankNo;
    }

    public void setFixedAcntBankNo(String fixedAcntBankNo) {
        this.fixedAcntBankNo = fixedAcntBankNo;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getInftyp() {
        return inftyp;
    }

    public void setInftyp(String inftyp) {
        this.inftyp = inftyp;
    }

    public String getReqNbr() {
        return reqNbr;
    }

    public void setReqNbr(String reqNbr) {
        this.reqNbr = reqNbr;
    }

    public String getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public String getDrawType() {
        return drawType;
    }

    public void setDrawType(String drawType) {
        this.drawType = drawType;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
}
