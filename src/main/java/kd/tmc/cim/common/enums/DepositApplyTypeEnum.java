/*
 * Deposit application types (deposit, early release, subsist), each with a stored code, plus a
 * test for the deposit type.
 */
package kd.tmc.cim.common.enums;

/**
 * 存款申请类型
 */
public enum DepositApplyTypeEnum {

    /** 存款 */
    DEPOSIT("deposit"),
    /** 提前解活 */
    RELEASE("release"),
    /** 续存 */
    SUBSIST("subsist");

    private final String value;

    DepositApplyTypeEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }

    /** 是否存款申请 */
    public static boolean isDeposit(String value) {
        // Compares from the constant side, so a null or unknown code returns false instead of
        // throwing.
        return DEPOSIT.value.equals(value);
    }
}
