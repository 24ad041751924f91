// Replacement for the treasury base library's bank result status code (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.service.ebservice.data;

/**
 * 银企处理结果状态
 */
public enum EBResultStatusCode {

    /** 成功 */
    SUCCESS,
    /** 异常 */
    ERROR,
    /** 已回滚 */
    ROLLBACK
}
