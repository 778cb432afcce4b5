package com.brineren.confluence.ipc;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.metadata.atlassian.AtlassianMetadataAccessor;

import org.apache.commons.lang3.StringEscapeUtils;
import org.springframework.stereotype.Component;

/**
 * Gets, sets and removes simple key:value metadata properties on pages. The
 * properties are stored with the key prefixed with "metadata.", and the list
 * of keys is kept in a "|" separated property.
 */

@Component
public class MetadataValueAccessor implements ValueAccessor {

    private static final String METADATA_KEY_PREFIX = "metadata.";
    private static final String METADATA_KEYS = "metadatakeys";

    private final ComalaPropertiesSetManager contentPropertyManager;
    private final AtlassianMetadataAccessor atlassianMetadataAccessor;

    public MetadataValueAccessor(ComalaPropertiesSetManager contentPropertyManager,
                                 AtlassianMetadataAccessor atlassianMetadataAccessor) {
        this.contentPropertyManager = contentPropertyManager;
        this.atlassianMetadataAccessor = atlassianMetadataAccessor;
    }

    /** Get the value of a given metadata item, or null if non-existent. */
    @Override
    public String getValue(AbstractPage page, String key, int loopIterations) {
        // Keys are trimmed, so " owner " and "owner" both map to the property "metadata.owner". A
        // null key throws.
        key = key.trim();
        String confluenceKey = METADATA_KEY_PREFIX + key;
        // Reads from the latest version, so an older page version sees current metadata.
        String value = contentPropertyManager.getTextProperty(page.getLatestVersion(), confluenceKey);
        // Any stored value wins, even an empty one. Atlassian metadata is consulted only when
        // nothing is stored.
        return  value != null ? value : getAtlassianMetadataValue(page, key, loopIterations);
    }

    private String getAtlassianMetadataValue(AbstractPage page, String key, int loopIterations) {
        // the key is HTML-escaped before the lookup
        String escapedKey = StringEscapeUtils.escapeHtml4(key);
        return atlassianMetadataAccessor.getValue(page, escapedKey, loopIterations);
    }

    /** Set the value of a metadata item, creating it if it doesn't exist. */
    @Override
    public void setValue(AbstractPage page, String key, String value) {
        key = key.trim();
        // Written to the given page, while getValue reads from its latest version.
        contentPropertyManager.setTextProperty(page, METADATA_KEY_PREFIX + key, value);
        // The property is written before its key is added to the list.
        addMetadataKey(page, key);
    }

    /** Remove a metadata item. */
    @Override
    public void removeValue(AbstractPage page, String key) {
        key = key.trim();
        contentPropertyManager.removeProperty(page, METADATA_KEY_PREFIX + key);
        removeMetadataKey(page, key);
    }

    /**
     * Rebuilds the "|" list with each entry trimmed. If the key is already there it returns
     * without writing. For example, "a | b" plus "c" is stored as "a|b|c".
     */
    private void addMetadataKey(AbstractPage page, String key) {
        String currentKeys = contentPropertyManager.getTextProperty(page, METADATA_KEYS);
        StringBuffer keys = new StringBuffer();
        String prefix = "";
        if (currentKeys != null && !currentKeys.isEmpty()) {
            String[] currentKeysArray = currentKeys.split("\\|");
            for (String currentkey : currentKeysArray) {
                currentkey = currentkey.trim();
                if (currentkey.equals(key)) {
                    // This key is already in the list.
                    return;
                }
                keys.append(prefix).append(currentkey);
                prefix = "|";
            }
        }
        // Add the new key.
        keys.append(prefix).append(key);
        contentPropertyManager.setTextProperty(page, METADATA_KEYS, keys.toString());
    }

    /**
     * Rewrites the list without the key, even when the key was not in it. For example, "a|b|c"
     * minus "b" gives "a|c", and removing the last key stores "".
     */
    private void removeMetadataKey(AbstractPage page, String key) {
        String currentKeys = contentPropertyManager.getTextProperty(page, METADATA_KEYS);
        StringBuffer keys = new StringBuffer();
        String prefix = "";
        if (currentKeys != null) {
            String[] currentKeysArray = currentKeys.split("\\|");
            for (String currentkey : currentKeysArray) {
                currentkey = currentkey.trim();
                if (!currentkey.equals(key)) {
                    keys.append(prefix).append(currentkey);
                    prefix = "|";
                }
            }
        }
        contentPropertyManager.setTextProperty(page, METADATA_KEYS, keys.toString());
    }

}
