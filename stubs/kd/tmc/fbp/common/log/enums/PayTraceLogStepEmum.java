// Replacement for the treasury base library's pay trace log step enum (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.log.enums;

/**
 * 支付跟踪日志环节
 */
public enum PayTraceLogStepEmum {

    /** 支付（银企交互） */
    PAY("PAY");

    private final String value;

    PayTraceLogStepEmum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
