/*
 * Submits redemption bills: each bill is linked to its subscription bill, its other relations are
 * handled, and a revenue accrual bill may be pushed from it before the received amount is set.
 * After the loop, the application records are written back once for the whole batch. The push
 * hands the redemption figures to the target save through operation variables rather than through
 * the bill itself. If the operation fails, handlerException looks up the revenue bills generated
 * downstream from each redemption and deletes them.
 */
package kd.tmc.cim.bussiness.opservice.redeem;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RedeemBillSubmitService  extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds every field read in process to the fields the base selector loads, including values
        // forwarded to the revenue push; a field missing here is not loaded for the bill.
        List<String> selector = super.getSelector();
        selector.add("finbillno");
        selector.add("isrevenue");
        selector.add("redeemdate");
        selector.add("realrevenue");
        selector.add("surplusamount");
        selector.add("amount");
        selector.add("ispushrev");
        selector.add("redeemway");
        selector.add("combineinst");
        selector.add("recamount");
        selector.add("redeemapply");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for(DynamicObject dataEntity : dataEntities) {
            DynamicObject finBillNoF7 = dataEntity.getDynamicObject("finbillno");
            // A redemption without a subscription bill gets no source link, but the rest of the
            // processing still runs.
            if (EmptyUtil.isNoEmpty(finBillNoF7)) {
                TmcBotpHelper.saveRelation(CimEntityEnum.cim_finsubscribe.getValue(),
                        (Long) finBillNoF7.getPkValue(),
                        CimEntityEnum.cim_redeem.getValue(),
                        (Long) dataEntity.getPkValue());
            }
            // Runs for every bill, whether or not a subscription bill is set.
            RedeemBillHelper.dealBotpRelation(dataEntity);

            // 是否生成收益计提
            boolean isRevenue = dataEntity.getBoolean("isrevenue");
            // 是否推送收益
            boolean isPushRev = dataEntity.getBoolean("ispushrev");
            // 生成收益计提 并是 推送收益
            if(isRevenue && isPushRev) {
                // The push starts only when both flags are true. For example, isrevenue true with
                // ispushrev false skips it and produces no revenue bill.
                OperateOption opOption = OperateOption.create();
                // Each value is passed as a string, and RevenueBillSaveService parses these same
                // keys when it builds the bill. The date pattern here must match the pattern that
                // side parses with.
                opOption.setVariableValue("redeemDate", DateUtils.formatString(dataEntity.getDate("redeemdate"), "yyyy-MM-dd"));
                opOption.setVariableValue("realRevenue", String.valueOf(dataEntity.getBigDecimal("realrevenue")));
                // A null BigDecimal becomes the text "null", and new BigDecimal would reject that
                // when it is parsed on the save side.
                opOption.setVariableValue("surplusAmount", String.valueOf(dataEntity.getBigDecimal("surplusamount")));
                opOption.setVariableValue("amount", String.valueOf(dataEntity.getBigDecimal("amount")));
                opOption.setVariableValue("combineinst", String.valueOf(dataEntity.getBoolean("combineinst")));
                opOption.setVariableValue("from_redeemrevenue", "true");
                // Pushes only this one bill, so each redemption gets its own push call and its own
                // variable set.
                TmcOperateServiceHelper.execOperate("pushrevenue", CimEntityEnum.cim_redeem.getValue(),
                        new DynamicObject[]{dataEntity}, opOption);
                // 删除关联关系
                DynamicObject targetBill = TmcBotpHelper.getTargetBill(CimEntityEnum.cim_redeem.getValue(),
                        dataEntity.getPkValue(), CimEntityEnum.cim_revenue.getValue());
                // Only the relation record is removed; the pushed revenue bill itself stays in
                // place.
                if (EmptyUtil.isNoEmpty(targetBill)) {
                    TmcBotpHelper.deleteRation(CimEntityEnum.cim_revenue.getValue(),(Long)dataEntity.getPkValue(), (Long)targetBill.getPkValue());
                }
            }

            // Runs after any push, so the received amount is computed on the bill in its final
            // state for this submit.
            RedeemBillHelper.setRecAmount(dataEntity);
        }
        // Runs once over the whole array, after every bill has been processed.
        RedeemBillHelper.writeBackFinApply(dataEntities);
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException{
        // Each bill is looked up separately by its id, and the result maps target entity names to
        // sets of target ids.
        for (DynamicObject bill : dataEntities) {
            //删除下游单据
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(CimEntityEnum.cim_redeem.getValue(),new Long[] {bill.getLong("id")});
            // Only the revenue entries in the map are acted on, so targets of other entity types
            // are left untouched.
            deletePushRegisterBill(botpMap);
        }
    }

    /**
     * 删除推送下游生成的收益计提单。
     * @param botpMap 推送关系表
     */
    private void deletePushRegisterBill(Map<String, HashSet<Long>> botpMap) {
        // Keeps only the map entry keyed by the revenue entity and flattens its id set into one
        // array. The map holds one set per key, so at most one set is collected.
        Object[] downbillIds = botpMap.entrySet().stream()
                .filter(o -> CimEntityEnum.cim_revenue.getValue().equals(o.getKey()))
                .map(Map.Entry::getValue).flatMap(Collection::stream).toArray();

        // When nothing was generated, the delete operation is not called.
        if (downbillIds.length > 0) {
            TmcOperateServiceHelper.execOperate("delete", CimEntityEnum.cim_revenue.getValue(),
                    downbillIds, OperateOption.create());
        }
    }
}
