// Replacement for the treasury base library's investment type enum (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.enums;

/**
 * 投资品种类型
 */
public enum InvestTypeEnum {

    /** 定期存款 */
    FIXED("fixed"),
    /** 通知存款 */
    NOTICE("notice");

    private final String value;

    InvestTypeEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }

    /** 是否定期存款 */
    public static boolean isFixed(String value) {
        return FIXED.value.equals(value);
    }

    /** 是否通知存款 */
    public static boolean isNotice(String value) {
        return NOTICE.value.equals(value);
    }
}
