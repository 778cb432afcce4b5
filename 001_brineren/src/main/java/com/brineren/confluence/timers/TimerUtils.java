package com.brineren.confluence.timers;

import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.spring.container.ContainerManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DurationFieldType;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISOPeriodFormat;

/**
 * Date and period helpers for workflow timers and due dates. Periods are written as a count and a
 * unit, e.g. "2 weeks", "3d" or "1 day 4 hours"; ISO 8601 periods such as "P2W" are accepted too.
 */
public final class TimerUtils {

    /**
     * Format of fixed due dates in markup and in set-state actions, e.g. "2024-05-31 17:00".
     */
    public static final DateTimeFormatter DEFAULT_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm");

    /**
     * Confluence's default date format, used when the host has no format settings.
     */
    private static final String CONFLUENCE_DEFAULT_DATE_FORMAT = "MMM dd, yyyy";

    private static final String LOG_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final Pattern PERIOD_PART = Pattern.compile("(-?\\d+)\\s*([a-zA-Z]+)");

    /**
     * The units from the largest to the smallest, with the names accepted for each.
     */
    private enum Unit {
        YEARS(DurationFieldType.years(), "years", "y", "year", "years", "yr", "yrs"),
        MONTHS(DurationFieldType.months(), "months", "mo", "month", "months", "mon", "mth", "mths", "M"),
        WEEKS(DurationFieldType.weeks(), "weeks", "w", "week", "weeks", "wk", "wks"),
        DAYS(DurationFieldType.days(), "days", "d", "day", "days"),
        HOURS(DurationFieldType.hours(), "hours", "h", "hour", "hours", "hr", "hrs"),
        MINUTES(DurationFieldType.minutes(), "minutes", "m", "min", "mins", "minute", "minutes"),
        SECONDS(DurationFieldType.seconds(), "seconds", "s", "sec", "secs", "second", "seconds");

        private final DurationFieldType type;
        private final String name;
        private final String[] aliases;

        Unit(DurationFieldType type, String name, String... aliases) {
            this.type = type;
            this.name = name;
            this.aliases = aliases;
        }

        static Unit find(String text) {
            // "M" (months) and "m" (minutes) differ only by case; every other alias ignores case.
            for (Unit unit : values()) {
                for (String alias : unit.aliases) {
                    if (alias.length() == 1 ? alias.equals(text) : alias.equalsIgnoreCase(text)) {
                        return unit;
                    }
                }
            }
            for (Unit unit : values()) {
                for (String alias : unit.aliases) {
                    if (alias.equalsIgnoreCase(text)) {
                        return unit;
                    }
                }
            }
            return null;
        }
    }

    private TimerUtils() {
    }

