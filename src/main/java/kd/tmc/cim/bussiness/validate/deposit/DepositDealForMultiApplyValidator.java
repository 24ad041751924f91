/*
 * Stops a deposit bill made from a deposit-type apply from pushing the total deposited under that
 * apply above the apply's amount. It is skipped when the operation option carries
 * skipapplymulvalidate. Bills with no apply, or with an apply of another type, are left out. For
 * the rest, getDepositApplyTotalAmt runs one query over cim_deposit for all their applies. For
 * each bill it sums the amounts of the other bills under the same apply, and validate adds the
 * bill's own amount and compares the result with the apply amount.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款处理单
 * 
 */
public class DepositDealForMultiApplyValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("apply");
		selector.add("amount");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		// 不用验证
		boolean skipapplymulvalidate = getOption().containsVariable("skipapplymulvalidate");
		if (skipapplymulvalidate) {
			return;
		}
		List<ExtendedDataEntity> dataEntities = Arrays.stream(dataEntity).filter(this::isDeposit)
				.collect(Collectors.toList());
		if (dataEntities.isEmpty()) {
			return;
		}

		List<DynamicObject> depositBills = dataEntities.stream().map(ExtendedDataEntity::getDataEntity)
				.collect(Collectors.toList());

		// A bill gets an entry only if its apply already has stored cim_deposit rows, so a bill
		// with no entry is not checked.
		Map<Long, BigDecimal> depositTotalAmtMap = getDepositApplyTotalAmt(depositBills);
		for (ExtendedDataEntity extend : dataEntities) {
			DynamicObject depositBill = extend.getDataEntity();
			BigDecimal totalAmt = depositTotalAmtMap.get(depositBill.getLong("id"));
			if (EmptyUtil.isNoEmpty(totalAmt)) {
				DynamicObject depositApplySrc = depositBill.getDynamicObject("apply");
				BigDecimal amount = depositBill.getBigDecimal("amount");
				// For example, with an apply amount of 1000, other deposits summing to 600 and
				// this bill at 500, the total is 1100, which is above 1000, so an error is added;
				// at exactly 1000 the bill passes.
				if (totalAmt.add(amount).compareTo(depositApplySrc.getBigDecimal("amount")) > 0) {
					addErrorMessage(extend, ResManager.loadKDString("本次存款金额大于存款申请单的剩余可存款金额。",
							"DepositDealForMultiApplyValidator_0", "tmc-cim-business", new Object[0]));
				}
			}
		}

	}

	private boolean isDeposit(ExtendedDataEntity dataEntity) {
		DynamicObject apply = dataEntity.getDataEntity().getDynamicObject("apply");
		return apply != null && DepositApplyTypeEnum.isDeposit(apply.getString("applytype"));
	}

	/**
	 * 获取存款申请单已处理的存款总金额
	 * 
	 * @param depositBills
	 * @return
	 */
	private Map<Long, BigDecimal> getDepositApplyTotalAmt(List<DynamicObject> depositBills) {
		Map<Long, BigDecimal> totalAmtMap = new HashMap<>(depositBills.size());
		// 按申请单分组
		Map<Long, List<DynamicObject>> applyMap = depositBills.stream()
				.collect(Collectors.groupingBy(d -> d.getLong("apply.id")));
		if (applyMap.isEmpty()) {
			return totalAmtMap;
		}

		// 从数据库加载所有待校验的录入存款单
		QFilter qFilter = new QFilter("apply", "in", applyMap.keySet());
		// The query always reads cim_deposit, whatever entity type the validated bills have.
		DynamicObjectCollection depositCols = QueryServiceHelper.query("cim_deposit",
				"id,billno,amount,apply.id", qFilter.toArray());

		// 按申请单分组
		Map<Long, List<DynamicObject>> applyBillMap = depositCols.stream()
				.collect(Collectors.groupingBy(d -> d.getLong("apply.id")));

		// 获取申请单已处理的存款金额
		for (DynamicObject depositBill : depositBills) {
			long applyId = depositBill.getLong("apply.id");
			List<DynamicObject> deposits = applyBillMap.get(applyId);
			if (EmptyUtil.isEmpty(deposits)) {
				continue;
			}
			// The bill's own stored row is left out by billno, because its current amount is added
			// separately in validate and would otherwise be counted twice.
			BigDecimal totalAmt = deposits.stream()
					.filter(d -> !d.getString("billno").equals(depositBill.getString("billno")))
					.map(d -> d.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// The sum is keyed by this bill's id, so two bills under the same apply each get a
			// total that leaves out only themselves.
			totalAmtMap.put(depositBill.getLong("id"), totalAmt);
		}
		return totalAmtMap;
	}
}
