// In-memory content properties for the host stand-in: per content entity (its type and id) a map of keys to
// string or text values. A key holds one value; setting it again, of either kind, replaces it.
package hoststub.content;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps string and text properties in two separate maps keyed by "type:id". Every write or removal
 * is also handed to hoststub.db.HostContentRows. Setting a key in one map first clears it from the
 * other, and setting a null value removes the key.
 */
public class HostContentPropertyManager implements ContentPropertyManager {
    private final Map<String, Map<String, String>> strings = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> texts = new ConcurrentHashMap<>();

    @Override
    public String getStringProperty(ContentEntityObject entity, String key) {
        Map<String, String> properties = strings.get(entityKey(entity));
        return properties == null ? null : properties.get(key);
    }

    @Override
    public void setStringProperty(ContentEntityObject entity, String key, String value) {
        if (value != null && value.length() > 255) {
            throw new IllegalArgumentException("string property " + key + " is longer than 255 characters");
        }
        set(strings, texts, entity, key, value);
    }

    @Override
    public String getTextProperty(ContentEntityObject entity, String key) {
        Map<String, String> properties = texts.get(entityKey(entity));
        return properties == null ? null : properties.get(key);
    }

    @Override
    public void setTextProperty(ContentEntityObject entity, String key, String value) {
        set(texts, strings, entity, key, value);
    }

    @Override
    public void removeProperty(ContentEntityObject entity, String key) {
        String entityKey = entityKey(entity);
        remove(strings, entityKey, key);
        remove(texts, entityKey, key);
        hoststub.db.HostContentRows.removeProperty(entity, key);
    }

    private void set(Map<String, Map<String, String>> target, Map<String, Map<String, String>> other,
                     ContentEntityObject entity, String key, String value) {
        String entityKey = entityKey(entity);
        remove(other, entityKey, key);
        if (value == null) {
            remove(target, entityKey, key);
            hoststub.db.HostContentRows.removeProperty(entity, key);
        } else {
            target.computeIfAbsent(entityKey, k -> new ConcurrentHashMap<>()).put(key, value);
            hoststub.db.HostContentRows.saveProperty(entity, key, value, target == texts);
        }
    }

    private static void remove(Map<String, Map<String, String>> store, String entityKey, String key) {
        Map<String, String> properties = store.get(entityKey);
        if (properties != null) {
            properties.remove(key);
        }
    }

    private static String entityKey(ContentEntityObject entity) {
        if (entity == null) {
            throw new IllegalArgumentException("no content entity");
        }
        return entity.getType() + ":" + entity.getId();
    }
}
