/*
 * Hands consistency info to the message publisher under one fixed region and does nothing else.
 */
package kd.tmc.cim.mservice.consistency.helper;

import kd.bos.mq.MessagePublisher;
import kd.tmc.cim.mservice.consistency.bean.CimConsistencyInfo;

/**
 * 一致性服务：把推送信息交给异步消息执行
 */
public class CimConsistencyServiceHelper {

    /** 一致性消息的区域 */
    public static final String REGION = "kd.tmc.cim.consistency";

    private CimConsistencyServiceHelper() {
    }

    /**
     * 异步推送
     */
    public static void asyncPush(CimConsistencyInfo info) {
        // Every push uses the same REGION constant.
        MessagePublisher.publish(REGION, info);
    }
}
