// Replacement for the treasury base library's EmptyUtil (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * 判空工具：null、空白字符串、空集合/Map/数组、数值 0 都算空
 */
public class EmptyUtil {

    private EmptyUtil() {
    }

    /**
     * 是否为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return obj.toString().trim().isEmpty();
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        if (obj instanceof BigDecimal) {
            return ((BigDecimal) obj).signum() == 0;
        }
        if (obj instanceof Double || obj instanceof Float) {
            return ((Number) obj).doubleValue() == 0;
        }
        if (obj instanceof Number) {
            return ((Number) obj).longValue() == 0L;
        }
        return false;
    }

    /**
     * 是否不为空
     */
    public static boolean isNoEmpty(Object obj) {
        return !isEmpty(obj);
    }

    /**
     * 是否有任一为空
     */
    public static boolean isAnyoneEmpty(Object... objs) {
        if (objs == null || objs.length == 0) {
            return true;
        }
        for (Object obj : objs) {
            if (isEmpty(obj)) {
                return true;
            }
        }
        return false;
    }
}
