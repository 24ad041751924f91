// Stand-in for the host platform's extension lookup (plain replacement, not the real API).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/**
 * The extensions registered for an extension point, found with java.util.ServiceLoader.
 */
public class PluginProxy<T> {

    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    /**
     * The point name is ignored: extensions are found by type alone.
     */
    public static <T> PluginProxy<T> create(Class<T> type, String point) {
        return new PluginProxy<>(type);
    }

    /** The results of every registered extension; empty when none is registered. */
    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type)) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
