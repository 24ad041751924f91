/*
 * Supplies the three localized refusal messages, from the tmc-cim-business resource bundle, for a
 * fixed deposit that still has an unaudited redeposit bill, an unaudited release bill, or an
 * unclosed early-release application.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import kd.bos.dataentity.resource.ResManager;

/**
 * @Description 定期存款-续存校验
 */
public class FixedDepositReDepositValidator extends AbstractReDepositValidator {

	@Override
	String getExistReDepositBillTip() {
		return ResManager.loadKDString("该存款单已存在未审核的续存单，不能续存。", "FixedDepositReDepositValidator_1",
				"tmc-cim-business", new Object[0]);
	}

	@Override
	String getExistReleaseBillTip() {
		return ResManager.loadKDString("该存款单存在未审核的解活单，不能续存。", "FixedDepositReDepositValidator_2",
				"tmc-cim-business", new Object[0]);
	}

	@Override
	String getExistReleaseApplyTip() {
		return ResManager.loadKDString("该存款单存在未结案的提前解活申请，不能续存。", "FixedDepositReDepositValidator_3",
				"tmc-cim-business", new Object[0]);
	}
}
