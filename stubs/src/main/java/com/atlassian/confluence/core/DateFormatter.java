// Stand-in for Confluence's date formatter: formats dates with the site's format settings in a time zone and in
// the current user's locale.
package com.atlassian.confluence.core;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    private final TimeZone timeZone;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;

    /** @param localeManager gives the current user's locale; null for the JVM's default locale */
    public DateFormatter(TimeZone timeZone, FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        this.timeZone = timeZone == null ? TimeZone.getDefault() : timeZone;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
    }

    /** the date alone, in the site's date format */
    public String format(Date date) {
        return format(date, formatSettingsManager.getDateFormat());
    }

    public String formatTime(Date date) {
        return format(date, formatSettingsManager.getTimeFormat());
    }

    public String formatDateTime(Date date) {
        return format(date, formatSettingsManager.getDateTimeFormat());
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    private String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        Locale locale = localeManager == null ? Locale.getDefault() : localeManager.getLocale(AuthenticatedUserThreadLocal.get());
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        format.setTimeZone(timeZone.getWrappedTimeZone());
        return format.format(date);
    }
}
