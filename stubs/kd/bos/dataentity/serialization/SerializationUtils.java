// Stand-in for the host platform's serialisation (plain replacement, not the real API).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * JSON through fastjson.
 */
public class SerializationUtils {

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }
}
