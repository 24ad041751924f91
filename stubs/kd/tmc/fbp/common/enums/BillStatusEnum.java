// Replacement for the treasury base library's bill status enum (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }

    /** 是否暂存 */
    public static boolean isSave(String value) {
        return SAVE.value.equals(value);
    }

    /** 是否已提交 */
    public static boolean isSubmit(String value) {
        return SUBMIT.value.equals(value);
    }

    /** 是否已审核 */
    public static boolean isAudit(String value) {
        return AUDIT.value.equals(value);
    }
}
