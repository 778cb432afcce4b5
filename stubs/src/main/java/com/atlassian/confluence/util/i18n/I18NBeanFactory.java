// Stand-in for Confluence's i18n bean factory: the i18n bean of a locale.
package com.atlassian.confluence.util.i18n;

import java.util.Locale;

public interface I18NBeanFactory {
    I18NBean getI18NBean(Locale locale);
}
