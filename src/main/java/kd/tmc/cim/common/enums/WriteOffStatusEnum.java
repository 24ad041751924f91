/*
 * Write-off statuses, holding only the red write-off code that is stored on a bill.
 */
package kd.tmc.cim.common.enums;

/**
 * 冲销状态
 */
public enum WriteOffStatusEnum {

    /** 已红冲 */
    RED_WRITEOFF("red_writeoff");

    private final String value;

    WriteOffStatusEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
