/*
 * Checks finance subscription and redemption application bills when they are submitted, and
 * records an error message on the entity for each rule that fails instead of throwing. For each
 * entity, validate first range-checks the expected yield according to the apply type. A purchase
 * then goes through the product-card amount check. If inquiry is ticked, the purchase only needs
 * scheme entries and skips the remaining checks. Every other apply type goes through
 * checkRedeemTypeParam, which checks the linked subscription bill, the amount or copies, the date
 * order and any pending redeem bills. Bills that reach the end get one combined required-field
 * message built by validateMustInput from the ordered label map in getMustInputProps.
 */
package kd.tmc.cim.bussiness.validate.apply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinApplyTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.cim.common.helper.SuperMarketHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 理财申购单提交校验器
 *
 */
public class FinApplySubmitValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list so that the properties read here and by the helper calls are
     * loaded on the data entities before validate runs.
     */
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("applytype");
        selector.add("inquiry");
        selector.add("finsubscribe");
        selector.add("redemptiondate");
        selector.add("redemptionamount");
        selector.add("redeemway");
        selector.add("redemptioncopies");
        selector.add("redemptiondate");
        selector.add("s_entry");  // 理财方案
        selector.add("entry");    //理财方案
        selector.add("product");    //理财产品
        selector.add("finorginfo");
        selector.add("amount");
        selector.add("c_product");    //沉淀理财产品
        selector.add("c_finorginfo");    //沉淀理财发行机构
        return selector;
    }

    /**
     * Each entity is checked on its own, and addErrorMessage only collects messages. So one bill
     * can collect several errors, and a failure on one bill does not stop the checks on the
     * others.
     */
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject finApply = extendedDataEntity.getDataEntity();
            String applyType = finApply.getString("applytype");
            BigDecimal planAmount = finApply.getBigDecimal("planamount");
            BigDecimal planRevenue = finApply.getBigDecimal("planrevenue");//预计收益率
            // For redemption the bounds are inclusive, because only strict comparisons fail. A
            // yield of 100 or -100 passes, while 120 or -100.5 is reported.
            if (FinApplyTypeEnum.REDEEM.getValue().equals(applyType)
                    && (planRevenue.compareTo(new BigDecimal("100")) > 0
                    || planRevenue.compareTo(new BigDecimal("-100")) < 0)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("预计收益率（%）必须在[-100,100]之间。",
                        "FinApplySubmitValidator_16", "tmc-cim-business", new Object[]{}));
            }

            // For purchase the yield must lie in [0,100], again inclusive. The expected revenue
            // amount may not be negative or above DepositHelper.RATE_MAX, so zero itself is
            // accepted.
            if (FinApplyTypeEnum.PURCHASE.getValue().equals(finApply.getString("applytype"))) {//申购
                if (planRevenue.compareTo(new BigDecimal("100")) > 0 || planRevenue.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("预计收益率（%）必须在[0,100]之间。",
                            "FinApplySubmitValidator_17", "tmc-cim-business", new Object[]{}));
                }
                if (planAmount.compareTo(DepositHelper.RATE_MAX) > 0 || planAmount.compareTo(BigDecimal.ZERO) < 0) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("预计收益金额必须大于0。",
                            "FinApplySubmitValidator_18", "tmc-cim-business", new Object[]{}));
                }
            }
            // Purchase bills first get the product-card amount check. Then the inquiry flag
            // decides whether the bill is judged by its scheme entries or by its own product
            // fields.
            if (FinApplyTypeEnum.PURCHASE.getValue().equals(applyType)) {//申购
                validateAmountAndProduct(finApply, extendedDataEntity);
                boolean inquiry = finApply.getBoolean("inquiry");
                if (inquiry) {// 勾选询价参照场景
                    DynamicObjectCollection schemeCards = finApply.getDynamicObjectCollection("s_entry"); // 理财方案
                    DynamicObjectCollection entrys = finApply.getDynamicObjectCollection("entry"); //票据方案
                    // The error appears only when both entry collections are empty. One non-empty
                    // collection, either the finance scheme or the bill scheme, is enough.
                    if (CollectionUtils.isEmpty(schemeCards) && CollectionUtils.isEmpty(entrys)) { // 理财方案或票据方案必须择其一填写校验
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写理财方案信息。",
                                "FinApplySubmitValidator_5", "tmc-cim-business", new Object[]{}));
                    }
                    // Jumping to the next entity means an inquiry-based purchase is never passed
                    // to validateMustInput, whether or not its scheme entries were filled in.
                    continue;
                }
            } else {  // 校验赎回/还款类型的字段
                // Any apply type other than purchase, not only redemption, takes this branch.
                checkRedeemTypeParam(extendedDataEntity, finApply);
            }
            // 判断产品关键字段是否完整
            Pair<Boolean, String> validateResult = validateMustInput(finApply);
            // The right side of the pair already holds quoted labels joined by "、". For example,
            // if product code and amount are both missing, the message lists “理财产品代码”、“理财金额”
            // inside the single format string.
            if (!validateResult.getLeft()) {
                addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请按要求填写%s。",
                        "FinApplySubmitValidator_4", "tmc-cim-business", new Object[]{}), validateResult.getRight()));
            }
        }
    }

    /**
     * 校验赎回/还款类型的字段
     *
     * @param extendedDataEntity
     * @param finApply
     */
    private void checkRedeemTypeParam(ExtendedDataEntity extendedDataEntity, DynamicObject finApply) {
        // 申请方式为赎回/还款类型时，需要校验申购单必填
        DynamicObject finSubscribe = finApply.getDynamicObject("finsubscribe");
        // Returning here is needed because every later step reads values or the primary key from
        // the linked subscription bill.
        if (EmptyUtil.isEmpty(finSubscribe)) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请选择理财申购单。",
                            "FinApplySubmitValidator_6", "tmc-cim-business", new Object[]{}));
            return;
        }

        // 校验赎回金额，必须小于等于申购单的剩余金额
        BigDecimal redemptionAmount = finApply.getBigDecimal("redemptionamount");
        // The redemption amount is required before the redeem way is looked at. So a copies
        // redemption with no amount stops here as well.
        if (EmptyUtil.isEmpty(redemptionAmount)) {
            addErrorMessage(extendedDataEntity,
                    ResManager.loadKDString("请填写赎回金额。",
                            "FinApplySubmitValidator_12", "tmc-cim-business", new Object[]{}));
            return;
        }

        String redeemWay = finApply.getString("redeemway");
        // Copies redemption is limited by the subscription's remaining copies, and every other way
        // by its remaining amount. For example, with 1000 remaining, a request for 1200 is
        // reported and 1000 passes.
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            // 申购单的剩余份数
            BigDecimal surplusCopies = finSubscribe.getBigDecimal("surpluscopies");
            // 赎回份数不能为空；且赎回份数必须小于等于当前申购单的剩余份数
            BigDecimal copies = finApply.getBigDecimal("redemptioncopies");
            if (EmptyUtil.isEmpty(copies)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写赎回份数。",
                        "FinApplySubmitValidator_15", "tmc-cim-business", new Object[]{}));
                return;
            }
            // Equality is allowed. Only copies strictly above the remaining copies fail, and the
            // return skips the date and pending-bill checks.
            if (copies.compareTo(surplusCopies) > 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("赎回份数必须小于等于申购单的剩余份数。",
                        "FinApplySubmitValidator_14", "tmc-cim-business", new Object[]{}));
                return;
            }
        } else {
            BigDecimal amount = finSubscribe.getBigDecimal("surplusamount");
            if (redemptionAmount.compareTo(amount) > 0) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("赎回金额必须小于等于申购单的剩余金额。",
                        "FinApplySubmitValidator_13", "tmc-cim-business", new Object[]{}));
                return;
            }

        }

        // A missing date ends the method because both RedeemBillHelper date checks need a concrete
        // date.
        Date redeemDate = finApply.getDate("redemptiondate");
        if (EmptyUtil.isEmpty(redeemDate)) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("请选择赎回日期。",
                    "FinApplySubmitValidator_11", "tmc-cim-business", new Object[]{}));
            return;
        }

        // 校验赎回日期，大于等于上次赎回日期
        String checkRedDate = RedeemBillHelper.checkLastRedeemDate(finSubscribe.getPkValue(), redeemDate);
        if (EmptyUtil.isNoEmpty(checkRedDate)) {
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("赎回日期必须大于等于上一次的赎回日期[%s]。",
                    "FinApplySubmitValidator_7", "tmc-cim-business", new Object[]{}), checkRedDate));
        }
        // 校验赎回日期 a.大于申购单的上次收益日期，b.大于申购日期
        Map<String, String> checkEndDate = RedeemBillHelper.checkLastEndIntDate(finSubscribe.getPkValue(), redeemDate);
        // The helper reports each broken condition as its own map key, so both the
        // last-income-date error and the purchase-date error can be added for the same date. These
        // date checks and the pending-bill query below do not return early, so all of them can add
        // messages together.
        if (checkEndDate.containsKey("lastEndIntDate")) {
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("赎回日期必须大于当前申购单的上次收益日%s。",
                    "FinApplySubmitValidator_8", "tmc-cim-business", new Object[]{}), checkEndDate.get("lastEndIntDate")));
        }
        if (checkEndDate.containsKey("purchaseDate")) {
            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("赎回日期必须大于当前申购单的申购日期%s。",
                    "FinApplySubmitValidator_9", "tmc-cim-business", new Object[]{}), checkEndDate.get("purchaseDate")));
        }
        // 校验申购单下没有未审核的赎回单
        QFilter qFilter = new QFilter("finbillno", "=", finSubscribe.getPkValue());
        qFilter.and("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        boolean exists = TmcDataServiceHelper.exists(CimEntityEnum.cim_redeem.getValue(), qFilter.toArray());
        if (exists) {
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("申购单下存在流程中的赎回单记录未处理，不能提交。",
                    "FinApplySubmitValidator_10", "tmc-cim-business", new Object[]{}));
        }
    }

    /**
     * 校验必填字段
     *
     * @param finApply 申购单
     */
    private Pair<Boolean, String> validateMustInput(DynamicObject finApply) {
        // Walks the required properties in the insertion order of getMustInputProps, so missing
        // labels always appear in that fixed order. The boolean is false exactly when at least one
        // label was added.
        Boolean isSuccess = true;
        StringJoiner nullFields = new StringJoiner("、");
        Map<String, String> mustInputProps = getMustInputProps();
        String redeemway = finApply.getString("redeemway");//赎回方式
        DynamicObject finOrgInfo = finApply.getDynamicObject("finorginfo");//发行机构
        for (Map.Entry<String, String> propEntry : mustInputProps.entrySet()) {
            String propName = propEntry.getKey();
            Object propValue = finApply.get(propName);
            // The product name is read again through getString before the emptiness test, so for
            // this property only its string form decides whether it counts as filled.
            if (StringUtils.equals("productname", propName)) {
                propValue = finApply.getString(propName);
            }
            // Filled properties are skipped at once. Only empty ones reach the type-specific rules
            // below.
            if (EmptyUtil.isNoEmpty(propValue)) {
                continue;
            }
            // 预计收益率等字段仅在按金额赎回时必填，预计收益率为0时不视为缺失
            if (Arrays.asList("planrevenue", "intdate", "revenueproject", "revenuetype").contains(propName)) {
                if (StringUtils.equals(RedeemWayEnum.amount_redeem.getValue(), redeemway) &&//金额赎回
                        (!"planrevenue".equals(propEntry.getKey()) || finApply.getBigDecimal("planrevenue").compareTo(BigDecimal.ZERO)
                                != 0)) {
                    nullFields.add(propEntry.getValue());
                    isSuccess = false;
                }
                // 发行机构类型为商业银行的必填
            } else if (StringUtils.equals("finaccountf7", propName)) {
                if (EmptyUtil.isNoEmpty(finOrgInfo)) {
                    String finOrgType = finOrgInfo.getDynamicObject("finorgtype").getString("number");
                    if (finOrgType.equals("FI-014")) {//发行机构类型为商业银行的
                        if (EmptyUtil.isEmpty(finApply.getString("finaccountf7"))) {//理财账户
                            nullFields.add(propEntry.getValue());
                            isSuccess = false;
                        }
                    }
                }
            } else if (StringUtils.equals("finaccount", propName)) {
                if (EmptyUtil.isNoEmpty(finOrgInfo)) {
                    String finOrgType = finOrgInfo.getDynamicObject("finorgtype").getString("number");
                    if (!finOrgType.equals("FI-014")) {//发行机构类型不为商业银行的
                        if (EmptyUtil.isEmpty(finApply.getString("finaccount"))) {//文本字段：理财账户
                            nullFields.add(propEntry.getValue());
                            isSuccess = false;
                        }
                    }
                }
            } else {
                // Every required property without a special rule is reported as soon as it is
                // empty.
                nullFields.add(propEntry.getValue());
                isSuccess = false;
            }
        }
        return Pair.of(isSuccess, nullFields.toString());
    }

    /**
     * Maps each required property key to the quoted, localized label used in the missing-field
     * message. The LinkedHashMap keeps the order in which the keys are put here.
     */
    private Map<String, String> getMustInputProps() {
        Map<String, String> propMap = new LinkedHashMap<>(32);
        propMap.put("productno", ResManager.loadKDString("“理财产品代码”", "FinApplySchemeSaveValidator_1",
                "tmc-cim-business", new Object[]{}));
        propMap.put("productname", ResManager.loadKDString("“理财产品名称”", "FinApplySchemeSaveValidator_2",
                "tmc-cim-business", new Object[]{}));
        propMap.put("investvarieties", ResManager.loadKDString("“投资品种”", "FinApplySchemeSaveValidator_3",
                "tmc-cim-business", new Object[]{}));
        propMap.put("finorginfo", ResManager.loadKDString("“发行机构”", "FinApplySchemeSaveValidator_4",
                "tmc-cim-business", new Object[]{}));
        propMap.put("valuedate", ResManager.loadKDString("“理财开始日”", "FinApplySchemeSaveValidator_6",
                "tmc-cim-business", new Object[]{}));
        propMap.put("redeemway", ResManager.loadKDString("“赎回方式”", "FinApplySchemeSaveValidator_7",
                "tmc-cim-business", new Object[]{}));
        propMap.put("amount", ResManager.loadKDString("“理财金额”", "FinApplySchemeSaveValidator_8",
                "tmc-cim-business", new Object[]{}));
        propMap.put("planrevenue", ResManager.loadKDString("“预计收益率（%）”", "FinApplySchemeSaveValidator_11",
                "tmc-cim-business", new Object[]{}));
        propMap.put("basis", ResManager.loadKDString("“计息基准”", "FinApplySchemeSaveValidator_13",
                "tmc-cim-business", new Object[]{}));
        propMap.put("intdate", ResManager.loadKDString("“起息日”", "FinApplySchemeSaveValidator_14",
                "tmc-cim-business", new Object[]{}));
        propMap.put("bonusway", ResManager.loadKDString("“分红方式”", "FinApplySchemeSaveValidator_15",
                "tmc-cim-business", new Object[]{}));
        propMap.put("revenueproject", ResManager.loadKDString("“收益方案”", "FinApplySchemeSaveValidator_16",
                "tmc-cim-business", new Object[]{}));
        propMap.put("risklevel", ResManager.loadKDString("“风险等级”", "FinApplySchemeSaveValidator_17",
                "tmc-cim-business", new Object[]{}));
        propMap.put("revenuetype", ResManager.loadKDString("“收益类型”", "FinApplySchemeSaveValidator_18",
                "tmc-cim-business", new Object[]{}));

        return propMap;
    }

    /**
     * 提交校验，申购金额是否与理财产品额度内
     *
     * @param finApply
     * @param extendedDataEntity
     */
    private void validateAmountAndProduct(DynamicObject finApply, ExtendedDataEntity extendedDataEntity) {
        // 判断申购金额是否与理财卡片所选的理财产品额度匹配
        List<String> errMsgs = SuperMarketHelper.getValidateProductCardMsgs(finApply, "");
        if (EmptyUtil.isNoEmpty(errMsgs)) {
            for (String errMsg : errMsgs) {
                addErrorMessage(extendedDataEntity, errMsg);
            }
        }
    }
}
