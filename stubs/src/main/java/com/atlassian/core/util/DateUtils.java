// Stand-in for atlassian-core's date helpers: the start or end of the period (day, month, ...) a calendar is in,
// and this time yesterday or tomorrow.
package com.atlassian.core.util;

import java.util.Calendar;
import java.util.Date;

public final class DateUtils {
    private DateUtils() {
    }

    /**
     * Clears every field finer than the given one (e.g. Calendar.DAY_OF_MONTH: hours, minutes, seconds and
     * milliseconds), giving the start of that period; the calendar is changed and returned.
     */
    public static Calendar toStartOfPeriod(Calendar calendar, int period) {
        int[] finer = finerFields(period);
        for (int field : finer) {
            calendar.set(field, calendar.getActualMinimum(field));
        }
        return calendar;
    }

    /** sets every field finer than the given one to its largest value, giving the last millisecond of the period */
    public static Calendar toEndOfPeriod(Calendar calendar, int period) {
        int[] finer = finerFields(period);
        for (int field : finer) {
            calendar.set(field, calendar.getActualMaximum(field));
        }
        return calendar;
    }

    /** now less one day */
    public static Date yesterday() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return calendar.getTime();
    }

    /** now plus one day */
    public static Date tomorrow() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    private static int[] finerFields(int period) {
        switch (period) {
            case Calendar.YEAR:
                return new int[]{Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
            case Calendar.MONTH:
                return new int[]{Calendar.DAY_OF_MONTH, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
            case Calendar.DAY_OF_MONTH:
            case Calendar.DAY_OF_YEAR:
            case Calendar.DAY_OF_WEEK:
                return new int[]{Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
            case Calendar.HOUR_OF_DAY:
            case Calendar.HOUR:
                return new int[]{Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND};
            case Calendar.MINUTE:
                return new int[]{Calendar.SECOND, Calendar.MILLISECOND};
            case Calendar.SECOND:
                return new int[]{Calendar.MILLISECOND};
            default:
                throw new IllegalArgumentException("unsupported period " + period);
        }
    }
}
