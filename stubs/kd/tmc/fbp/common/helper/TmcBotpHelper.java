// Replacement of the treasury base library's link (BOTP) helper (own plain code, not the real library).
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostStore;

/**
 * Writes and reads the link table: which source bill a target bill was made from.
 */
public class TmcBotpHelper {

    public static void saveRelation(String srcEntity, Long srcId, String targetEntity, Long targetId) {
        HostStore.addLink(srcEntity, srcId, targetEntity, targetId);
    }

    /** Removes the links from the source bill to the target bill of the given target entity. */
    public static void deleteRation(String targetEntity, Long srcId, Long targetId) {
        HostStore.removeLinks(link -> link.targetEntity().equals(targetEntity)
                && link.sourceId() == srcId && link.targetId() == targetId);
    }

    public static Long[] getSourceBillIds(String targetEntity, Object targetId, String srcEntity) {
        long id = ((Number) targetId).longValue();
        return HostStore.links().stream()
                .filter(link -> link.targetEntity().equals(targetEntity) && link.targetId() == id
                        && link.sourceEntity().equals(srcEntity))
                .map(HostStore.Link::sourceId).distinct().toArray(Long[]::new);
    }

    public static DynamicObject getSourceBill(String targetEntity, Object targetId, String srcEntity) {
        Long[] ids = getSourceBillIds(targetEntity, targetId, srcEntity);
        return ids.length == 0 ? null : HostStore.load(srcEntity, ids[0]);
    }

    public static DynamicObject getTargetBill(String srcEntity, Object srcId, String targetEntity) {
        long id = ((Number) srcId).longValue();
        return HostStore.links().stream()
                .filter(link -> link.sourceEntity().equals(srcEntity) && link.sourceId() == id
                        && link.targetEntity().equals(targetEntity))
                .map(link -> HostStore.load(targetEntity, link.targetId()))
                .filter(bill -> bill != null).findFirst().orElse(null);
    }
}
