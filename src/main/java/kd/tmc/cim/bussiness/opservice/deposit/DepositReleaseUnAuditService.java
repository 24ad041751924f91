/*
 * Unaudits deposit release bills and reverses the effects of their audit. process first sets the
 * linked apply bills back to HANDING, unless the call comes from an apply cancel. It then unaudits
 * or unsubmits, and deletes, the revenue bills generated from the releases, removing their BOTP
 * relations. beforeCommit restores the source cim_deposit's redeemed and surplus amounts, business
 * status, last redeem date and clear date. It also sends an asynchronous message asking for the
 * deletion of the settlement-center transfer bills and receipt bills created from the releases.
 * Both methods read the fromApplyCancel operation variable to decide which steps run.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.mq.TmcMQParam;
import kd.tmc.fbp.common.mq.TmcMQTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 定期存款还本反审核服务
 */
public class DepositReleaseUnAuditService extends AbstractTmcBizOppService {

	/**
	 * Loads the fields that the methods below read from each release bill.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("finbillno");
		selector.add("finorginfo");
		selector.add("amount");
		selector.add("realrevenue");
		selector.add("apply");
		selector.add("sourcebillid");
		selector.add("tradechannel");
		selector.add("isrevenue");
		return selector;
	}


	/**
	 * The apply bills are written back before the revenue bills are removed; each step is skipped
	 * when it has nothing to act on.
	 */
	public void process(DynamicObject[] dataEntities) throws KDException {
		// 回写申请单状态（如果当前关联了申请单）
		writeBackApplyBill(dataEntities);
		//删除对应的收益单
		deleteRevenueInfo(dataEntities);
	}

