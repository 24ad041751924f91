/*
 * Shared logic for fixed and notice deposits and their release bills. It derives the
 * settlement-center inner unit, the receipt amount, the remaining principal and several dates, and
 * rebuilds the single-row revenue plan. It also runs batch checks for in-flight release and
 * redeposit bills, validates rate ranges, writes status back to deposit applications, and removes
 * botp links. Most methods read and set fields on the passed DynamicObject without saving it, so
 * the caller must persist it; only writeBackDepositApply saves. The batch checks group deposits by
 * entity type and run one query per group rather than one per bill. setSrcDepositBillValues
 * updates the remaining principal before rebuilding the plan from it.
 */
package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.ReleaseTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InterestTypeEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存款（定期/通知）公共处理
 * <p>
 * 结算中心：单据的存款金融机构 {@code finorginfo} 指向 bd_finorginfo，
 * 从库中读取该机构的布尔字段 {@code issettlecenter} 判断是否结算中心，
 * 其内部单位取该机构的 {@code org}（引用）。
 */
public class DepositHelper {

    /** 利率（及预计收益金额）允许的最大值：字段可容纳的最大数值（13 位整数、4 位小数） */
    public static final BigDecimal RATE_MAX = new BigDecimal("9999999999999.9999");

    /** 金融机构实体 */
    private static final String FINORG_ENTITY = "bd_finorginfo";

    /** 存款申请单实体 */
    private static final String DEPOSIT_APPLY_ENTITY = "cim_deposit_apply";

    /** 存款实体 -> 解活实体 */
    private static final Map<String, String> RELEASE_ENTITY_MAP = new HashMap<>(4);

    static {
        // There are four deposit-to-release pairs, all with distinct values. getTargetEntity reads
        // this map forward, getUpstreamEntity scans it backward, and deleteBotpRation uses it too,
        // so a new deposit type needs its pair added here. The map is filled once here and only
        // read afterward.
        RELEASE_ENTITY_MAP.put("cim_deposit", "cim_release");
        RELEASE_ENTITY_MAP.put("cim_noticedeposit", "cim_noticerelease");
        RELEASE_ENTITY_MAP.put("ifm_deposit", "ifm_release");
        RELEASE_ENTITY_MAP.put("ifm_notice_deposit", "ifm_notice_release");
    }

    /**
     * The class is static-only, and the private constructor keeps it from being instantiated.
     */
    private DepositHelper() {
    }

    /**
     * 设置内部单位：存款金融机构为结算中心时取其内部单位，否则清空
     *
     * @param bill 存款单或解活单（需有 finorginfo、scorg）
     */
    public static void setScOrg(DynamicObject bill) {
        // When the bill has no finorginfo, or the lookup finds no institution, scorg is cleared
        // just as it is for a non-settlement institution.
        DynamicObject finOrg = loadFinOrg(bill);
        if (finOrg != null && finOrg.getBoolean("issettlecenter")) {
            bill.set("scorg", finOrg.getDynamicObject("org"));
        } else {
            bill.set("scorg", null);
        }
    }

    /**
     * 是否结算中心单据：存款金融机构（bd_finorginfo.issettlecenter）为结算中心
     *
     * @param bill 存款单或解活单（需有 finorginfo）
     */
    public static boolean isSettleCenterBill(DynamicObject bill) {
        // Uses the same test as setScOrg, so the two always agree for the same bill.
        DynamicObject finOrg = loadFinOrg(bill);
        return finOrg != null && finOrg.getBoolean("issettlecenter");
    }

    /**
     * 设置解活单收款金额：解活金额，收益合并入账（isrevenue 且 combineinst）时加上实际收益
     *
     * @param release 解活单
     */
    public static void setRecAmount(DynamicObject release) {
        // For example, with amount 100000 and realrevenue 350, recamount becomes 100350 only when
        // both isrevenue and combineinst are true; otherwise it stays 100000.
        BigDecimal recAmount = release.getBigDecimal("amount");
        if (release.getBoolean("isrevenue") && release.getBoolean("combineinst")) {
            recAmount = recAmount.add(release.getBigDecimal("realrevenue"));
        }
        release.set("recamount", recAmount);
    }

