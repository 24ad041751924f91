package kd.tmc.cim.bussiness.opservice.ebservice.request.datasource;

import java.util.List;

import kd.tmc.fbp.webapi.ebentity.biz.deposit.DepositDetail;
import kd.tmc.fbp.webapi.ebentity.biz.paystatus.PayStatusBody;

/**
 * 银企请求数据源：组装发往银行的请求报文所需的数据
 */
public interface IEBRequestDataSource {

    /** 请求明细 */
    List<DepositDetail> getDetail();

    /** 状态更新报文体 */
    PayStatusBody getUpdateBody();

    /** 付款账号 */
    String getAcctNo();

    /** 币种编码 */
    String getCurrency();

    /** 批次流水号 */
    String getBatchSeqId();

    /** 批次业务编号 */
    String getBatchBizNo();

    /** 扩展数据（JSON） */
    String getExtData();
}
