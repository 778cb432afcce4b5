// Stand-in for Confluence's i18n bean factory: the texts of a locale from the host's i18n resolver (the plugin's i18n
// resources).
package hoststub.sal;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.sal.api.message.I18nResolver;

import java.util.Locale;

public class HostI18NBeanFactory implements I18NBeanFactory {
    private final I18nResolver i18nResolver;

    public HostI18NBeanFactory(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    @Override
    public I18NBean getI18NBean(Locale locale) {
        return key -> i18nResolver.getText(locale, key);
    }
}
