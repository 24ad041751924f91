/*
 * Serializable message carried to the asynchronous push. build sets the business key, service name
 * and bill ids. The chained setters then add the two entity names and a callback before the object
 * is published.
 */
package kd.tmc.cim.mservice.consistency.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 一致性异步推送信息：业务标识、执行服务、单据 id、两端实体及回调
 */
public class CimConsistencyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 业务标识，如 release_asyncPushRec */
    private String bizKey;

    /** 执行推送的服务，如 releaseBillPushRecService */
    private String serviceName;

    /** 单据 id */
    private List<Object> billIds;

    /** 结算中心（ifm）实体 */
    private String ifmEntityName;

    /** 投资理财（cim）实体 */
    private String cimEntityName;

    /** 推送完成后的回调 */
    private Serializable callback;

    /**
     * The entity names and callback stay null until the chained setters set them.
     */
    public static CimConsistencyInfo build(String bizKey, String serviceName, List<Object> billIds) {
        CimConsistencyInfo info = new CimConsistencyInfo();
        info.bizKey = bizKey;
        info.serviceName = serviceName;
        info.billIds = billIds;
        return info;
    }

    /**
     * Returns this so calls can be chained after build.
     */
    public CimConsistencyInfo setIfmEntityName(String ifmEntityName) {
        this.ifmEntityName = ifmEntityName;
        return this;
    }

    public CimConsistencyInfo setCimEntityName(String cimEntityName) {
        this.cimEntityName = cimEntityName;
        return this;
    }

    /**
     * The callback must be serializable because it travels inside this message.
     */
    public CimConsistencyInfo setCallback(Serializable callback) {
        this.callback = callback;
        return this;
    }

    public String getBizKey() {
        return bizKey;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Returns the list given to build itself, not a copy.
     */
    public List<Object> getBillIds() {
        return billIds;
    }

    public String getIfmEntityName() {
        return ifmEntityName;
    }

    public String getCimEntityName() {
        return cimEntityName;
    }

    public Serializable getCallback() {
        return callback;
    }

    @Override
    public String toString() {
        // Prints only the callback's simple class name, or null, rather than its contents.
        return "CimConsistencyInfo{bizKey=" + bizKey + ", serviceName=" + serviceName + ", billIds=" + billIds
                + ", ifmEntityName=" + ifmEntityName + ", cimEntityName=" + cimEntityName
                + ", callback=" + (callback == null ? null : callback.getClass().getSimpleName()) + "}";
    }
}
