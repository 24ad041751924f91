/*
 * Tells whether a revenue bill has had a red reversal generated automatically, using a single
 * existence query on the revenue bill entity.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.OperaTypeEnum;
import kd.tmc.cim.common.enums.WriteOffStatusEnum;

/**
 * 批量预提（自动冲红）的公共处理
 */
public class IntBillBatchHelper {

    /**
     * 单据是否触发过自动冲红：存在以它为批次（batchnoid）生成的红冲预提单
     * @param bill 收益单
     * @return 是否自动冲红
     */
    public static boolean isAutoWriteRed(DynamicObject bill) {
        // All three conditions must match, so a bill under the same batch id with another status
        // or operation type does not count.
        QFilter filter = new QFilter("batchnoid", "=", bill.getLong("id"))
                .and("writeoffstatus", "=", WriteOffStatusEnum.RED_WRITEOFF.getValue())
                .and("operatype", "=", OperaTypeEnum.WRITEOFFREV.getValue());
        return QueryServiceHelper.exists("cim_intbill_revenue", filter.toArray());
    }
}
