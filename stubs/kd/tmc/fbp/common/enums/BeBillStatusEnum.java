// Replacement for the treasury base library's bank submit status enum (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.enums;

/**
 * 银企（直联）提交状态
 */
public enum BeBillStatusEnum {

    /** 交易成功 */
    TS("TS");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
