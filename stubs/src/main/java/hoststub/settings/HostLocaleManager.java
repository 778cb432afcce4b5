// In-memory locale settings for the host stand-in: a site default and per-user choices by user key.
package hoststub.settings;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.User;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostLocaleManager implements LocaleManager {
    /**
     * Per-user locales are held here in memory, unlike Confluence, which reads a user's locale
     * from the user's stored preferences.
     */
    private final Map<String, Locale> userLocales = new ConcurrentHashMap<>();
    private volatile Locale siteLocale = Locale.ENGLISH;

    @Override
    public Locale getLocale(User user) {
        if (user != null) {
            Locale locale = userLocales.get(key(user));
            if (locale != null) {
                return locale;
            }
        }
        return siteLocale;
    }

    public void setSiteLocale(Locale locale) {
        this.siteLocale = locale;
    }

    public void setUserLocale(User user, Locale locale) {
        if (locale == null) {
            userLocales.remove(key(user));
        } else {
            userLocales.put(key(user), locale);
        }
    }

    private static String key(User user) {
        if (user instanceof ConfluenceUser && ((ConfluenceUser) user).getKey() != null) {
            return ((ConfluenceUser) user).getKey().getStringValue();
        }
        return user.getName();
    }
}
