/*
 * Finds, through the botp tracker, the downstream bills generated from given source bills, and
 * turns any that are found into a localized refusal message per source id. The batch overload does
 * the work. The filter-only overload passes an empty exclusion set, and the single-id overload
 * wraps one id and turns a missing message into an empty string. For each id, getTargetBillNos
 * groups tracker targets by entity, skips excluded or empty groups, and queries each remaining
 * entity for bill numbers that still exist and match its optional filter.
 */
package kd.tmc.cim.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 通用业务校验：下游（关联生成）单据检查
 */
public class BusinessHelper {

    /**
     * 检查单据是否已关联生成下游单据
     * @param entity 源单实体
     * @param ids 源单id
     * @param filterMap 下游实体 → 过滤条件（只有满足条件的下游单据才算），不在其中的实体全部算
     * @return 源单id → 提示信息，无下游单据的不在其中
     */
    public static Map<Long, String> checkDirtTargetBills(String entity, List<Long> ids, Map<String, QFilter> filterMap) {
        // An empty exclusion set means every downstream entity is checked.
        return checkDirtTargetBills(entity, ids, Collections.emptySet(), filterMap);
    }

    /**
     * 检查单据是否已关联生成下游单据
     * @param entity 源单实体
     * @param ids 源单id
     * @param excludeEntities 不检查的下游实体
     * @param filterMap 下游实体 → 过滤条件，可为空
     * @return 源单id → 提示信息，无下游单据的不在其中
     */
    public static Map<Long, String> checkDirtTargetBills(String entity, List<Long> ids, Set<String> excludeEntities,
                                                         Map<String, QFilter> filterMap) {
        Map<Long, String> msgMap = new HashMap<>(ids.size());
        for (Long id : ids) {
            // Issues one tracker call per id, plus one query per downstream entity.
            List<String> billNos = getTargetBillNos(entity, id, excludeEntities, filterMap);
            if (!billNos.isEmpty()) {
                // Numbers from all downstream entities share a single placeholder, joined with
                // commas.
                msgMap.put(id, String.format(ResManager.loadKDString("存在关联生成的下游单据[%s]，不能执行此操作。",
                        "BusinessHelper_0", "tmc-cim-common", new Object[0]), String.join(",", billNos)));
            }
        }
        return msgMap;
    }

    /**
     * 检查单张单据是否已关联生成下游单据
     * @return 提示信息，无下游单据时为空串
     */
    public static String checkDirtTargetBills(String entity, long id, Map<String, QFilter> filterMap) {
        List<Long> ids = new ArrayList<>(1);
        ids.add(id);
        // An id with no downstream bills has no map entry, so get returns null, which becomes an
        // empty string.
        String msg = checkDirtTargetBills(entity, ids, filterMap).get(id);
        return msg == null ? "" : msg;
    }

    /**
     * 源单在关联表中的下游单据编号（仍存在且满足过滤条件的）
     */
    private static List<String> getTargetBillNos(String entity, Long id, Set<String> excludeEntities,
                                                 Map<String, QFilter> filterMap) {
        Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills(entity, new Long[]{id});
        List<String> billNos = new ArrayList<>();
        // The TreeMap sorts entity names, so the listed bill numbers come out in a stable entity
        // order.
        for (Map.Entry<String, HashSet<Long>> target : new TreeMap<>(targetBills).entrySet()) {
            String targetEntity = target.getKey();
            if (EmptyUtil.isEmpty(target.getValue())
                    || (excludeEntities != null && excludeEntities.contains(targetEntity))) {
                continue;
            }
            QFilter idFilter = new QFilter("id", "in", target.getValue());
            // 共用的过滤条件不能被拼接修改，作为单独的条件传入
            QFilter filter = filterMap == null ? null : filterMap.get(targetEntity);
            // The entity filter and the id filter are passed as separate array elements, so they
            // are combined with AND without changing the shared filter object.
            QFilter[] filters = filter == null ? new QFilter[]{idFilter} : new QFilter[]{filter, idFilter};
            // Only ids that still exist in the entity are returned, ordered by billno.
            for (DynamicObject targetBill : QueryServiceHelper.query(targetEntity, "id,billno", filters, "billno")) {
                billNos.add(targetBill.getString("billno"));
            }
        }
        return billNos;
    }
}
