/*
 * Formats report dates with three fixed patterns, using the locale from TimerUtils and the
 * server's default time zone. Each call builds its own format object, so no SimpleDateFormat is
 * shared between threads, and any formatting failure yields an empty string.
 */
package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.brineren.confluence.timers.TimerUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportDateFormatter {
    public static final String PRECISE_DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss XXX";
    public static final String EXPIRY_DATE_TIME_PATTERN = "dd MMM, yyyy hh:mm aa";

    private final LocaleManager localeManager;

    public ReportDateFormatter(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public String formatServerTime(Date date) {
        final DateFormat format = createServerFormat("h:mm a");
        return formatWith(format, date);
    }

    public String formatServerDateTimePrecise(Date date) {
        final DateFormat format = createServerFormat(PRECISE_DATE_TIME_PATTERN);
        return formatWith(format, date);
    }

    public String formatExpiryDateTime(Date date) {
        final DateFormat format = createServerFormat(EXPIRY_DATE_TIME_PATTERN);
        return formatWith(format, date);
    }

    private DateFormat createServerFormat(String pattern) {
        final DateFormat format = new SimpleDateFormat(pattern, TimerUtils.getLocale(localeManager));
        // Leniency only affects parsing, so setting it has no effect on the output of format.
        format.setLenient(false);

        //time should be displayed in same manner as on site - so always use default and nothing taken from user profile
        format.setTimeZone(TimeZone.getDefault().getWrappedTimeZone());
        return format;
    }

    /**
     * Any exception, for example from a null date, is swallowed and an empty string returned, so
     * callers cannot tell a failure from an empty value.
     */
    private String formatWith(DateFormat format, Date date) {
        try {
            return format.format(date);
        } catch (Exception e) {
            return "";
        }
    }
}
