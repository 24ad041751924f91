/*
 * Serializable marker with no members, passed as the callback in consistency info.
 */
package kd.tmc.cim.mservice.consistency.callback;

import java.io.Serializable;

/**
 * 推送出纳收付款单的分布式事务回调，随一致性信息一起传递
 */
public class PushCasBillDtxCallback implements Serializable {

    private static final long serialVersionUID = 1L;
}
