/*
 * Blocks the audit of a deposit deal bill when DepositHelper reports an open release bill for it.
 * The check is skipped when the operation option carries the skipredepositvalidate variable. The
 * lookup is done once for the whole batch and returns a map keyed by deposit id, which is then
 * read for each bill.
 */
package kd.tmc.cim.bussiness.validate.deposit;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * @Description 处理单审核校验器
 * 
 */
public class DepositDealAuditValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		// srcdepositno is loaded for the bills but is not read by this validator.
		selector.add("srcdepositno");
		return selector;
	}

	@Override
	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		checkExistsReleaseBill(dataEntitys);
	}

	/**
	 * 若存在未结案的解活单，则不允许续存
	 * 
	 * @param dataEntitys
	 */
	private void checkExistsReleaseBill(ExtendedDataEntity[] dataEntitys) {
		// 生成续存单流程不校验是否存在未结案的解活单
		Map<String, String> varMap = getOption().getVariables();
		// Only the presence of the key matters; its value is never read.
		if (varMap.containsKey("skipredepositvalidate")) {
			return;
		}
		List<DynamicObject> depositBills = Arrays.stream(dataEntitys).map(ExtendedDataEntity::getDataEntity)
				.collect(Collectors.toList());
		// One call for all bills instead of one per bill; each bill's flag is then looked up by
		// its id.
		Map<Long, Boolean> existMap = DepositHelper.isExistsReleaseBill(depositBills);
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			long depositId = dataEntity.getDataEntity().getLong("id");
			// 若存在未结案的解活单，则不允许续存
			if (existMap.get(depositId)) {
				addErrorMessage(dataEntity, ResManager.loadKDString("续存失败，存在在途的解活单。",
						"FixedDepositReDepositValidator_4", "tmc-cim-business", new Object[0]));
			}
		}
	}
}
