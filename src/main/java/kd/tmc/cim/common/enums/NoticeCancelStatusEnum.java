/*
 * Cancel status of a notice deposit, which holds only the failure code, together with a
 * null-tolerant test for that code.
 */
package kd.tmc.cim.common.enums;

/**
 * 通知存款撤销状态
 */
public enum NoticeCancelStatusEnum {

    /** 撤销失败 */
    FAIL("fail");

    private final String value;

    NoticeCancelStatusEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }

    /** 是否撤销失败 */
    public static boolean isFail(String value) {
        return FAIL.value.equals(value);
    }
}
