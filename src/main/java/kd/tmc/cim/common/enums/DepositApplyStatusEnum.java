/*
 * Processing states of a deposit application, from unhandled through handling and partly handled
 * to handled, each with its stored lowercase code.
 */
package kd.tmc.cim.common.enums;

/**
 * 存款申请处理状态
 */
public enum DepositApplyStatusEnum {

    /** 未处理 */
    UNHANDLE("unhandle"),
    /** 处理中 */
    HANDING("handing"),
    /** 部分处理 */
    PARTHANDLED("parthandled"),
    /** 已处理 */
    HANDLED("handled");

    private final String value;

    DepositApplyStatusEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
