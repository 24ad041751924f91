/*
 * Submits deposit release bills and then pushes revenue bills for them. process fills each bill's
 * received amount and settlement org through DepositHelper. afterProcess keeps only bills marked
 * isrevenue that have a non-empty realrevenue. It groups their deposit ids by upstream entity and
 * runs "push2revenue" once per group, passing per-bill source parameters serialized into the
 * operation option. It then finds the cim_dptrevenue records tagged with each release id and saves
 * BOTP relations between each release and its revenue. An extension plugin can add extra field
 * values per bill, which travel as a JSON string in the source parameters.
 */
package kd.tmc.cim.bussiness.opservice.deposit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.tmc.cim.extpoint.IReleasePushDptRevenue;
import kd.tmc.cim.common.bean.RevenueConvertParam;
import kd.tmc.cim.common.enums.RevenueSortEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 定期存款还本提交服务
 */
public class DepositReleaseSubmitService extends AbstractTmcBizOppService{
	private static final Log log = LogFactory.getLog(DepositReleaseSubmitService.class);

	/**
	 * Adds the fields that process and afterProcess read, so they are loaded on the data entities
	 * passed in.
	 */
	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("isrevenue");
		selector.add("finbillno");
		selector.add("realrevenue");
		selector.add("scorg");
		selector.add("amount");
		selector.add("combineinst");
		selector.add("recamount");
		selector.add("redeemdate");
		return selector;
	}


	/**
	 * Only sets values on the in-memory bills; nothing is saved here.
	 */
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject releaseBill : dataEntities) {
			DepositHelper.setRecAmount(releaseBill);
			DepositHelper.setScOrg(releaseBill);
		}
	}

	@Override
	public void afterProcess(DynamicObject[] dataEntities) throws KDException {
		// A bill with isrevenue true but an empty realrevenue is skipped, so no revenue is pushed
		// for it.
		List<DynamicObject> releaseBills = Arrays.stream(dataEntities)
				.filter(d -> d.getBoolean("isrevenue") && EmptyUtil.isNoEmpty(d.getBigDecimal("realrevenue")))
				.collect(Collectors.toList());
		if (EmptyUtil.isEmpty(releaseBills)) {
			return;
		}
		//按单据名分组
		Map<String, List<Long>> depositIdMap = new HashMap<>(releaseBills.size());
		// One parameter object is reused for every group; setParams replaces its list before each
		// serialization below.
		RevenueConvertParam convertParam = new RevenueConvertParam("fromRelease");
		List<RevenueConvertParam.SourceParam> sourceParams = new ArrayList<>(releaseBills.size());
		for (DynamicObject release : releaseBills) {
			// The deposit id is both the group member passed to the push and the key that later
			// matches each source parameter to its group.
			Long depositId = release.getLong("finbillno.id");

			// The upstream entity comes from the release's own entity name, so release types that
			// map to different upstream entities are pushed in separate calls.
			String upstreamEntity = DepositHelper.getUpstreamEntity(release.getDataEntityType().getName());
			List<Long> depositIds = depositIdMap.computeIfAbsent(
					upstreamEntity,
					d -> new ArrayList<>(2)
			);
			depositIds.add(depositId);

			RevenueConvertParam.SourceParam sourceParam = new RevenueConvertParam.SourceParam(depositId);
			// srcreleaseid and revenuesort are the same values bindBotpRelation filters on to find
			// the generated revenue records.
			sourceParam.addOption("srcreleaseid", release.getPkValue().toString())
					.addOption("revenuesort", RevenueSortEnum.redeem_revenue.getValue())
					.addOption("bizdate", DateUtils.formatString(release.getDate("redeemdate"), "yyyy-MM-dd"));

			// Extension field values are attached only when the plugin returns a non-empty result.
			String result = dealSDK(release);
			if (EmptyUtil.isNoEmpty(result)) {
				sourceParam.addOption("SecondDevFieldVal", result);
			}
			sourceParams.add(sourceParam);
		}
		// The option is created once; const_operate_params is overwritten for each group, while
		// const_operate_var stays fixed.
		OperateOption option = OperateOption.create();
		option.setVariableValue("const_operate_var", "fromRelease");
		for (Map.Entry<String, List<Long>> entry : depositIdMap.entrySet()) {
			String upstreamEntity = entry.getKey();
			List<Long> depositIds = entry.getValue();
			// Selects the parameters whose source bill id belongs to this group, e.g. releases R1
			// and R2 on deposit D both land in D's group.
			List<RevenueConvertParam.SourceParam> params = sourceParams.stream()
					.filter(d -> depositIds.contains(d.getSourceBillId()))
					.collect(Collectors.toList());
			convertParam.setParams(params);
			option.setVariableValue("const_operate_params", SerializationUtils.toJsonString(convertParam));
			TmcOperateServiceHelper.execOperate(
					"push2revenue",
					upstreamEntity,
					depositIds.toArray(new Long[0]),
					option
			);
		}
		// Runs after every push, because it queries the revenue records those pushes create.
		bindBotpRelation(releaseBills);
	}

	/**
	 * Links each release to the revenue record generated from it, matched by srcreleaseid and
	 * restricted to redeem revenue.
	 */
	private void bindBotpRelation(List<DynamicObject> releases) {
		//找到生成的收益信息
		List<Long> releaseIds = releases.stream().map(d -> d.getLong("id")).collect(Collectors.toList());
		QFilter qFilter = new QFilter("srcreleaseid", "in", releaseIds);
		qFilter.and(new QFilter("revenuesort", "=", RevenueSortEnum.redeem_revenue.getValue()));
		DynamicObjectCollection dptRevenues = QueryServiceHelper.query(
				"cim_dptrevenue",
				"id,srcreleaseid",
				qFilter.toArray()
		);
		// No revenue was generated for any release, so there is nothing to link.
		if (dptRevenues.isEmpty()) {
			return;
		}
		//源单单据id到生成单据id的映射
		Map<Long, Long> srcReleaseIdMap = dptRevenues.stream().collect(Collectors.toMap(
				d -> d.getLong("srcreleaseid"), d -> d.getLong("id"), (d1, d2) -> d1
		));
		//保存botp关联关系
		for (DynamicObject release : releases) {
			// When several revenue records share a srcreleaseid, the map keeps the first one
			// found, so each release is linked to at most one revenue.
			long releaseId = release.getLong("id");
			Long revenueId = srcReleaseIdMap.get(releaseId);
			// Releases that produced no revenue are skipped.
			if (EmptyUtil.isEmpty(revenueId)) {
				continue;
			}
			// Each release gets a relation for both the ifm and the cim entity pair chosen from
			// its type.
			List<Pair<String, String>> botpPairs = getBotpPairs(release.getDynamicObjectType().getName());
			for (Pair<String, String> botpPair : botpPairs) {
				TmcBotpHelper.saveRelation(
						botpPair.getLeft(), releaseId,
						botpPair.getRight(), revenueId
				);
			}
		}
	}

	/**
	 * ifm_release and cim_release map to the release-to-revenue pairs; any other name is treated
	 * as a notice release.
	 */
	private List<Pair<String, String>> getBotpPairs(String releaseName) {
		List<Pair<String, String>> botpPairs = new ArrayList<>();
		// 如果当前单据为还本单，则增加还本单与收益单的关联
		if (StringUtils.equals(releaseName, "ifm_release") || StringUtils.equals(releaseName, "cim_release")) {
			botpPairs.addAll(Arrays.asList(Pair.of("ifm_release", "ifm_dptrevenue"),
					Pair.of("cim_release", "cim_dptrevenue")));
		}
		// 否则视为通知单
		else {
			botpPairs.addAll(Arrays.asList(Pair.of("ifm_notice_release", "ifm_dptrevenue"),
					Pair.of("cim_noticerelease", "cim_dptrevenue")));
		}
		return botpPairs;
	}

	/**
	 * Calls the replaceable extension point, drops null results and serializes the first result,
	 * cast to a Map, with fastjson. Returns null when no result is produced.
	 */
	private String dealSDK(DynamicObject release) {
		PluginProxy<IReleasePushDptRevenue> pluginProxy = PluginProxy.create(IReleasePushDptRevenue.class, "kd.sdk.tmc.cim.extpoint.IReleasePushDptRevenue.getReleaseBillSecondFields");
		List<Object> result = pluginProxy.callReplace((p) -> p.getReleaseBillSecondFields(release)).stream().filter(Objects::nonNull).collect(Collectors.toList());
		log.info(String.format("处理结果参数：%s", result));
		if (EmptyUtil.isNoEmpty(result) && EmptyUtil.isNoEmpty(result.get(0))) {
			Map<String, Object> fields = (Map<String, Object>) result.get(0);
			return fields != null ? JSON.toJSONString(fields) : null;
		}
		return null;
	}
}
