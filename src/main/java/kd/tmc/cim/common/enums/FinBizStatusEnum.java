/*
 * Handling states of a wealth-management application, unhandled or handled, each mapped to the
 * lowercase code that is stored.
 */
package kd.tmc.cim.common.enums;

/**
 * 理财申请业务处理状态
 */
public enum FinBizStatusEnum {

    /** 未处理 */
    UNHANDLE("unhandle"),
    /** 已处理 */
    HANDLED("handled");

    private final String value;

    FinBizStatusEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