    /**
     * 设置存单金额字段：剩余本金 = 存款金额 - 已解活金额
     *
     * @param deposit 存款单
     */
    public static void setDepositBillValues(DynamicObject deposit) {
        // Recomputes from the stored totals, so amount 500000 and redeemamount 200000 give
        // surplusamount 300000.
        BigDecimal surplusAmount = deposit.getBigDecimal("amount").subtract(deposit.getBigDecimal("redeemamount"));
        deposit.set("surplusamount", surplusAmount);
    }

    /**
     * 通知存款最早可续存日期：起息日 + 提前通知天数（prenoticeday 的编码即天数，如 "1"、"7"）
     *
     * @param deposit 通知存款单
     * @return 起息日或通知天数为空时返回 null
     */
    public static Date getAutoReDepositDate(DynamicObject deposit) {
        Date intDate = deposit.getDate("intdate");
        String preNoticeDay = deposit.getString("prenoticeday");
        // Either field being empty returns null rather than guessing a date.
        if (EmptyUtil.isAnyoneEmpty(intDate, preNoticeDay)) {
            return null;
        }
        // The notice-day code must be numeric after trimming; otherwise Integer.parseInt throws
        // NumberFormatException. Code "7" gives intdate plus 7 days.
        return DateUtils.getNextDay(intDate, Integer.parseInt(preNoticeDay.trim()));
    }

    /**
     * 收益计算开始日：上次收益日的次日，未收益过时为起息日
     *
     * @param deposit 存款单（需有 lastrevenuedate、intdate）
     */
    public static Date getIntCalcStartDate(DynamicObject deposit) {
        Date lastRevenueDate = deposit.getDate("lastrevenuedate");
        // Revenue has already been taken up to lastrevenuedate, so the next period starts on the
        // following day.
        if (lastRevenueDate != null) {
            return DateUtils.getNextDay(lastRevenueDate, 1);
        }
        return deposit.getDate("intdate");
    }

    /**
     * 存款实体对应的解活实体，如 cim_deposit -> cim_release
     *
     * @return 未知实体返回 null
     */
    public static String getTargetEntity(String depositEntity) {
        // Unknown entities, including release entities, give null, so callers must handle a
        // missing mapping.
        return RELEASE_ENTITY_MAP.get(depositEntity);
    }

