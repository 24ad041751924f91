// Replacement for the treasury base library's interest type enum (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.enums;

/**
 * 利率类型
 */
public enum InterestTypeEnum {

    /** 固定利率 */
    FIXED("fixed"),
    /** 浮动利率 */
    FLOAT("float"),
    /** 区间利率 */
    RANGE("range");

    private final String value;

    InterestTypeEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }

    /** 是否固定利率 */
    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }

    /** 是否区间利率 */
    public static boolean isRange(String value) {
        return RANGE.value.equals(value);
    }
}
