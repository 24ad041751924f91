/*
 * Operation type codes for accrual bills, where the only constant is the red write-off reversal.
 */
package kd.tmc.cim.common.enums;

/**
 * 计提单操作类型
 */
public enum OperaTypeEnum {

    /** 红冲 */
    WRITEOFFREV("writeoffrev");

    private final String value;

    OperaTypeEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
