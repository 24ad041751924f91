// Replacement for the treasury base library's pay trace log level enum (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.log.enums;

/**
 * 支付跟踪日志级别
 */
public enum PayLogLevelEnum {

    /** 信息 */
    INFO("INFO"),
    /** 错误 */
    ERROR("ERROR");

    private final String value;

    PayLogLevelEnum(String value) {
        this.value = value;
    }

    /** 存储编码 */
    public String getValue() {
        return value;
    }
}
