// Stand-in for Confluence's content property manager: string and text properties kept per content entity.
package com.atlassian.confluence.core;

public interface ContentPropertyManager {
    /** the string property, or null when there is none */
    String getStringProperty(ContentEntityObject entity, String key);

    /** sets a short string property; null removes it */
    void setStringProperty(ContentEntityObject entity, String key, String value);

    /** the text property, or null when there is none */
    String getTextProperty(ContentEntityObject entity, String key);

    /** sets a text property of any length; null removes it */
    void setTextProperty(ContentEntityObject entity, String key, String value);

    /** removes the property of either kind */
    void removeProperty(ContentEntityObject entity, String key);
}
