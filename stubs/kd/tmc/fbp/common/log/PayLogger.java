// Replacement for the treasury base library's pay trace logger (plain stand-in over java.util.logging, not the real API).
package kd.tmc.fbp.common.log;

import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * 支付跟踪日志
 */
public class PayLogger {

    private final Logger logger;

    private PayLogger(Class<?> clazz) {
        this.logger = Logger.getLogger(clazz.getName());
    }

    public static PayLogger create(Class<?> clazz) {
        return new PayLogger(clazz);
    }

    /**
     * 批量写日志
     */
    public void logBatch(List<LogRecord> records) {
        for (LogRecord record : records) {
            record.setLoggerName(logger.getName());
            logger.log(record);
        }
    }
}
