// Stand-in for Confluence's thread-local cache: a map per thread that holds values only between init() and
// dispose(); outside of that, put keeps nothing and get finds nothing.
package com.atlassian.confluence.cache;

import java.util.HashMap;
import java.util.Map;

public final class ThreadLocalCache {
    private static final ThreadLocal<Map<Object, Object>> CACHE = new ThreadLocal<>();

    private ThreadLocalCache() {
    }

    public static void init() {
        if (CACHE.get() == null) {
            CACHE.set(new HashMap<>());
        }
    }

    public static void dispose() {
        CACHE.remove();
    }

    public static Object get(Object key) {
        Map<Object, Object> cache = CACHE.get();
        return cache == null ? null : cache.get(key);
    }

    public static void put(Object key, Object value) {
        Map<Object, Object> cache = CACHE.get();
        if (cache != null) {
            cache.put(key, value);
        }
    }
}
