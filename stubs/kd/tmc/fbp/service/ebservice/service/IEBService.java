// Replacement for the treasury base library's bank link service interface (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.service.ebservice.service;

/**
 * 银企服务：请求前校验与准备，处理银行响应、异常与回滚，给出结果
 *
 * @param <T> 结果类型
 */
public interface IEBService<T> {

    /** 请求前校验 */
    boolean validate();

    /** 请求前准备 */
    void beforeRequest();

    /** 处理银行响应报文 */
    void handleResultBody(String resultBody);

    /** 处理银企交互异常 */
    void handleEBException(String resultBody, String errMsg, Exception e);

    /** 回滚 */
    void rollback(String errMsg, Exception e);

    /** 处理结果 */
    T getEBResult();
}
