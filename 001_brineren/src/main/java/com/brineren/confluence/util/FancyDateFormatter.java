/*
 * Turns a Date into a short localized phrase relative to today, such as yesterday, tomorrow or a
 * formatted date, optionally followed by the time. Day boundaries come from Calendar in the JVM
 * default time zone. The text is formatted by getDateFormatter, which uses the current user's
 * preferences when it can. Message text comes from ComalaI18nBean, and services are looked up
 * statically through ComponentLocator and ContainerManager.
 */
package com.brineren.confluence.util;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.core.TimeZone;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.core.util.DateUtils;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.spring.container.ContainerManager;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManagerImpl;

import java.util.Calendar;
import java.util.Date;

public class FancyDateFormatter {
    /**
     * date must not be null. A date within today returns only the time phrase, whatever time is;
     * every other case builds a day phrase and appends the time phrase when time is true.
     */
    public static String decorateDateTimePretty(final Date date, final boolean time) {
        long millis = date.getTime();

        String dateStr;
        if (millis >= today()) {
            if (millis < endOfToday()) {
                return ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.approvals.info.date.at", new String[]{getDateFormatter().formatTime(date)});
            } else if (millis < endofTomorrow()) {
                dateStr = ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.approvals.info.date.tomorrow");
            } else {
                // Dates past the end of tomorrow get the full formatted date, as do dates before
                // yesterday below.
                dateStr = ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.approvals.info.date.on", new String[]{getDateFormatter().format(date)});
            }
        } else if (millis >= yesterday()) {
            dateStr = ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.approvals.info.date.yesterday");
        } else {
            dateStr = ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.approvals.info.date.on", new String[]{getDateFormatter().format(date)});
        }

        if (!time) {
            return dateStr;
        } else {
            // Example: a date tomorrow at 09:30 with time true gives the tomorrow text, a space,
            // then the at-text filled with the formatted 09:30.
            return dateStr + " " + ComalaI18nBean.getComalaI18nBean().getText("approvalsworkflow.approvals.info.date.at", new String[]{getDateFormatter().formatTime(date)});
        }
    }


    public static long today() {
        // Start of the current day in epoch milliseconds; yesterday and the two end-of methods
        // give the other bounds the same way.
        return DateUtils.toStartOfPeriod(Calendar.getInstance(), Calendar.DAY_OF_MONTH).getTime().getTime();
    }

    public static long yesterday() {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.yesterday());
        return DateUtils.toStartOfPeriod(c, Calendar.DAY_OF_MONTH).getTime().getTime();
    }


    public static long endOfToday() {
        return DateUtils.toEndOfPeriod(Calendar.getInstance(), Calendar.DAY_OF_MONTH).getTime().getTime();
    }

    public static long endofTomorrow() {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.tomorrow());
        return DateUtils.toEndOfPeriod(c, Calendar.DAY_OF_MONTH).getTime().getTime();
    }

    public static com.atlassian.confluence.core.DateFormatter getDateFormatter() {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Users that isWorkflowsUser accepts skip their own preferences and get the server default
        // formatter.
        if (user != null && !WorkflowsFeatureManagerImpl.isWorkflowsUser(user.getName())) {
            UserAccessor userAccessor = getUserAccessor();
            ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(user);
            if (preferences != null) {
                return preferences.getDateFormatter(getFormatSettingsManager(), getLocaleManager());
            }
        }
        // fall back to the server default time zone
        TimeZone timeZone = TimeZone.getDefault();
        // The LocaleManager argument is null here, unlike on the per-user path.
        return new com.atlassian.confluence.core.DateFormatter(timeZone, getFormatSettingsManager(), null);
    }

    public static UserAccessor getUserAccessor() {
        return ComponentLocator.getComponent(UserAccessor.class);
    }

    public static FormatSettingsManager getFormatSettingsManager() {
        return ComponentLocator.getComponent(FormatSettingsManager.class);
    }

    private static LocaleManager getLocaleManager() {
        return (LocaleManager) ContainerManager.getComponent("localeManager");
    }
}
