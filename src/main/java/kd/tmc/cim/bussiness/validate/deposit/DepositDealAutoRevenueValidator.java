/*
 * Decides whether each deposit bill may have its revenue generated automatically, adding an error
 * for each rule it breaks rather than stopping at the first. The shared rules are these: the bill
 * is audited, its business status is deposited or partly released, its interest-calculation start
 * date is no later than yesterday, and at least one revenue plan row falls on today. Then
 * validateByCurrentEntity applies rules that depend on the entity type. These decide whether the
 * bill must or must not be settlement-centre data, and whether its investment type must be fixed
 * or notice.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * @Description 存款处理-生成收益-校验器
 * 
 */
public class DepositDealAutoRevenueValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// lastrevenuedate and intdate are not read directly here; they are loaded with the bill
		// object that is passed whole to DepositHelper.getIntCalcStartDate.
		List<String> selector = super.getSelector();
		selector.add("billstatus");
		selector.add("bizstatus");
		selector.add("lastrevenuedate");
		selector.add("intdate");
		selector.add("revenue_entry.revenuedate");
		selector.add("finorginfo");
		selector.add("investvarieties");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		for (ExtendedDataEntity extData : dataEntity) {
			DynamicObject deposit = extData.getDataEntity();

			// 单据状态 = 已审核
			String billStatus = deposit.getString("billstatus");
			if (!BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
				addErrorMessage(extData, ResManager.loadKDString("单据状态需是已审核的。",
						"DepositDealAutoRevenueValidator_1", "tmc-cim-business", new Object[0]));
			}

			// 业务状态 = 已存款或已部分解活
			String bizStatus = deposit.getString("bizstatus");
			if (!FinServiceStatusEnum.subscribe_done.getValue().equals(bizStatus)
					&& !FinServiceStatusEnum.subscribe_part.getValue().equals(bizStatus)) {
				addErrorMessage(extData, ResManager.loadKDString("存款业务状态应为已存款或已部分解活。",
						"DepositDealAutoRevenueValidator_2", "tmc-cim-business", new Object[0]));
			}

			// 自动收益计算日期<=事务执行日期的前一天
			Date lastRevDate = DepositHelper.getIntCalcStartDate(deposit);
			// Read once so the start-date check and the revenue-plan check use the same current
			// date.
			Date currentDate = DateUtils.getCurrentDate();
			// getNextDay with -1 gives yesterday, so a start date later than that fails; e.g. when
			// run on the 10th, a start date of the 9th passes and the 10th fails.
			if (lastRevDate.compareTo(DateUtils.getNextDay(currentDate, -1)) > 0) {
				addErrorMessage(extData,
						ResManager.loadKDString("上次收益日期（或存款起息日）应早于事务执行日期的前一天。",
								"DepositDealAutoRevenueValidator_3", "tmc-cim-business", new Object[0]));
			}

			// 收益计划.预计收益日期==当前日期的
			DynamicObjectCollection rows = deposit.getDynamicObjectCollection("revenue_entry");
			// Date.compareTo compares exact millisecond values, so a row matches only if its
			// stored date equals the current date including any time part.
			long count = rows.stream().filter(r -> r.getDate("revenuedate").compareTo(currentDate) == 0).count();
			if (count <= 0) {
				addErrorMessage(extData,
						ResManager.loadKDString("收益计划.预计收益日期其中一条需是等于事务执行的日期。",
								"DepositDealAutoRevenueValidator_4", "tmc-cim-business", new Object[0]));
			}

			// 不同单据类型进行不同校验
			validateByCurrentEntity(extData, deposit);
		}
	}

	private void validateByCurrentEntity(ExtendedDataEntity extData, DynamicObject deposit) {

		// A bill without an investment variety yields an empty string rather than null, so the
		// type checks below still run.
		String investType = Optional.ofNullable(deposit.getDynamicObject("investvarieties"))
				.map(r -> r.getString("investtype")).orElse("");

		String entityName = deposit.getDynamicObjectType().getName();
		// The cim_* entities must not be settlement-centre data, while the ifm_* entities must be.
		// The two deposit entities require a fixed investment type, and the two notice entities
		// require a notice type.
		switch (entityName) {

		case "cim_deposit":
			if (DepositHelper.isSettleCenterBill(deposit)) {
				addErrorMessage(extData,
						ResManager.loadKDString("结算中心数据。此处不允许自动生成收益。",
								"DepositDealAutoRevenueValidator_5", "tmc-cim-business", new Object[0]));
			}
			if (!InvestTypeEnum.isFixed(investType)) {
				addErrorMessage(extData, ResManager.loadKDString("非定期存款数据，此处不允许作自动收益。",
						"DepositDealAutoRevenueValidator_6", "tmc-cim-business", new Object[0]));
			}
			break;

		case "cim_noticedeposit":
			if (DepositHelper.isSettleCenterBill(deposit)) {
				addErrorMessage(extData,
						ResManager.loadKDString("结算中心数据。此处不允许自动生成收益。",
								"DepositDealAutoRevenueValidator_5", "tmc-cim-business", new Object[0]));
			}
			if (!InvestTypeEnum.isNotice(investType)) {
				addErrorMessage(extData, ResManager.loadKDString("非通知存款数据，此处不允许作自动收益。",
						"DepositDealAutoRevenueValidator_7", "tmc-cim-business", new Object[0]));
			}
			break;

		case "ifm_deposit":
			if (!DepositHelper.isSettleCenterBill(deposit)) {
				addErrorMessage(extData,
						ResManager.loadKDString("非结算中心数据，此处不允许自动收益。",
								"DepositDealAutoRevenueValidator_8", "tmc-cim-business", new Object[0]));
			}
			if (!InvestTypeEnum.isFixed(investType)) {
				addErrorMessage(extData, ResManager.loadKDString("非定期存款数据，此处不允许作自动收益。",
						"DepositDealAutoRevenueValidator_6", "tmc-cim-business", new Object[0]));
			}
			break;

		case "ifm_notice_deposit":
			if (!DepositHelper.isSettleCenterBill(deposit)) {
				addErrorMessage(extData,
						ResManager.loadKDString("非结算中心数据，此处不允许自动收益。",
								"DepositDealAutoRevenueValidator_8", "tmc-cim-business", new Object[0]));
			}
			if (!InvestTypeEnum.isNotice(investType)) {
				addErrorMessage(extData, ResManager.loadKDString("非通知存款数据，此处不允许作自动收益。",
						"DepositDealAutoRevenueValidator_7", "tmc-cim-business", new Object[0]));
			}
			break;
		// Any other entity name is rejected outright as suspect data.
		default:
			addErrorMessage(extData, ResManager.loadKDString("疑是脏数据，请检查。",
					"DepositDealAutoRevenueValidator_9", "tmc-cim-business", new Object[0]));
		}
	}
}
