// Stand-in for the host platform's collection utilities (plain replacement, not the real API).
package kd.bos.entity.plugin.support.util;

import java.util.Collection;

/**
 * Collection helpers.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
