/*
 * Computes interest for a subscription over a half-open date range and splits it into segments
 * wherever audited amount redeems reduced the principal. Each segment becomes a detail with an
 * inclusive end date. The range overload loads the bill and hands it to the package-level version.
 * The redeem overload accrues only the given principal, starting the day after the last interest
 * end. addDetail copies the details into entry rows, and calcRealRate works back from those rows
 * to an effective rate.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财收益计算：利息 = 本金 × 年利率% × 天数 / 计息基准，
 * 按本金变化（已审核的按金额赎回）分段，每段一条明细。
 * 申购单字段：surplusamount 剩余本金、planrevenue 预计收益率（%）、basis 计息基准（一年天数，如 "360"）、
 * intdate 起息日、valuedate 理财开始日、endinstdate 上次计息截止日。
 */
public class RevenueCalcHelper {

    /**
     * 计算申购单 [beginDate, endDate) 期间的收益，本金按期间内的赎回分段
     * @param finId 理财申购单id
     * @param beginDate 计息开始日（含）
     * @param endDate 计息结束日（不含）
     * @return 计息结果；申购单不存在、期间为空或缺少计息基准时为 null
     */
    public static IntBillInfo callInt(Long finId, Date beginDate, Date endDate) {
        DynamicObject finBill = TmcDataServiceHelper.loadSingle(finId, CimEntityEnum.cim_finsubscribe.getValue());
        return callInt(finBill, beginDate, endDate);
    }

    /**
     * 计算部分赎回的本金从本次计息开始日到赎回日（不含）的收益
     * @param finId 理财申购单id
     * @param redeemDate 赎回日
     * @param principal 赎回本金
     * @return 计息结果；申购单不存在、期间为空或缺少计息基准时为 null
     */
    public static IntBillInfo callInt(Long finId, Date redeemDate, BigDecimal principal) {
        DynamicObject finBill = TmcDataServiceHelper.loadSingle(finId, CimEntityEnum.cim_finsubscribe.getValue());
        if (finBill == null) {
            return null;
        }
        Date endInstDate = finBill.getDate("endinstdate");
        // The next period starts the day after the last accrual end; with no accrual yet, it
        // starts at the interest start date.
        Date beginDate = EmptyUtil.isNoEmpty(endInstDate) ? DateUtils.getNextDay(endInstDate, 1) : getStartIntDate(finBill);
        // A redeem date on or before the begin date gives an empty period and returns null, not a
        // zero result.
        if (!isPeriod(beginDate, redeemDate) || EmptyUtil.isEmpty(finBill.getString("basis"))) {
            return null;
        }
        IntBillInfo intBill = new IntBillInfo();
        addPeriod(intBill, beginDate, redeemDate, principal, finBill);
        return intBill;
    }

    /**
     * 计算理财单据 [beginDate, endDate) 期间的收益：本金为剩余本金加上该日之后已审核的按金额赎回的金额
     */
    static IntBillInfo callInt(DynamicObject finBill, Date beginDate, Date endDate) {
        if (finBill == null || !isPeriod(beginDate, endDate) || EmptyUtil.isEmpty(finBill.getString("basis"))) {
            return null;
        }
        // 赎回日 → 当日赎回的本金，赎回日当天起不再计息
        TreeMap<Date, BigDecimal> redeemMap = new TreeMap<>();
        QFilter filter = new QFilter("finbillno", "=", finBill.getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("redeemway", "=", RedeemWayEnum.amount_redeem.getValue());
        // Only redeems strictly after beginDate count; one on beginDate itself is already
        // reflected in surplusamount for this period.
        for (DynamicObject redeem : QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "redeemdate,amount",
                filter.toArray())) {
            Date redeemDate = redeem.getDate("redeemdate");
            if (redeemDate != null && DateUtils.getDiffDays(beginDate, redeemDate) > 0) {
                redeemMap.merge(redeemDate, redeem.getBigDecimal("amount"), BigDecimal::add);
            }
        }
        // Rebuilds the principal held on beginDate by adding every later redeem back to
        // surplusamount. Example: surplus 60000 with redeems of 30000 and 10000 after beginDate
        // gives 100000.
        BigDecimal principal = finBill.getBigDecimal("surplusamount");
        for (BigDecimal amount : redeemMap.values()) {
            principal = principal.add(amount);
        }
        IntBillInfo intBill = new IntBillInfo();
        Date periodBegin = beginDate;
        // Walks the redeems in date order. Each redeem closes the current segment at its date, and
        // then its amount leaves the principal. A redeem on or after endDate stops the walk, so
        // the last segment runs to endDate.
        for (Map.Entry<Date, BigDecimal> redeem : redeemMap.entrySet()) {
            if (DateUtils.getDiffDays(redeem.getKey(), endDate) <= 0) {
                break;
            }
            // Example: begin Jan 1, end Mar 1, principal 100000 and a 30000 redeem on Feb 1 give
            // segments Jan 1–Feb 1 on 100000 and Feb 1–Mar 1 on 70000.
            addPeriod(intBill, periodBegin, redeem.getKey(), principal, finBill);
            principal = principal.subtract(redeem.getValue());
            periodBegin = redeem.getKey();
        }
        addPeriod(intBill, periodBegin, endDate, principal, finBill);
        return intBill;
    }

