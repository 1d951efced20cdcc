// Replacement for the treasury common library's DateUtils: day, month and period boundaries.
package kd.tmc.fbp.common.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    private DateUtils() {
    }

    /** The start (00:00:00) or, with isStart false, the end (23:59:59) of the day of date. */
    public static Date getDataFormat(Date date, boolean isStart) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return isStart ? startOfDay(c) : endOfDay(c);
    }

    public static Timestamp getCurrentTime() {
        return new Timestamp(System.currentTimeMillis());
    }

    /** Today at 00:00:00. */
    public static Date getCurrentDate() {
        return startOfDay(Calendar.getInstance());
    }

    /** The first day of the month of date, 00:00:00. */
    public static Date getMinMonthDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, 1);
        return startOfDay(c);
    }

    /** The last day of the month of date, 23:59:59. */
    public static Date getMaxMonthDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
        return endOfDay(c);
    }

    /** The same moment the given number of months earlier. */
    public static Date getLastMonth(Date date, int months) {
        return shift(date, Calendar.MONTH, -months);
    }

    /** The same moment the given number of years earlier. */
    public static Date getLastYear(Date date, int years) {
        return shift(date, Calendar.YEAR, -years);
    }

    private static Date shift(Date date, int unit, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(unit, amount);
        return c.getTime();
    }

    private static Date startOfDay(Calendar c) {
        return time(c, 0, 0, 0);
    }

    private static Date endOfDay(Calendar c) {
        return time(c, 23, 59, 59);
    }

    private static Date time(Calendar c, int hour, int minute, int second) {
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