    /**
     * Parses a period such as "2 weeks", "3d", "1 day 4 hours" or "P2W".
     *
     * @throws IllegalArgumentException when the text is blank or not a period
     */
    public static Period parsePeriod(String text) {
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException("empty period");
        }
        String trimmed = text.trim();
        if (trimmed.startsWith("P") || trimmed.startsWith("p")) {
            return ISOPeriodFormat.standard().parsePeriod(trimmed.toUpperCase(Locale.ROOT));
        }
        Matcher matcher = PERIOD_PART.matcher(trimmed);
        Period period = Period.ZERO;
        int end = 0;
        boolean found = false;
        while (matcher.find()) {
            // Only blanks and commas may sit between the parts, so "2 weeks and 3 days" fails.
            if (StringUtils.isNotBlank(trimmed.substring(end, matcher.start()).replace(",", ""))) {
                throw new IllegalArgumentException("invalid period " + text);
            }
            period = period.plus(parsePeriod(Integer.parseInt(matcher.group(1)), matcher.group(2)));
            end = matcher.end();
            found = true;
        }
        if (!found || StringUtils.isNotBlank(trimmed.substring(end))) {
            throw new IllegalArgumentException("invalid period " + text);
        }
        return period;
    }

    /**
     * A period of count units, e.g. (3, "days").
     *
     * @throws IllegalArgumentException for an unknown unit name
     */
    public static Period parsePeriod(int count, String namedPeriod) {
        Unit unit = namedPeriod == null ? null : Unit.find(namedPeriod.trim());
        if (unit == null) {
            throw new IllegalArgumentException("invalid period unit " + namedPeriod);
        }
        return Period.ZERO.withField(unit.type, count);
    }

    /**
     * Writes a period in the form parsePeriod reads, e.g. "1 week 2 days". A null or empty period
     * gives null.
     */
    public static String periodToString(Period period) {
        if (period == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Unit unit : Unit.values()) {
            int value = period.get(unit.type);
            if (value != 0) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(value).append(' ').append(Math.abs(value) == 1 ? unit.name.substring(0, unit.name.length() - 1) : unit.name);
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }

    /**
     * Expresses a period as one count of its smallest used unit, e.g. "1 week 2 days" gives 9
     * days. Months and years are not converted to smaller units, so "1 month 2 days" gives 1 month
     * plus the days dropped. A null period gives null.
     */
    public static SimpleDuration periodToDuration(Period period) {
        if (period == null) {
            return null;
        }
        if (period.getYears() != 0 || period.getMonths() != 0) {
            if (period.getMonths() == 0) {
                return new SimpleDuration(period.getYears(), Unit.YEARS.name);
            }
            return new SimpleDuration(period.getYears() * 12 + period.getMonths(), Unit.MONTHS.name);
        }
        long seconds = period.toStandardSeconds().getSeconds();
        if (seconds == 0) {
            return new SimpleDuration(0, Unit.DAYS.name);
        }
        long[] sizes = {7L * 24 * 3600, 24 * 3600, 3600, 60, 1};
        Unit[] units = {Unit.WEEKS, Unit.DAYS, Unit.HOURS, Unit.MINUTES, Unit.SECONDS};
        for (int i = 0; i < sizes.length; i++) {
            if (seconds % sizes[i] == 0) {
                return new SimpleDuration((int) (seconds / sizes[i]), units[i].name);
            }
        }
        return new SimpleDuration((int) seconds, Unit.SECONDS.name);
    }

    /**
     * The date as text for log lines and event descriptions; null gives "".
     */
    public static String logDate(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(LOG_DATE_FORMAT).format(date);
    }

    /**
     * True when the timestamp (epoch milliseconds) lies in the past. A null timestamp never
     * expires.
     */
    public static boolean isDateExpired(Long timestamp) {
        return timestamp != null && timestamp < System.currentTimeMillis();
    }

    /**
     * The date in the date format of the Confluence settings.
     */
    public static String parseDateWithConfluenceDateFormat(Date date) {
        if (date == null) {
            return "";
        }
        String pattern = null;
        Object formatSettingsManager = ContainerManager.getComponent("formatSettingsManager");
        if (formatSettingsManager instanceof FormatSettingsManager) {
            pattern = ((FormatSettingsManager) formatSettingsManager).getDateFormat();
        }
        if (StringUtils.isBlank(pattern)) {
            pattern = CONFLUENCE_DEFAULT_DATE_FORMAT;
        }
        return new SimpleDateFormat(pattern, getLocale(null)).format(date);
    }

    /**
     * The locale of the current user; the JVM default when there is no locale manager.
     */
    public static Locale getLocale(LocaleManager localeManager) {
        if (localeManager == null) {
            Object component = ContainerManager.getComponent("localeManager");
            localeManager = component instanceof LocaleManager ? (LocaleManager) component : null;
        }
        Locale locale = localeManager != null ? localeManager.getLocale(AuthenticatedUserThreadLocal.get()) : null;
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * A duration as one count of one unit, e.g. 3 "days", for showing a timer period in a form.
     */
    public static class SimpleDuration {
        private final int count;
        private final String unit;

        public SimpleDuration(int count, String unit) {
            this.count = count;
            this.unit = unit;
        }

        public int getCount() {
            return count;
        }

        public String getUnit() {
            return unit;
        }

        @Override
        public String toString() {
            return count + " " + unit;
        }
    }
}
