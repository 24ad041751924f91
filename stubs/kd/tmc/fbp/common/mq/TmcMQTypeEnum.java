// Replacement for the treasury base library's MQ message type enum (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.mq;

/**
 * 资金消息类型
 */
public enum TmcMQTypeEnum {

    /** 自动异步删除下游收付款单/转账单 */
    AUTO_ASYNC_DEL_RECPAY("auto_async_del_recpay");

    private final String value;

    TmcMQTypeEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
