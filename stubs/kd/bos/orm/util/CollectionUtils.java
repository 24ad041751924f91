// Stand-in for the host platform's collection utilities (plain replacement, not the real API).
package kd.bos.orm.util;

import java.util.Map;

/**
 * Collection helpers.
 */
public class CollectionUtils {

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
