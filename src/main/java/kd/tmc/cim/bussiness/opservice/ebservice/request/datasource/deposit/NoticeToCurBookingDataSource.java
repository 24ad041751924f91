/*
 * Builds the bank request for one deposit application bill (`depositApply`): a single
 * `DepositDetail` carrying the current account and its bank, the optional fixed account and its
 * bank, the amount, the currency, the draw type and the draw date. `getDetail` calls `getAcctNo`
 * and repeats the values that `getBatchSeqId` and `getCurrency` return, so the detail and the
 * batch header agree. `getExtData` adds a retry flag to a resent request after a failed cancel,
 * and `type` picks where the request number comes from.
 */
package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.deposit;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.bussiness.opservice.ebservice.request.datasource.IEBRequestDataSource;
import kd.tmc.cim.common.enums.NoticeCancelStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

public class NoticeToCurBookingDataSource implements IEBRequestDataSource {

    /**
     * Every getter reads from this bill, which must hold the `finaccountf7`, `currency` and
     * `deposit` references; `getDetail` dereferences them without null checks.
     */
    private final DynamicObject depositApply;
    /**
     * Only the value "booking" changes behaviour: `getDetail` then takes the request number from
     * the linked notice deposit instead of from the bill.
     */
    private final String type;

    public NoticeToCurBookingDataSource(DynamicObject depositApply, String type){
        this.depositApply = depositApply;
        this.type = type;
    }

    @Override
    public List<DepositDetail> getDetail() {
        List<DepositDetail> details = new ArrayList<>();
        DepositDetail detail = new DepositDetail();
        // The bill's primary key is both the detail and the batch sequence ID, which matches
        // `getBatchSeqId`, so a one-detail batch pairs with its detail.
        String depositApplyId = depositApply.getPkValue().toString();
        detail.setDetailSeqID(depositApplyId);
        detail.setBatchSeqID(depositApplyId);
        detail.setDetailBizNo(depositApply.getString("billno"));
        detail.setAccNo(getAcctNo());
        // The amount is sent as a six-decimal string, so a release amount of 1000.5 becomes
        // "1000.500000" and 0.1234565 rounds half-up to "0.123457".
        detail.setAmount(depositApply.getBigDecimal("releaseamount").setScale(6, RoundingMode.HALF_UP).toString());
        detail.setInftyp(depositApply.getString("prenoticeday"));
        DynamicObject account = depositApply.getDynamicObject("finaccountf7");
        // The account is reloaded from cache with `acctname` and `bank` selected, because the
        // referenced object is not relied on to carry those fields.
        account = TmcDataServiceHelper.loadSingleFromCache(account.getPkValue(), "bd_accountbanks", "id,acctname,name,bank");
        detail.setAccName(account.getString("acctname"));
        DynamicObject finOrg = TmcDataServiceHelper.loadSingle(account.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "union_number,name");
        detail.setAcntBank(finOrg.getString("name"));
        detail.setAcntBankNo(finOrg.getString("union_number"));
        DynamicObject noticeDeposit = depositApply.getDynamicObject("deposit");
        // The fixed account is stored on the notice deposit as a bare account number, not as a
        // reference, so it is looked up by `bankaccountnumber`.
        String finAccountStr = noticeDeposit.getString("finaccount");
        if (EmptyUtil.isNoEmpty(finAccountStr)){
            //获取定期账户
            QFilter qFilter = new QFilter("bankaccountnumber", "=", finAccountStr);
            DynamicObject finAccount = TmcDataServiceHelper.loadSingleFromCache("bd_accountbanks", "id,acctname,name,bank", qFilter.toArray());
            // The number is set whenever it is non-empty; the name and bank fields stay unset if
            // no `bd_accountbanks` row matches.
            detail.setFixedAccNo(finAccountStr);
            if (EmptyUtil.isNoEmpty(finAccount)){
                detail.setFixedAccName(finAccount.getString("acctname"));
                //获取定期账户的银行账号、银行信息
                finOrg = TmcDataServiceHelper.loadSingleFromCache(finAccount.getDynamicObject("bank").getPkValue(), "bd_finorginfo", "union_number,name");
                detail.setFixedAcntBank(finOrg.getString("name"));
                detail.setFixedAcntBankNo(finOrg.getString("union_number"));
            }
        }
        detail.setCurrency(depositApply.getDynamicObject("currency").getString("number"));

        // For example, with `type` "booking" `reqnbr` comes from the notice deposit, and with any
        // other value or null it comes from the application bill itself.
        if ("booking".equals(this.type)){
            detail.setReqNbr(noticeDeposit.getString("reqnbr"));
        }else {
            detail.setReqNbr(depositApply.getString("reqnbr"));
        }
        detail.setNotifyId(depositApply.getString("notifyid"));
        // A true `isautodraw` is sent as "1" and false as "0".
        detail.setDrawType(depositApply.getBoolean("isautodraw")?"1":"0");

        // The end date stays an empty string when `estimatedate` is empty, and otherwise is
        // written as eight digits in yyyyMMdd order.
        String drawDate = "";
        Date estimateDate = depositApply.getDate("estimatedate");
        if (EmptyUtil.isNoEmpty(estimateDate)){
            drawDate = DateUtils.formatString(estimateDate, "yyyyMMdd");
        }
        detail.setEndDate(drawDate); // 到期(圈存到期)/提取日
        details.add(detail);
        return details;
    }

    @Override
    public PayStatusBody getUpdateBody() {
        // This request type sends no pay-status update body.
        return null;
    }

    @Override
    public String getAcctNo() {
        return depositApply.getDynamicObject("finaccountf7").getString("bankaccountnumber");
    }

    @Override
    public String getCurrency() {
        return depositApply.getDynamicObject("currency").getString("number");
    }

    @Override
    public String getBatchSeqId() {
        return depositApply.getPkValue().toString();
    }

    @Override
    public String getBatchBizNo() {
        return depositApply.getString("billno");
    }

    @Override
    public String getExtData(){
        // A retry flag is sent only for a cancelled bill whose cancel status counts as failed; the
        // map serialises to {"REQ":"retry"}, and every other case returns null.
        if (depositApply.getBoolean("iscancel") && NoticeCancelStatusEnum.isFail(depositApply.getString("cancelstatus"))){
            Map<String, String>  extMap = new HashMap<>(8);
            extMap.put("REQ","retry");
            return SerializationUtils.toJsonString(extMap);
        }
        return null;
    }
}
