/*
 * Revenue categories (ordinary, redeposit carry-over, redemption or release), where each stored
 * code equals the constant's own name.
 */
package kd.tmc.cim.common.enums;

/**
 * 收益类别
 */
public enum RevenueSortEnum {

    /** 收益 */
    revenue("revenue"),
    /** 续存结转收益 */
    redeposit_revenue("redeposit_revenue"),
    /** 赎回（解活）收益 */
    redeem_revenue("redeem_revenue");

    private final String value;

    RevenueSortEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
