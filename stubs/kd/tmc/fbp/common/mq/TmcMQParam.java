// Replacement for the treasury base library's MQ message parameter (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.mq;

import java.util.Map;

import kd.bos.mq.MessagePublisher;

/**
 * 资金消息：类型及参数，经宿主的异步消息发送
 */
public class TmcMQParam {

    /** 消息类型 */
    private final TmcMQTypeEnum type;

    /** 消息参数 */
    private final Map<String, Object> params;

    private TmcMQParam(TmcMQTypeEnum type, Map<String, Object> params) {
        this.type = type;
        this.params = params;
    }

    /**
     * 构造消息
     */
    public static TmcMQParam build(TmcMQTypeEnum type, Map<String, Object> params) {
        return new TmcMQParam(type, params);
    }

    /**
     * 在当前数据库事务中发送到指定区域
     */
    public void sendMessageInDbTranscation(String region) {
        MessagePublisher.publish(region, this);
    }

    public TmcMQTypeEnum getType() {
        return type;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
