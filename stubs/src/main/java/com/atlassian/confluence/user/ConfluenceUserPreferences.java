// Stand-in for Confluence's user preferences: the user's time zone (the host's default zone, as the host keeps no
// per-user setting) and a date formatter for it.
package com.atlassian.confluence.user;

import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.user.User;

public class ConfluenceUserPreferences {
    private final User user;
    private final com.atlassian.confluence.core.TimeZone timeZone;

    /** @param user the user, or null for the anonymous user's (the site's) preferences */
    public ConfluenceUserPreferences(User user, com.atlassian.confluence.core.TimeZone timeZone) {
        this.user = user;
        this.timeZone = timeZone == null ? com.atlassian.confluence.core.TimeZone.getDefault() : timeZone;
    }

    public com.atlassian.confluence.core.TimeZone getTimeZone() {
        return timeZone;
    }

    public DateFormatter getDateFormatter(FormatSettingsManager formatSettingsManager, LocaleManager localeManager) {
        return new DateFormatter(timeZone, formatSettingsManager, localeManager);
    }
}
