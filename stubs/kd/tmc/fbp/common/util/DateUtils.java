// Replacement for the treasury base library's DateUtils (plain stand-in written from its callers, not the real API).
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具（按系统默认时区）
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 当前日期，时分秒清零
     */
    public static Date getCurrentDate() {
        return truncate(new Date());
    }

    /**
     * 日期加 n 天（n 为负数则往前）
     */
    public static Date getNextDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /**
     * 日期的前 n 天
     */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /**
     * 从 begin 到 end 相差的整天数（按日期计，不看时分秒）
     */
    public static int getDiffDays(Date begin, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(begin), toLocalDate(end));
    }

    /**
     * 按格式输出日期，如 yyyy-MM-dd
     */
    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按格式解析日期
     */
    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unparseable date \"" + text + "\" for pattern " + pattern, e);
        }
    }

    private static Date truncate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
