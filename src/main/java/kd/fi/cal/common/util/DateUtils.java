package kd.fi.cal.common.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers of the cost-accounting module.
 */
public class DateUtils {
    /** 00:00:00.000 of the given day; null stays null. */
    public static Date getDayStartTime(Date date) {
        if (date == null) {
            return null;
        }
        // Uses the default time zone, so the day starts at the server's local midnight.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** True when day {@code date} is on or after day {@code base}; false when either is null. */
    public static boolean compareDate(Date date, Date base) {
        if (date == null || base == null) {
            return false;
        }
        // Only the day counts: 23:59 and 00:00 of the same day compare as on or after each other.
        return !getDayStartTime(date).before(getDayStartTime(base));
    }
}
