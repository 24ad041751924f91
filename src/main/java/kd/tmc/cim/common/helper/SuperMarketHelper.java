/*
 * Checks a finance application's amount against the limits on its chosen product and returns one
 * prefixed message for each broken limit.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财超市：申购单与所选理财产品卡片的匹配校验
 */
public class SuperMarketHelper {

    /**
     * 校验申购金额 amount 在所选理财产品 product 的额度内：
     * 不小于起购金额 minamount，不大于最高申购金额 maxamount（为 0 时不限）
     * @param finApply 理财申购单
     * @param prefix 提示信息前缀
     * @return 提示信息，匹配时为空列表
     */
    public static List<String> getValidateProductCardMsgs(DynamicObject finApply, String prefix) {
        List<String> msgs = new ArrayList<>(2);
        DynamicObject product = finApply.getDynamicObject("product");
        if (EmptyUtil.isEmpty(product)) {
            // With no product selected there is nothing to check, and an empty list is returned.
            return msgs;
        }
        BigDecimal amount = finApply.getBigDecimal("amount");
        BigDecimal minAmount = product.getBigDecimal("minamount");
        BigDecimal maxAmount = product.getBigDecimal("maxamount");
        // An amount equal to minamount passes.
        if (amount.compareTo(minAmount) < 0) {
            // %s is filled with the limit in plain notation, for example 10000 rather than 1E+4.
            msgs.add(prefix + String.format(ResManager.loadKDString("申购金额不能小于理财产品的起购金额%s。",
                    "SuperMarketHelper_0", "tmc-cim-common", new Object[0]), minAmount.toPlainString()));
        }
        // maxamount is compared only when EmptyUtil reports it non-empty. Example: a maximum of
        // 500000 rejects 500001 but not 500000.
        if (EmptyUtil.isNoEmpty(maxAmount) && amount.compareTo(maxAmount) > 0) {
            msgs.add(prefix + String.format(ResManager.loadKDString("申购金额不能大于理财产品的最高申购金额%s。",
                    "SuperMarketHelper_1", "tmc-cim-common", new Object[0]), maxAmount.toPlainString()));
        }
        return msgs;
    }
}
