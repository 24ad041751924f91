/*
 * Bank-direct submission result codes, success and failure, each stored as its own two-letter
 * code.
 */
package kd.tmc.cim.common.enums;

/**
 * 直联提交状态
 */
public enum BebankStatusEnum {

    /** 交易成功 */
    TS("TS"),
    /** 交易失败 */
    TF("TF");

    private final String value;

    BebankStatusEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
