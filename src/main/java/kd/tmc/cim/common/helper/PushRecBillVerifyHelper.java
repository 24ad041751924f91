/*
 * Checks whether a release, redeem or revenue bill may be pushed down to a receipt bill, and
 * returns the first failing message or an empty string when it passes. Each public check starts
 * with the shared audit and initial-bill check. Later checks run only while the message is still
 * empty, so the user sees one reason at a time. Release and redeem bills then add the bank-status
 * check for online trade channels.
 */
package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 下推收款单前的单据校验
 */
public class PushRecBillVerifyHelper {

    /**
     * 解活单下推收款校验：已审核、非初始化；银企直联的需银企交易成功（系统内部自动下推时不校验）
     * @param releaseBill 解活单
     * @param innerAutoPushFlag 系统内部自动下推标识，非空即是
     * @return 提示信息，通过时为空串
     */
    public static String verifyReleaseBill(DynamicObject releaseBill, String innerAutoPushFlag) {
        String msg = verifyAuditAndInit(releaseBill);
        // The bank-status check is skipped for pushes from inside the system, that is, when the
        // flag is non-empty.
        if (EmptyUtil.isEmpty(msg) && EmptyUtil.isEmpty(innerAutoPushFlag)) {
            msg = verifyBankStatus(releaseBill);
        }
        return msg;
    }

    /**
     * 赎回单下推收款校验：已审核、非初始化、非续期赎回；银企直联的需银企交易成功
     * @return 提示信息，通过时为空串
     */
    public static String verifyRedeemBill(DynamicObject redeem) {
        String msg = verifyAuditAndInit(redeem);
        // Renewal redeems are rejected before the bank check, and the next isEmpty test keeps this
        // message from being overwritten.
        if (EmptyUtil.isEmpty(msg) && redeem.getBoolean("isrenewal")) {
            msg = ResManager.loadKDString("续期赎回的单据不能生成收款单。", "PushRecBillVerifyHelper_3",
                    "tmc-cim-common", new Object[0]);
        }
        if (EmptyUtil.isEmpty(msg)) {
            msg = verifyBankStatus(redeem);
        }
        return msg;
    }

    /**
     * 收益单下推收款校验：已审核、非初始化；合并入账的收益随赎回收款，不能单独下推
     * @return 提示信息，通过时为空串
     */
    public static String verifyRevenueBill(DynamicObject revenueBill) {
        String msg = verifyAuditAndInit(revenueBill);
        if (EmptyUtil.isEmpty(msg) && revenueBill.getBoolean("combineinst")) {
            msg = ResManager.loadKDString("合并入账的收益单随赎回一并收款，不能单独生成收款单。", "PushRecBillVerifyHelper_4",
                    "tmc-cim-common", new Object[0]);
        }
        return msg;
    }

    private static String verifyAuditAndInit(DynamicObject bill) {
        // The enum value is the receiver of equals, so a missing billstatus fails the check
        // instead of throwing.
        if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
            return ResManager.loadKDString("只有已审核的单据才能生成收款单。", "PushRecBillVerifyHelper_0",
                    "tmc-cim-common", new Object[0]);
        }
        if (bill.getBoolean("isinit")) {
            return ResManager.loadKDString("初始化单据不能生成收款单。", "PushRecBillVerifyHelper_1",
                    "tmc-cim-common", new Object[0]);
        }
        return "";
    }

    private static String verifyBankStatus(DynamicObject bill) {
        // Offline channels pass whatever their bank status; online ones pass only at the TS
        // status.
        if (TradeChannelEnum.isOnLine(bill.getString("tradechannel"))
                && !BebankStatusEnum.TS.getValue().equals(bill.getString("bebankstatus"))) {
            return ResManager.loadKDString("交易渠道为银企直联的单据，银企交易成功后才能生成收款单。", "PushRecBillVerifyHelper_2",
                    "tmc-cim-common", new Object[0]);
        }
        return "";
    }
}
