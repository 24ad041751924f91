/*
 * Trade channels, holding only the online bank-direct code, plus a null-tolerant predicate that
 * checks for that channel.
 */
package kd.tmc.cim.common.enums;

/**
 * 交易渠道
 */
public enum TradeChannelEnum {

    /** 银企直联 */
    ONLINE("online");

    private final String value;

    TradeChannelEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }

    /** 是否银企直联渠道 */
    public static boolean isOnLine(String value) {
        return ONLINE.value.equals(value);
    }
}