    /**
     * 把计息明细写入收益单分录 entrys（先清空原分录）：
     * startdate、enddate（含）、principal、rate、days、intamount
     */
    public static void addDetail(DynamicObjectCollection entrys, List<IntBillDetailInfo> details) {
        // Existing rows are cleared first, so calling this twice leaves only the latest details.
        entrys.clear();
        for (IntBillDetailInfo detail : details) {
            DynamicObject entry = entrys.addNew();
            entry.set("startdate", detail.getBeginDate());
            entry.set("enddate", detail.getEndDate());
            entry.set("principal", detail.getPrincipal());
            entry.set("rate", detail.getRate());
            entry.set("days", detail.getDays());
            entry.set("intamount", detail.getAmount());
        }
    }

    /**
     * 实际收益率（%）：按本金×天数加权的利率，乘以实际收益与计算收益之比
     * @param entrys 收益单计息分录
     * @param amount 实际收益金额
     * @return 实际收益率，无法计算时为 0
     */
    public static BigDecimal calcRealRate(DynamicObjectCollection entrys, BigDecimal amount) {
        BigDecimal weight = BigDecimal.ZERO;
        BigDecimal weightedRate = BigDecimal.ZERO;
        BigDecimal interest = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            // Each row weighs its rate by principal times days. Example: 100000 for 31 days at 3
            // and 70000 for 28 days at 3 give a weighted rate of 3.
            BigDecimal principalDays = entry.getBigDecimal("principal").multiply(BigDecimal.valueOf(entry.getInt("days")));
            weight = weight.add(principalDays);
            weightedRate = weightedRate.add(principalDays.multiply(entry.getBigDecimal("rate")));
            interest = interest.add(entry.getBigDecimal("intamount"));
        }
        // Returns 0 for no rows, zero principal-days, zero computed interest or a null amount,
        // which also avoids dividing by zero.
        if (amount == null || weight.signum() == 0 || interest.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // The result is weighted rate × amount / interest, to 4 decimals. Example: actual revenue
        // 110 against 100 computed at a weighted rate of 3 gives 3.3000.
        return amount.multiply(weightedRate).divide(weight.multiply(interest), 4, RoundingMode.HALF_UP);
    }

    /**
     * 申购单的起息日：intdate，未填时取理财开始日 valuedate
     */
    public static Date getStartIntDate(DynamicObject finSubscribe) {
        Date intDate = finSubscribe.getDate("intdate");
        // Falls back to valuedate when intdate is empty; if both are empty the result is null,
        // which isPeriod rejects.
        return intDate != null ? intDate : finSubscribe.getDate("valuedate");
    }

    private static boolean isPeriod(Date beginDate, Date endDate) {
        // Equal dates are rejected, so a period needs at least one day.
        return beginDate != null && endDate != null && DateUtils.getDiffDays(beginDate, endDate) > 0;
    }

    /**
     * 增加一段 [beginDate, endDate) 的计息明细并累计利息
     */
    private static void addPeriod(IntBillInfo intBill, Date beginDate, Date endDate, BigDecimal principal,
                                  DynamicObject finBill) {
        // Interest = principal × rate × days / (100 × basis), rounded half up to 2 decimals per
        // segment, so the total is a sum of rounded segments. Example: 100000 × 3 × 31 / 36000 =
        // 258.33.
        int days = DateUtils.getDiffDays(beginDate, endDate);
        BigDecimal rate = finBill.getBigDecimal("planrevenue");
        // basis must hold an integer day count; any other text makes parseInt throw.
        int basisDays = Integer.parseInt(finBill.getString("basis").trim());
        BigDecimal interest = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * basisDays), 2, RoundingMode.HALF_UP);
        IntBillDetailInfo detail = new IntBillDetailInfo();
        detail.setBeginDate(beginDate);
        // The stored end date is the day before endDate, which makes the detail's range inclusive.
        detail.setEndDate(DateUtils.getLastDay(endDate, 1));
        detail.setPrincipal(principal);
        detail.setRate(rate);
        detail.setDays(days);
        detail.setAmount(interest);
        List<IntBillDetailInfo> details = intBill.getDetails() == null ? new ArrayList<>() : intBill.getDetails();
        details.add(detail);
        intBill.setDetails(details);
        intBill.setAmount(intBill.getAmount().add(interest));
    }
}
