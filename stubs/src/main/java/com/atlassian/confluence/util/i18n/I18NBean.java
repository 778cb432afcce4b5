// Stand-in for Confluence's i18n bean: the texts of one locale by key.
package com.atlassian.confluence.util.i18n;

public interface I18NBean {
    String getText(String key);
}
