// Stand-in for SAL's i18n resolver: texts from the plugins' i18n resources.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key, Serializable... arguments);

    /** the text in that locale's language where the resources have one */
    String getText(java.util.Locale locale, String key, Serializable... arguments);
}
