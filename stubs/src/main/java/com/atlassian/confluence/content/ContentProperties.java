// Stand-in for Confluence's typed properties of one content object (long values), kept in memory.
package com.atlassian.confluence.content;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentProperties {
    private final Map<String, Long> longs = new ConcurrentHashMap<>();

    /** the long value of the key, or the default when none is set */
    public long getLongProperty(String key, long defaultValue) {
        Long value = longs.get(key);
        return value != null ? value : defaultValue;
    }

    public void setLongProperty(String key, long value) {
        longs.put(key, value);
    }
}