    /**
     * 解活实体对应的存款实体，如 cim_release -> cim_deposit
     *
     * @return 未知实体返回 null
     */
    public static String getUpstreamEntity(String releaseEntity) {
        // This is a linear scan over the four pairs. Because every value is distinct, at most one
        // key can match.
        for (Map.Entry<String, String> entry : RELEASE_ENTITY_MAP.entrySet()) {
            if (entry.getValue().equals(releaseEntity)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * 解活单是否通知存款：投资品种类型为通知存款
     *
     * @param release 解活单（需有 investvarieties）
     */
    public static boolean isNoticeDeposit(DynamicObject release) {
        // Reads the investment type through the investvarieties reference, so the release bill
        // must have that reference loaded.
        return InvestTypeEnum.isNotice(release.getString("investvarieties.investtype"));
    }

    /**
     * 存单是否存在未审核的解活单（按解活单的 finbillno 关联存单）
     *
     * @param curEntity    存款实体
     * @param depositId    存单id
     * @param targetEntity 解活实体
     */
    public static boolean isExistsReleaseBill(String curEntity, Long depositId, String targetEntity) {
        // Any billstatus other than audited counts as pending, and only the release entity passed
        // in is searched.
        QFilter qFilter = new QFilter("finbillno", "=", depositId);
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        return QueryServiceHelper.exists(targetEntity, qFilter.toArray());
    }

    /**
     * 存单是否存在未审核的解活单：查存单本身及其续存源单（srcdepositno）
     *
     * @param deposit 存款单（需有 srcdepositno）
     */
    public static boolean isExistsReleaseBill(DynamicObject deposit) {
        // The batch version puts an entry for each input deposit, so get returns a Boolean here
        // rather than null.
        return isExistsReleaseBill(Collections.singletonList(deposit)).get(deposit.getLong("id"));
    }

    /**
     * 批量判断存单是否存在未审核的解活单：查存单本身及其续存源单（按 srcdepositno 找同实体的源存单）
     *
     * @param deposits 存款单（需有 srcdepositno）
     * @return 存单id -> 是否存在，每张存单都有一项
     */
    public static Map<Long, Boolean> isExistsReleaseBill(List<DynamicObject> deposits) {
        Map<Long, Boolean> resultMap = new HashMap<>(deposits.size());
        // Grouping by entity lets each group be checked against its own release entity from
        // RELEASE_ENTITY_MAP.
        Map<String, List<DynamicObject>> entityMap = deposits.stream()
                .collect(Collectors.groupingBy(d -> d.getDynamicObjectType().getName()));
        for (Map.Entry<String, List<DynamicObject>> entry : entityMap.entrySet()) {
            String depositEntity = entry.getKey();
            List<DynamicObject> depositList = entry.getValue();
            // 续存源单：编号 -> id
            Set<String> srcNos = depositList.stream().map(d -> d.getString("srcdepositno"))
                    .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            Map<String, Long> srcIdMap = new HashMap<>(srcNos.size());
            if (!srcNos.isEmpty()) {
                DynamicObjectCollection srcDeposits = QueryServiceHelper.query(depositEntity, "id,billno",
                        new QFilter("billno", "in", srcNos).toArray());
                for (DynamicObject srcDeposit : srcDeposits) {
                    // If two bills share a billno, the row read last wins.
                    srcIdMap.put(srcDeposit.getString("billno"), srcDeposit.getLong("id"));
                }
            }
            // The set holds every deposit's own id plus its resolved source id, so one release
            // query covers both.
            Set<Long> checkIds = new HashSet<>();
            for (DynamicObject deposit : depositList) {
                checkIds.add(deposit.getLong("id"));
                Long srcId = srcIdMap.get(deposit.getString("srcdepositno"));
                if (srcId != null) {
                    checkIds.add(srcId);
                }
            }
            // 未审核的解活单所关联的存单
            QFilter qFilter = new QFilter("finbillno", "in", checkIds);
            qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
            DynamicObjectCollection releases = QueryServiceHelper.query(getTargetEntity(depositEntity),
                    "finbillno", qFilter.toArray());
            // These are the deposit ids that have at least one unaudited release.
            Set<Long> releasedIds = releases.stream().map(r -> r.getLong("finbillno")).collect(Collectors.toSet());
            for (DynamicObject deposit : depositList) {
                Long srcId = srcIdMap.get(deposit.getString("srcdepositno"));
                // For example, if redeposit 21 has a srcdepositno that resolves to id 11, and 11
                // has a pending release, 21 gets true even though it has no release of its own.
                boolean exists = releasedIds.contains(deposit.getLong("id"))
                        || (srcId != null && releasedIds.contains(srcId));
                resultMap.put(deposit.getLong("id"), exists);
            }
        }
        return resultMap;
    }

    /**
     * 存单编号是否存在在途（未审核）的续存单：续存单的 srcdepositno 为该编号
     *
     * @param depositNos 存单编号
     * @return 编号 -> 是否存在，每个编号都有一项
     */
    public static Map<String, Boolean> isExistsRedepositBill(List<String> depositNos) {
        Map<String, Boolean> resultMap = new HashMap<>(depositNos.size());
        // The filter is built once and reused for both entities. Only cim_deposit and
        // cim_noticedeposit are searched.
        QFilter qFilter = new QFilter("srcdepositno", "in", depositNos);
        qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        Set<String> redepositNos = new HashSet<>();
        for (String depositEntity : new String[]{"cim_deposit", "cim_noticedeposit"}) {
            DynamicObjectCollection redeposits = QueryServiceHelper.query(depositEntity, "srcdepositno", qFilter.toArray());
            redeposits.forEach(r -> redepositNos.add(r.getString("srcdepositno")));
        }
        // Every requested number gets an entry. Duplicate input numbers collapse onto one key.
        for (String depositNo : depositNos) {
            resultMap.put(depositNo, redepositNos.contains(depositNo));
        }
        return resultMap;
    }

    /**
     * 续存单校验：同一源存单（srcdepositno）已有其他在途（未审核）的续存单时为 false
     *
     * @param deposits 存款单（需有 srcdepositno）
     * @return 存单id -> 是否通过，每张存单都有一项
     */
    public static Map<Long, Boolean> validateRedeposit(List<DynamicObject> deposits) {
        Map<Long, Boolean> resultMap = new HashMap<>(deposits.size());
        Map<String, List<DynamicObject>> entityMap = deposits.stream()
                .collect(Collectors.groupingBy(d -> d.getDynamicObjectType().getName()));
        for (Map.Entry<String, List<DynamicObject>> entry : entityMap.entrySet()) {
            List<DynamicObject> depositList = entry.getValue();
            // Deposits without a srcdepositno never match any group, so they get an empty set
            // below and pass.
            Set<String> srcNos = depositList.stream().map(d -> d.getString("srcdepositno"))
                    .filter(EmptyUtil::isNoEmpty).collect(Collectors.toSet());
            Map<String, Set<Long>> srcNoMap = new HashMap<>(srcNos.size());
            if (!srcNos.isEmpty()) {
                QFilter qFilter = new QFilter("srcdepositno", "in", srcNos);
                qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
                DynamicObjectCollection redeposits = QueryServiceHelper.query(entry.getKey(), "id,srcdepositno",
                        qFilter.toArray());
                for (DynamicObject redeposit : redeposits) {
                    // Collects the ids of all in-flight redeposits for each source number, which
                    // can include the deposit being checked.
                    srcNoMap.computeIfAbsent(redeposit.getString("srcdepositno"), k -> new HashSet<>())
                            .add(redeposit.getLong("id"));
                }
            }
            for (DynamicObject deposit : depositList) {
                long depositId = deposit.getLong("id");
                Set<Long> redepositIds = srcNoMap.getOrDefault(deposit.getString("srcdepositno"), Collections.emptySet());
                // The deposit's own id is ignored, and the Long is unboxed so values are compared,
                // not references. If source X has in-flight redeposits 5 and 6, then checking 5
                // finds 6 and fails, while a lone in-flight redeposit 5 passes.
                boolean hasOther = redepositIds.stream().anyMatch(id -> id != depositId);
                resultMap.put(depositId, !hasOther);
            }
        }
        return resultMap;
    }

    /**
     * 解活时是否使用活期利率：非约定解活，且在存款到期日之前解活（提前解活）
     *
     * @param deposit     存款单（需有 expiredate）
     * @param releaseType 解活类型
     * @param redeemDate  解活日期
     */
    public static boolean judgeUseDemandRate(DynamicObject deposit, String releaseType, Date redeemDate) {
        // An agreed release never switches to the demand rate, whatever the date.
        if (ReleaseTypeEnum.isAgreeon(releaseType)) {
            return false;
        }
        Date expireDate = deposit.getDate("expiredate");
        // A release strictly before expiredate uses the demand rate. A release on or after that
        // date, or a deposit with no expiredate, gives false. redeemDate must not be null, since
        // compareTo is called on it.
        return expireDate != null && redeemDate.compareTo(expireDate) < 0;
    }

    /**
     * 利率范围校验：存款利率在 [0, RATE_MAX]；区间利率时上下限在 [0, RATE_MAX] 且下限不大于上限
     *
     * @param bill             存款单或解活单（需有 interesttype、interestrate、rangemin、rangemax）
     * @param checkRateInRange 是否同时校验存款利率落在利率区间内（区间利率且上下限、利率都已填时）
     * @return 提示信息，通过时为空列表
     */
    public static List<String> validateRangeRate(DynamicObject bill, boolean checkRateInRange) {
        List<String> msgList = new ArrayList<>(2);
        // toPlainString keeps the limit out of exponent notation in the message.
        String maxText = RATE_MAX.toPlainString();
        BigDecimal interestRate = bill.getBigDecimal("interestrate");
        // interestrate must be non-null, because isOutOfBounds calls compareTo on it.
        if (isOutOfBounds(interestRate)) {
            // The doubled %% comes out as a literal percent sign after String.format.
            msgList.add(String.format(ResManager.loadKDString("存款利率（%%）需在0到%s之间。",
                    "DepositHelper_1", "tmc-cim-common", new Object[0]), maxText));
        }
        // Rate types that are not ranges are only checked for the rate itself.
        if (!InterestTypeEnum.isRange(bill.getString("interesttype"))) {
            return msgList;
        }
        BigDecimal rangeMin = bill.getBigDecimal("rangemin");
        BigDecimal rangeMax = bill.getBigDecimal("rangemax");
        if (isOutOfBounds(rangeMin)) {
            msgList.add(String.format(ResManager.loadKDString("利率区间下限（%%）需在0到%s之间。",
                    "DepositHelper_2", "tmc-cim-common", new Object[0]), maxText));
        }
        if (isOutOfBounds(rangeMax)) {
            msgList.add(String.format(ResManager.loadKDString("利率区间上限（%%）需在0到%s之间。",
                    "DepositHelper_3", "tmc-cim-common", new Object[0]), maxText));
        }
        // For example, a lower bound of 3.5 and an upper bound of 2.0 adds this message. Either
        // bound being empty skips the check.
        if (!EmptyUtil.isAnyoneEmpty(rangeMin, rangeMax) && rangeMin.compareTo(rangeMax) > 0) {
            msgList.add(ResManager.loadKDString("利率区间下限不能大于上限。",
                    "DepositHelper_4", "tmc-cim-common", new Object[0]));
        }
        // This check runs only on request and only when all three values are present. For example,
        // rate 4.0 with range [2.0, 3.5] is rejected, while the bounds 2.0 and 3.5 themselves
        // pass.
        if (checkRateInRange && !EmptyUtil.isAnyoneEmpty(rangeMin, rangeMax, interestRate)
                && (interestRate.compareTo(rangeMin) < 0 || interestRate.compareTo(rangeMax) > 0)) {
            msgList.add(ResManager.loadKDString("存款利率需在利率区间范围内。",
                    "DepositHelper_5", "tmc-cim-common", new Object[0]));
        }
        // Every failed rule adds its message, so the caller sees all problems at once rather than
        // only the first.
        return msgList;
    }

    /**
     * 重置存单收益计划（revenue_entry）
     *
     * @param deposits 存款单
     */
    public static void resetRevenueProjectEntry(List<DynamicObject> deposits) {
        // Each deposit is rebuilt in memory on its own. Nothing is saved here.
        for (DynamicObject deposit : deposits) {
            resetRevenueProjectEntry(deposit);
        }
    }

    /**
     * 重置存单收益计划：清空 revenue_entry 后按剩余本金重建一行，
     * 从起息日 intdate 到到期日 expiredate，预计收益 = 本金 × 利率% × 天数 / 计息基准天数。
     * 计息基准 basis 的编码即一年天数（"360"、"365"）。
     * 行：revenueseq、revenuedate（到期日）、revenuecalamount（预计收益）；
     * 其子分录 revenue_subentry 一行：startdate、enddate、days、finamount（本金）、
     * eplanrevenue（利率%）、convertdays（基准天数）、erevenueamount（预计收益）。
     * 起息日、到期日、计息基准任一为空，或剩余本金不大于0（已全部解活）时不生成计划行。
     *
     * @param deposit 存款单
     */
    public static void resetRevenueProjectEntry(DynamicObject deposit) {
        DynamicObjectCollection rows = deposit.getDynamicObjectCollection("revenue_entry");
        // Clearing first means repeated calls never pile up rows. It also means an early return
        // leaves the plan empty.
        rows.clear();
        Date startDate = deposit.getDate("intdate");
        Date endDate = deposit.getDate("expiredate");
        String basis = deposit.getString("basis");
        BigDecimal principal = deposit.getBigDecimal("surplusamount");
        // A remaining principal of zero or less, such as after a full release, produces no plan
        // row.
        if (EmptyUtil.isAnyoneEmpty(startDate, endDate, basis) || principal.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        BigDecimal rate = deposit.getBigDecimal("interestrate");
        // The basis code must be numeric after trimming; otherwise Integer.parseInt throws
        // NumberFormatException.
        int basisDays = Integer.parseInt(basis.trim());
        int days = DateUtils.getDiffDays(startDate, endDate);
        // Dividing by 100 × basis turns the percent rate into a daily fraction, rounded half-up to
        // 2 decimals. For example, principal 1000000, rate 1.5, 90 days and basis 360 give 1000000
        // × 1.5 × 90 / 36000 = 3750.00.
        BigDecimal planRevenue = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * basisDays), 2, RoundingMode.HALF_UP);

        // Exactly one plan row is created, with seq and revenueseq both 1, and it falls due on the
        // expiry date.
        DynamicObject row = rows.addNew();
        row.set("seq", 1);
        row.set("revenueseq", 1);
        row.set("revenuedate", endDate);
        row.set("revenuecalamount", planRevenue);
        // The single sub-row repeats the period, principal, rate and basis, so its expected
        // revenue equals the row's calculated amount.
        DynamicObject subRow = row.getDynamicObjectCollection("revenue_subentry").addNew();
        subRow.set("seq", 1);
        subRow.set("startdate", startDate);
        subRow.set("enddate", endDate);
        subRow.set("days", days);
        subRow.set("finamount", principal);
        subRow.set("eplanrevenue", rate);
        subRow.set("convertdays", basisDays);
        subRow.set("erevenueamount", planRevenue);
    }

    /**
     * 解活后更新源存单：累计解活金额、剩余本金、上次解活日期、业务状态、结清日期、收益计划
     * （DepositReleaseUnAuditService.updateSrcDepositBillValues 的逆操作）
     *
     * @param deposit 存款单
     * @param release 解活单（需有 amount、redeemdate）
     */
    public static void setSrcDepositBillValues(DynamicObject deposit, DynamicObject release) {
        BigDecimal releaseAmount = release.getBigDecimal("amount");
        Date redeemDate = release.getDate("redeemdate");
        deposit.set("redeemamount", deposit.getBigDecimal("redeemamount").add(releaseAmount));
        // Subtracts from the stored remaining principal rather than recomputing it, so
        // surplusamount must be current before this call.
        BigDecimal surplusAmount = deposit.getBigDecimal("surplusamount").subtract(releaseAmount);
        deposit.set("surplusamount", surplusAmount);
        deposit.set("lastredeemdate", redeemDate);
        // For example, a remaining principal of 300000 with a release of 300000 reaches 0 and ends
        // the deposit with a clear date. A release of 100000 leaves 200000 and marks it partly
        // released. Going below zero also counts as ended.
        if (surplusAmount.compareTo(BigDecimal.ZERO) <= 0) {
            // 全部解活
            deposit.set("bizstatus", FinServiceStatusEnum.subscribe_end.getValue());
            deposit.set("cleardate", redeemDate);
        } else {
            deposit.set("bizstatus", FinServiceStatusEnum.subscribe_part.getValue());
        }
        // The plan is rebuilt after the principal changes, so it uses the new remaining amount,
        // and a fully released deposit is left with an empty plan.
        resetRevenueProjectEntry(deposit);
    }

    /**
     * 反写存单关联的存款申请单（apply）处理状态。
     * 按申请单汇总已审核存单金额（审核时含本次存单，反审核时不含）：
     * 审核：达到申请金额为已处理，否则部分处理；反审核：仍有已审核存单为部分处理，否则处理中。
     *
     * @param deposits  存款单（需有 apply、amount）
     * @param isUnAudit 是否反审核
     */
    public static void writeBackDepositApply(DynamicObject[] deposits, boolean isUnAudit) {
        List<DynamicObject> applyDeposits = new ArrayList<>(deposits.length);
        for (DynamicObject deposit : deposits) {
            // Deposits without an application are ignored. If none have one, nothing is queried or
            // saved.
            if (EmptyUtil.isNoEmpty(deposit.getDynamicObject("apply"))) {
                applyDeposits.add(deposit);
            }
        }
        if (applyDeposits.isEmpty()) {
            return;
        }
        Set<Long> applyIds = applyDeposits.stream().map(d -> d.getLong("apply.id")).collect(Collectors.toSet());
        // The current deposits are left out of the database sum, so their amounts are not counted
        // twice whatever status is already stored for them.
        Set<Long> currentIds = applyDeposits.stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        // 其他已审核存单的金额
        Map<Long, BigDecimal> auditAmtMap = new HashMap<>(applyIds.size());
        QFilter qFilter = new QFilter("apply", "in", applyIds);
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // The entity name comes from the first deposit, so all deposits passed in are expected to
        // share one entity type.
        String depositEntity = applyDeposits.get(0).getDynamicObjectType().getName();
        DynamicObjectCollection auditDeposits = QueryServiceHelper.query(depositEntity, "id,amount,apply",
                qFilter.toArray());
        for (DynamicObject auditDeposit : auditDeposits) {
            if (!currentIds.contains(auditDeposit.getLong("id"))) {
                // The query returns apply as the application id, and amounts are summed per
                // application.
                auditAmtMap.merge(auditDeposit.getLong("apply"), auditDeposit.getBigDecimal("amount"), BigDecimal::add);
            }
        }
        // 审核时计入本次存单
        if (!isUnAudit) {
            for (DynamicObject deposit : applyDeposits) {
                auditAmtMap.merge(deposit.getLong("apply.id"), deposit.getBigDecimal("amount"), BigDecimal::add);
            }
        }
        DynamicObject[] applys = TmcDataServiceHelper.load(DEPOSIT_APPLY_ENTITY, "id,applystatus,amount",
                new QFilter("id", "in", applyIds).toArray());
        if (EmptyUtil.isEmpty(applys)) {
            return;
        }
        for (DynamicObject apply : applys) {
            // For example, with an application amount of 1000000 and 600000 from other audited
            // deposits, auditing a 400000 deposit reaches 1000000 and becomes handled, while a
            // 300000 deposit gives 900000 and becomes partly handled. On unaudit, 0 from the
            // others gives handling.
            BigDecimal auditAmt = auditAmtMap.getOrDefault(apply.getLong("id"), BigDecimal.ZERO);
            String applyStatus;
            if (isUnAudit) {
                applyStatus = auditAmt.compareTo(BigDecimal.ZERO) > 0
                        ? DepositApplyStatusEnum.PARTHANDLED.getValue() : DepositApplyStatusEnum.HANDING.getValue();
            } else {
                applyStatus = auditAmt.compareTo(apply.getBigDecimal("amount")) >= 0
                        ? DepositApplyStatusEnum.HANDLED.getValue() : DepositApplyStatusEnum.PARTHANDLED.getValue();
            }
            apply.set("applystatus", applyStatus);
        }
        // All loaded applications are saved in one call, including any whose status did not
        // change.
        SaveServiceHelper.save(applys);
    }

    /**
     * 删除存单的源单关联（botp），保留指定的源单关联。
     * 存单的源单可能是：存款申请单（keepSrcEntity）、续存源存单（同实体）、解活单。
     *
     * @param entity        存款实体
     * @param depositId     存单id
     * @param keepSrcEntity 保留的源单实体
     * @param keepSrcId     保留的源单id
     */
    public static void deleteBotpRation(String entity, Long depositId, String keepSrcEntity, Long keepSrcId) {
        // The LinkedHashSet keeps this order and drops a repeat when keepSrcEntity equals the
        // deposit entity.
        Set<String> srcEntities = new LinkedHashSet<>(3);
        srcEntities.add(keepSrcEntity);
        srcEntities.add(entity);
        // For an entity with no release mapping, links from release bills are not looked at.
        if (getTargetEntity(entity) != null) {
            srcEntities.add(getTargetEntity(entity));
        }
        for (String srcEntity : srcEntities) {
            Long[] srcIds = TmcBotpHelper.getSourceBillIds(entity, depositId, srcEntity);
            if (EmptyUtil.isEmpty(srcIds)) {
                continue;
            }
            for (Long srcId : srcIds) {
                // Only the exact kept pair survives. Other source bills of the same keep entity
                // still have their links deleted.
                if (srcEntity.equals(keepSrcEntity) && srcId.equals(keepSrcId)) {
                    continue;
                }
                TmcBotpHelper.deleteRation(entity, srcId, depositId);
            }
        }
    }

    /**
     * 是否启用了关联应用（一致性推送），系统属性 cim.relateapp=true 时启用，默认不启用
     */
    public static boolean isCimRelateAppSet() {
        // Boolean.getBoolean reads a JVM system property and is true only for "true", ignoring
        // case. A missing or other value gives false.
        return Boolean.getBoolean("cim.relateapp");
    }

    /**
     * 从库中读取单据的存款金融机构（id、issettlecenter、org）
     *
     * @return 单据未填机构或库中没有时返回 null
     */
    private static DynamicObject loadFinOrg(DynamicObject bill) {
        DynamicObject finOrgInfo = bill.getDynamicObject("finorginfo");
        if (finOrgInfo == null) {
            return null;
        }
        // Looks up only id, issettlecenter and org by the referenced primary key, which are the
        // fields that setScOrg and isSettleCenterBill read.
        return TmcDataServiceHelper.loadSingleFromCache(FINORG_ENTITY, "id,issettlecenter,org",
                new QFilter[]{new QFilter("id", "=", finOrgInfo.getPkValue())});
    }

    /**
     * 利率是否超出 [0, RATE_MAX]
     */
    private static boolean isOutOfBounds(BigDecimal rate) {
        // Both ends are inclusive, so 0 and RATE_MAX pass. A null rate throws, because compareTo
        // is called on it.
        return rate.compareTo(BigDecimal.ZERO) < 0 || rate.compareTo(RATE_MAX) > 0;
    }
}
