// Stand-in for the host platform's log factory (plain replacement, not the real API).
package kd.bos.logging;

/**
 * Gives a log per class.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log(type.getName());
    }
}
