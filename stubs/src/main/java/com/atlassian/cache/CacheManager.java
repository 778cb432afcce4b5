// Stand-in for atlassian-cache's cache manager: caches by name.
package com.atlassian.cache;

public interface CacheManager {
    /**
     * The cache of that name, made with the loader (may be null) and settings the first time it is asked for;
     * asking again with other settings makes it anew, empty.
     */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);
}