	@Override
	public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
		super.beforeCommit(dataEntities);
		// Keyed by deposit id, so a batch may hold at most one release per deposit: toMap without
		// a merge function throws IllegalStateException on a duplicate key.
		Map<Long, DynamicObject> releaseBillMap = Arrays.stream(dataEntities).collect(
				Collectors.toMap(r -> r.getDynamicObject("finbillno").getLong("id"), r -> r));
		// Empty only when no release bills were passed in.
		if (EmptyUtil.isEmpty(releaseBillMap)) {
			return;
		}
		// 更新原始存款单上相关字段
		updateSrcDepositBillValues(releaseBillMap);
		// 删除支付到结算中心的数据
		deleteTargetBills(dataEntities);
	}

	/**
	 * 更新原始存款单上相关字段
	 */
	private void updateSrcDepositBillValues(Map<Long, DynamicObject> releaseBillMap) {
		// Deposits are restored only for offline releases, or for any release when the unaudit
		// comes from an apply cancel.
		Map<String, String> opMap = getOperationVariable();
		boolean isFromApplyCancel = EmptyUtil.isNoEmpty(opMap.get("fromApplyCancel"));
		List<Long> depositIds = new ArrayList<>(releaseBillMap.size());
		for (Map.Entry<Long, DynamicObject> entry : releaseBillMap.entrySet()) {
			DynamicObject releaseBill = entry.getValue();
			// Online-channel releases are left out here unless fromApplyCancel is set, so their
			// deposits keep their current values.
			if (TradeChannelEnum.isOnLine(releaseBill.getString("tradechannel")) && !isFromApplyCancel) {
				continue;
			}
			depositIds.add(entry.getKey());
		}
		if (EmptyUtil.isEmpty(depositIds)) {
			return;
		}

		// Loads the full deposit bills, because several fields and the revenue project entry are
		// changed and saved.
		DynamicObject[] depositBills = TmcDataServiceHelper.load(depositIds.toArray(),
				MetadataServiceHelper.getDataEntityType("cim_deposit"));
		//查询最大赎回日期
		Map<Long, Date> maxRedeemDateMap = getMaxRedeemDateFromReleaseBill(depositIds);
		// If no audited release remains for a deposit, the map has no entry and lastredeemdate is
		// set to null.
		for (DynamicObject depositBill : depositBills) {
			long depositId = depositBill.getLong("id");
			DynamicObject releaseBill = releaseBillMap.get(depositId);
			depositBill.set("lastredeemdate", maxRedeemDateMap.get(depositId));
			// Defaults to partly redeemed, and is raised to fully subscribed below once nothing
			// remains redeemed.
			depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_part.getValue());
			//累计现金流
			BigDecimal curRedAmount = releaseBill.getBigDecimal("amount");
			// Example: redeemamount 1000 and a release amount of 400 give 600 redeemed, and a
			// surplus of 200 becomes 600. If redeemamount was 400, the result is 0 and the status
			// becomes subscribe_done.
			BigDecimal redeemAmount = depositBill.getBigDecimal("redeemamount").subtract(curRedAmount);
			depositBill.set("redeemamount", redeemAmount);
			//剩余未赎回金额
			BigDecimal surAmount = depositBill.getBigDecimal("surplusamount");
			BigDecimal calSurAmount = surAmount.add(curRedAmount);
			depositBill.set("surplusamount", calSurAmount);
			//累计赎回金额为零，更新状态为已申购
			if (redeemAmount.compareTo(BigDecimal.ZERO) == 0) {
				depositBill.set("bizstatus", FinServiceStatusEnum.subscribe_done.getValue());
			}
			// The clear date is removed because the deposit is no longer fully redeemed.
			depositBill.set("cleardate", null);
			DepositHelper.resetRevenueProjectEntry(depositBill);
		}
		// All changed deposits are saved in one call.
		SaveServiceHelper.save(depositBills);
	}

	/**
	 * 回写申请单状态（如果当前关联了申请单）
	 */
	private void writeBackApplyBill(DynamicObject[] dataEntities) {
		// An unaudit started by an apply cancel leaves the apply bill status alone.
		Map<String, String> opMap = getOperationVariable();
		if (EmptyUtil.isNoEmpty(opMap.get("fromApplyCancel"))) {
			return;
		}
		List<DynamicObject> applys = new ArrayList<>(dataEntities.length);
		// Keyed by the apply bill's primary key, so two releases that reference the same apply
		// bill would hit a duplicate-key exception.
		Map<Long, DynamicObject> applyBillMap = Arrays.stream(dataEntities).filter(r -> EmptyUtil.isNoEmpty(r.getDynamicObject("apply"))).collect(
				Collectors.toMap(r->(Long)r.getDynamicObject("apply").getPkValue(), r->r));
		if (EmptyUtil.isEmpty(applyBillMap)) {
			return;
		}
		// Loads only id and applystatus, which is all that is changed and saved.
		DynamicObject[] applyBills = TmcDataServiceHelper.load("cim_deposit_apply", "id,applystatus",
				new QFilter[]{new QFilter("id", "in", applyBillMap.keySet())});
		for (DynamicObject applyBill : applyBills) {
			applyBill.set("applystatus", DepositApplyStatusEnum.HANDING.getValue());
			applys.add(applyBill);
		}
		SaveServiceHelper.save(applys.toArray(new DynamicObject[]{}));
	}


	/**
	 * 从还本单中获取对应存款的最大赎回日期
	 */
	private Map<Long, Date> getMaxRedeemDateFromReleaseBill(List<Long> depositIds) {
		// Groups the audited cim_release rows of the given deposits by sourcebillid and keeps the
		// latest redeemdate of each group. A deposit with no audited release gets no entry.
		Map<Long, Date> dateMap = new HashMap<>(depositIds.size());
		QFilter qFilter = new QFilter("sourcebillid", "in", depositIds).and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
		DynamicObjectCollection releaseCol = QueryServiceHelper.query("cim_release", "sourcebillid,redeemdate", qFilter.toArray());
		Map<Long, Optional<DynamicObject>> redeemDateMap = releaseCol.stream()
				.collect(Collectors.groupingBy(d -> d.getLong("sourcebillid"), Collectors.maxBy(Comparator.comparing(d -> d.getDate("redeemdate")))));
		for (Map.Entry<Long, Optional<DynamicObject>> entry : redeemDateMap.entrySet()) {
			entry.getValue().ifPresent(dynamicObject -> dateMap.put(entry.getKey(), dynamicObject.getDate("redeemdate")));
		}
		return dateMap;
	}

	/**
	 * 删除支付到结算中心的数据
	 */
	private void deleteTargetBills(DynamicObject[] dataEntities) {
		// Only releases that DepositHelper treats as settlement-center bills have target bills to
		// remove.
		Object[] ids = Arrays.stream(dataEntities).filter(DepositHelper::isSettleCenterBill).map(DataEntityBase::getPkValue).toArray();
		if (EmptyUtil.isNoEmpty(ids)) {
			Map<String,Object> msgParamMap = new HashMap<>();
			QFilter filter = new QFilter("sourcebillid","in",ids);
			// Transfer handle bills are found by sourcebillid, that is, by the release ids.
			DynamicObjectCollection transHandleBills = QueryServiceHelper.query("ifm_transhandlebill", "id", filter.toArray());
			if(EmptyUtil.isNoEmpty(transHandleBills)){
				Object[] transBillIds = transHandleBills.stream().map(v -> v.get("id")).toArray();
				msgParamMap.put("ifmentityname",  "ifm_transhandlebill");
				msgParamMap.put("transbillids", transBillIds);
			}
			// The extra status condition is added to the shared filter after the transfer query
			// has run, so it narrows only the receipt bill query.
			filter.and("billstatus","!=","G");
			DynamicObjectCollection recBills = QueryServiceHelper.query("cas_recbill", "id", filter.toArray());
			if (EmptyUtil.isNoEmpty(recBills)){
				Object[] recBillIds = recBills.stream().map(v -> v.get("id")).toArray();
				msgParamMap.put("casentityname", "cas_recbill");
				msgParamMap.put("recpayids",recBillIds);
			}
			// The message is sent only when at least one transfer or receipt bill was found, and
			// it carries only the entity names and ids that were found.
			if(EmptyUtil.isNoEmpty(msgParamMap)){
				TmcMQParam.build(TmcMQTypeEnum.AUTO_ASYNC_DEL_RECPAY, msgParamMap).sendMessageInDbTranscation("kd.tmc.ifm.trans");
			}

		}
	}

	/**
	 * Finds every revenue bill whose srcreleaseid is one of the releases, then removes them group
	 * by group according to their bill status.
	 */
	private void deleteRevenueInfo(DynamicObject[] depositReleases) {
		List<Long> releaseIds = Arrays.stream(depositReleases).map(d -> d.getLong("id")).collect(Collectors.toList());
		DynamicObjectCollection revenueBills = QueryServiceHelper.query(
				"cim_dptrevenue",
				"id,billstatus,srcreleaseid",
				new QFilter("srcreleaseid", "in", releaseIds).toArray()
		);
		if (EmptyUtil.isEmpty(revenueBills)) {
			return;
		}
		// The revenue entity to operate on is taken from the first release's name, so all releases
		// in the batch are treated as one type. The lookup query itself always reads
		// cim_dptrevenue.
		String releaseBillName = depositReleases[0].getDataEntityType().getName();
		String revenueName = releaseBillName.startsWith("cim") ? "cim_dptrevenue" : "ifm_dptrevenue";
		//生成单id到源单id的映射
		Map<Long, Long> releaseIdMap = revenueBills.stream().collect(Collectors.toMap(
				d -> d.getLong("id"), d -> d.getLong("srcreleaseid")
		));
		//按单据状态分组
		Map<String, List<DynamicObject>> revenueBillMap = revenueBills.stream().collect(
				Collectors.groupingBy(d -> d.getString("billstatus"))
		);
		// Example: an audited group runs unaudit then delete, a submitted group runs unsubmit then
		// delete, and any other status runs delete only.
		for (Map.Entry<String, List<DynamicObject>> entry : revenueBillMap.entrySet()) {
			String billStatus = entry.getKey();
			List<String> operateKeys = new ArrayList<>(2);
			List<Long> revenueIds = entry.getValue().stream()
					.map(d -> d.getLong("id"))
					.collect(Collectors.toList());
			//审核或提交状态的需要先反审或反提交
			if (BillStatusEnum.isAudit(billStatus)) {
				operateKeys.add("unaudit");
			} else if (BillStatusEnum.isSubmit(billStatus)) {
				operateKeys.add("unsubmit");
			}
			operateKeys.add("delete");
			// These variables go with each unaudit, unsubmit and delete operation run on the
			// revenue bills.
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ignorerevenue", "true");
			operateOption.setVariableValue("fromReleaseAudit", "true");
			for (String operateKey : operateKeys) {
				TmcOperateServiceHelper.execOperate(
						operateKey,
						revenueName,
						revenueIds.toArray(),
						operateOption
				);
			}

			// BOTP relations are removed under both revenue entity names, whichever one the
			// release used.
			for (Long revenueId : revenueIds) {
				Long releaseId = releaseIdMap.get(revenueId);
				TmcBotpHelper.deleteRation("cim_dptrevenue", releaseId, revenueId);
				TmcBotpHelper.deleteRation("ifm_dptrevenue", releaseId, revenueId);
			}
		}
	}

	/**
	 * Single-release variant that removes the BOTP relations before running the unaudit or
	 * unsubmit and delete operations, rather than after them.
	 */
	private void deleteRevenueInfo(DynamicObject depositRelease) {
		String releaseBillName = depositRelease.getDataEntityType().getName();
		String revenueName = releaseBillName.startsWith("cim") ? "cim_dptrevenue" : "ifm_dptrevenue";
		DynamicObject revenueBill = QueryServiceHelper.queryOne(
				"cim_dptrevenue",
				"id,billstatus",
				new QFilter[]{
						new QFilter("srcreleaseid", "=", depositRelease.getPkValue())
				}
		);
		if (null != revenueBill) {
			TmcBotpHelper.deleteRation("cim_dptrevenue", depositRelease.getLong("id"), revenueBill.getLong("id"));
			TmcBotpHelper.deleteRation("ifm_dptrevenue", depositRelease.getLong("id"), revenueBill.getLong("id"));
			List<String> operateKeys = new ArrayList<>();
			String billStatus = revenueBill.getString("billstatus");
			//审核或提交状态的需要先反审或反提交
			if (StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue())) {
				operateKeys.add("unaudit");
			} else if (StringUtils.equals(billStatus, BillStatusEnum.SUBMIT.getValue())) {
				operateKeys.add("unsubmit");
			}
			operateKeys.add("delete");
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ignorerevenue", "true");
			operateOption.setVariableValue("fromReleaseAudit", "true");

			for (String operateKey : operateKeys) {
				TmcOperateServiceHelper.execOperate(
						operateKey,
						revenueName,
						new Object[]{revenueBill.getLong("id")},
						operateOption
				);
			}
		}
	}

}
