// Stand-in for the host platform's link (BOTP) tracker (plain in-memory replacement, not the real API).
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.host.HostStore;

/**
 * Reads the link table: the bills made from the given source bills, by target entity.
 */
public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        List<Long> sources = Arrays.asList(ids);
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (HostStore.Link link : HostStore.links()) {
            if (link.sourceEntity().equals(entity) && sources.contains(link.sourceId())) {
                targets.computeIfAbsent(link.targetEntity(), k -> new HashSet<>()).add(link.targetId());
            }
        }
        return targets;
    }
}
