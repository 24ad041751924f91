/*
 * Shared steps for redeem bills: linking a redeem to its source bill, deriving its receipt amount,
 * marking linked finance applications as subscribed and handled, and checking a new redeem date
 * against earlier audited redeems and the subscription's dates. The date checks return formatted
 * dates rather than booleans, so callers can build their messages. An empty string or an empty map
 * means the date passed.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinBizStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财赎回单的公共处理
 */
public class RedeemBillHelper {

    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * 建立赎回单与其来源单据（sourcebilltype / sourcebillid）的关联关系
     */
    public static void dealBotpRelation(DynamicObject redeem) {
        long sourceBillId = redeem.getLong("sourcebillid");
        String sourceBillType = redeem.getString("sourcebilltype");
        // A redeem not pushed from another bill has source id 0 or no source type, and no link is
        // saved for it.
        if (sourceBillId == 0L || EmptyUtil.isEmpty(sourceBillType)) {
            return;
        }
        TmcBotpHelper.saveRelation(sourceBillType, sourceBillId, redeem.getDataEntityType().getName(),
                (Long) redeem.getPkValue());
    }

    /**
     * 收款金额 recamount = 赎回金额 amount，生成收益且合并入账时再加上实际收益 realrevenue
     */
    public static void setRecAmount(DynamicObject redeem) {
        BigDecimal recAmount = redeem.getBigDecimal("amount");
        // Example: amount 10000 and realrevenue 150 with both flags set gives recamount 10150;
        // with either flag off it stays 10000.
        if (redeem.getBoolean("isrevenue") && redeem.getBoolean("combineinst")) {
            recAmount = recAmount.add(redeem.getBigDecimal("realrevenue"));
        }
        redeem.set("recamount", recAmount);
    }

    /**
     * 回写关联的理财申请单（redeemapply）：已申购、已处理（删除赎回单时的反向）
     */
    public static void writeBackFinApply(DynamicObject[] redeems) {
        // Redeems without an application are dropped; duplicate ids are harmless in the in filter.
        List<Long> applyIds = Arrays.stream(redeems)
                .filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("redeemapply")))
                .map(r -> r.getLong("redeemapply.id"))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(applyIds)) {
            return;
        }
        // Only the two fields written below are loaded.
        DynamicObject[] finApplys = TmcDataServiceHelper.load("cim_finapply", "issubscribe,finservicestatus",
                new QFilter[]{new QFilter("id", "in", applyIds)});
        for (DynamicObject finApply : finApplys) {
            finApply.set("issubscribe", true);
            finApply.set("finservicestatus", FinBizStatusEnum.HANDLED.getValue());
        }
        SaveServiceHelper.update(finApplys);
    }

    /**
     * 校验赎回日期不早于申购单上一次（已审核赎回单中最晚的）赎回日期
     * @param finId 理财申购单id
     * @param redeemDate 赎回日期
     * @return 上一次赎回日期（yyyy-MM-dd），赎回日期早于它时；否则为空串
     */
    public static String checkLastRedeemDate(Object finId, Date redeemDate) {
        QFilter filter = new QFilter("finbillno", "=", finId)
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        Date lastRedeemDate = null;
        // Scans every audited redeem of the subscription and keeps the latest non-null date,
        // instead of sorting in the query.
        for (DynamicObject redeem : QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "redeemdate",
                filter.toArray())) {
            Date date = redeem.getDate("redeemdate");
            if (date != null && (lastRedeemDate == null || date.after(lastRedeemDate))) {
                lastRedeemDate = date;
            }
        }
        // getDiffDays(a, b) counts days from a to b, so a positive value means redeemDate is
        // before the last redeem date; the same date passes.
        if (lastRedeemDate != null && DateUtils.getDiffDays(redeemDate, lastRedeemDate) > 0) {
            return DateUtils.formatString(lastRedeemDate, DATE_FORMAT);
        }
        return "";
    }

    /**
     * 校验赎回日期晚于申购单的上次收益日 endinstdate 和申购日期 purchasedate
     * @param finId 理财申购单id
     * @param redeemDate 赎回日期
     * @return 不满足时：lastEndIntDate → 上次收益日，purchaseDate → 申购日期（yyyy-MM-dd）
     */
    public static Map<String, String> checkLastEndIntDate(Object finId, Date redeemDate) {
        // Each failed date adds its own key, so both can be reported together; a missing
        // subscription yields an empty map.
        Map<String, String> result = new HashMap<>(2);
        DynamicObject finSubscribe = QueryServiceHelper.queryOne(CimEntityEnum.cim_finsubscribe.getValue(),
                "endinstdate,purchasedate", new QFilter("id", "=", finId).toArray());
        if (finSubscribe == null) {
            return result;
        }
        Date lastEndIntDate = finSubscribe.getDate("endinstdate");
        // A diff of zero or less means the redeem date is on or before the last interest end date,
        // which fails; one day after passes.
        if (lastEndIntDate != null && DateUtils.getDiffDays(lastEndIntDate, redeemDate) <= 0) {
            result.put("lastEndIntDate", DateUtils.formatString(lastEndIntDate, DATE_FORMAT));
        }
        Date purchaseDate = finSubscribe.getDate("purchasedate");
        // Same rule for purchasedate: redeeming on the purchase day itself fails.
        if (purchaseDate != null && DateUtils.getDiffDays(purchaseDate, redeemDate) <= 0) {
            result.put("purchaseDate", DateUtils.formatString(purchaseDate, DATE_FORMAT));
        }
        return result;
    }
}
