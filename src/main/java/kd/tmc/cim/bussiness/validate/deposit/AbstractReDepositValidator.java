/*
 * Validates a batch of deposit bills before they are re-deposited, and subclasses supply the three
 * error texts and may add their own check. One query finds bills of the same entity type that are
 * not yet audited and whose srcdepositno points at a bill in the batch. Each bill is then checked
 * in turn: it is flagged if such a bill exists, if DepositHelper reports a release bill for it, or
 * if an unaudited release apply exists in cim_deposit_apply. The validateAutoReDeposit hook runs
 * last for each bill. The checks are independent, so one bill can collect several errors.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * @Description 存款专用-自动续存
 * 
 */
public abstract class AbstractReDepositValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// These fields are added to the base selector so they are loaded with each bill; of them,
		// this class reads only billno itself.
		List<String> selector = super.getSelector();
		selector.add("srcdepositno");
		selector.add("billno");
		selector.add("expiredate");
		selector.add("expireredeposit");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
		List<String> billNoList = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
				.map(r -> r.getString("billno")).collect(Collectors.toList());

		// 已存在续存原单
		// 关联原单编号的，非已审核的都算未结案
		QFilter qFilter = new QFilter("srcdepositno", "in", billNoList);
		// Any status other than audited counts as still open, so only audited re-deposit bills
		// stop blocking the source bill.
		qFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
		// The entity type of the first bill names the table to query, so the whole batch is
		// treated as that one type.
		String curEntity = dataEntity[0].getDataEntity().getDataEntityType().getName();
		DynamicObjectCollection redepositCols = QueryServiceHelper.query(curEntity, "srcdepositno",
				new QFilter[] { qFilter });
		// Collected once for the batch; e.g. if bills A and B are validated and an unaudited bill
		// has srcdepositno A, only A gets the error.
		Set<String> srcNoSet = redepositCols.stream().map(r -> r.getString("srcdepositno"))
				.collect(Collectors.toSet());

		for (ExtendedDataEntity extData : dataEntity) {
			DynamicObject depositBill = extData.getDataEntity();

			// 已存在续存原单
			if (srcNoSet.contains(depositBill.getString("billno"))) {
				addErrorMessage(extData, getExistReDepositBillTip());
			}

			// 已存在存款解活单 未结案时为阻断校验
			String targetEntity = DepositHelper.getTargetEntity(curEntity);
			boolean isExists = DepositHelper.isExistsReleaseBill(curEntity, depositBill.getLong("id"),
					targetEntity);
			if (isExists) {
				addErrorMessage(extData, getExistReleaseBillTip());
			}
			// 存款续存，存在进行中的提前解活
			validateExistReleaseApply(extData, depositBill);

			// 自动续存申请校验
			validateAutoReDeposit(extData);
		}
	}

	/**
	 * 提前解活校验：校验是否存在未结案的提前解活单
	 * 
	 * @param extData
	 * @param depositBill
	 */
	private void validateExistReleaseApply(ExtendedDataEntity extData, DynamicObject depositBill) {

		// An apply blocks the re-deposit only when all three conditions hold: it is unaudited, its
		// type is release, and it points at this deposit's primary key.
		QFilter applyQfilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
		applyQfilter.and(new QFilter("applytype", "=", DepositApplyTypeEnum.RELEASE.getValue()));
		applyQfilter.and(new QFilter("deposit", "=", depositBill.getPkValue()));

		boolean exists = QueryServiceHelper.exists("cim_deposit_apply", new QFilter[] { applyQfilter });
		if (exists) {
			addErrorMessage(extData, getExistReleaseApplyTip());
		}
	}

	/**
	 * Empty by default; subclasses override it to add their own checks, and it runs after the
	 * shared checks for each bill.
	 */
	protected void validateAutoReDeposit(ExtendedDataEntity extData) {
	};

	/**
	 * Subclasses return the message text for each of the three blocking cases.
	 */
	abstract String getExistReDepositBillTip();

	abstract String getExistReleaseBillTip();

	abstract String getExistReleaseApplyTip();
}
