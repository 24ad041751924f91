/*
 * Redemption methods, by amount or by number of copies, where each stored code equals the
 * constant's own name.
 */
package kd.tmc.cim.common.enums;

/**
 * 赎回方式
 */
public enum RedeemWayEnum {

    /** 按金额赎回 */
    amount_redeem("amount_redeem"),
    /** 按份数赎回 */
    copies_redeem("copies_redeem");

    private final String value;

    RedeemWayEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
