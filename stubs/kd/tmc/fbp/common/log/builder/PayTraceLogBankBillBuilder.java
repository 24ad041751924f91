// Replacement for the treasury base library's pay trace log builder (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.log.builder;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.log.enums.PayLogLevelEnum;

/**
 * 按银行单据组装支付跟踪日志：每张单据一条
 */
public class PayTraceLogBankBillBuilder {

    private final List<DynamicObject> bills;
    private final String level;
    private final String step;
    private final String msg;
    private final String errMsg;
    private final Exception exception;

    public PayTraceLogBankBillBuilder(List<DynamicObject> bills, String level, String step, String msg,
                                      String errMsg, Exception exception) {
        this.bills = bills;
        this.level = level;
        this.step = step;
        this.msg = msg;
        this.errMsg = errMsg;
        this.exception = exception;
    }

    /**
     * 生成日志记录
     */
    public List<LogRecord> build() {
        Level logLevel = PayLogLevelEnum.ERROR.getValue().equals(level) ? Level.SEVERE : Level.INFO;
        List<LogRecord> records = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            StringBuilder text = new StringBuilder("[").append(step).append("] ");
            if (bill != null) {
                text.append(bill.getDataEntityType() == null ? "" : bill.getDataEntityType().getName())
                        .append(" id=").append(bill.getPkValue())
                        .append(" billno=").append(bill.getString("billno")).append(": ");
            }
            text.append(msg);
            if (errMsg != null) {
                text.append(" (").append(errMsg).append(')');
            }
            LogRecord record = new LogRecord(logLevel, text.toString());
            record.setThrown(exception);
            records.add(record);
        }
        return records;
    }
}
