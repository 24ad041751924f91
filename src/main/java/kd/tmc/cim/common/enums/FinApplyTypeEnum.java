/*
 * Wealth-management application types, purchase and redeem, each mapped to the lowercase code that
 * is stored.
 */
package kd.tmc.cim.common.enums;

/**
 * 理财申请类型
 */
public enum FinApplyTypeEnum {

    /** 申购 */
    PURCHASE("purchase"),
    /** 赎回 */
    REDEEM("redeem");

    private final String value;

    FinApplyTypeEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
