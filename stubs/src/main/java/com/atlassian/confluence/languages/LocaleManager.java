// Stand-in for Confluence's locale manager: the locale a user sees the UI in.
package com.atlassian.confluence.languages;

import com.atlassian.user.User;

import java.util.Locale;

public interface LocaleManager {
    /** the user's locale, or the site's default locale for null (anonymous) */
    Locale getLocale(User user);
}
