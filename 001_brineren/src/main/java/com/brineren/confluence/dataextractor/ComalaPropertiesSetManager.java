/*
 * Wraps the host ContentPropertyManager so callers may pass a null entity: the getters then return
 * null, and the setters and the removal do nothing. The setters also turn a null value into
 * removal of the key instead of storing it.
 */
package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The plugin's access to the host's content properties: short string values and text values of any
 * length, kept per content entity (pages, blog posts, space descriptions, personal information).
 * Setting a value to null removes the property.
 */
@Component
public class ComalaPropertiesSetManager {
    private static final Logger log = LoggerFactory.getLogger(ComalaPropertiesSetManager.class);

    private final ContentPropertyManager contentPropertyManager;

    public ComalaPropertiesSetManager(@ComponentImport ContentPropertyManager contentPropertyManager) {
        this.contentPropertyManager = contentPropertyManager;
    }

    public String getTextProperty(ContentEntityObject entity, String key) {
        if (entity == null) {
            return null;
        }
        return contentPropertyManager.getTextProperty(entity, key);
    }

    /**
     * A null entity is logged as a warning, so a lost write shows in the log; a null value deletes
     * the key, e.g. setTextProperty(page, k, null) leaves no property k on the page.
     */
    public void setTextProperty(ContentEntityObject entity, String key, String value) {
        if (entity == null) {
            log.warn("no content to set the property {} on", key);
            return;
        }
        if (value == null) {
            contentPropertyManager.removeProperty(entity, key);
        } else {
            contentPropertyManager.setTextProperty(entity, key, value);
        }
    }

    public String getStringProperty(ContentEntityObject entity, String key) {
        if (entity == null) {
            return null;
        }
        return contentPropertyManager.getStringProperty(entity, key);
    }

    /**
     * Same rules as setTextProperty, applied to the short string properties.
     */
    public void setStringProperty(ContentEntityObject entity, String key, String value) {
        if (entity == null) {
            log.warn("no content to set the property {} on", key);
            return;
        }
        if (value == null) {
            contentPropertyManager.removeProperty(entity, key);
        } else {
            contentPropertyManager.setStringProperty(entity, key, value);
        }
    }

    /**
     * Unlike the setters, a null entity is ignored here without a warning.
     */
    public void removeProperty(ContentEntityObject entity, String key) {
        if (entity == null) {
            return;
        }
        contentPropertyManager.removeProperty(entity, key);
    }
}
