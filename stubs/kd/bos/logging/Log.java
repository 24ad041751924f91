// Stand-in for the host platform's log (plain replacement, not the real API).
package kd.bos.logging;

/**
 * A log over java.util.logging.
 */
public class Log {

    private final java.util.logging.Logger logger;

    Log(String name) {
        this.logger = java.util.logging.Logger.getLogger(name);
    }

    public void info(String message) {
        logger.info(message);
    }
}
