// Stand-in for atlassian-cache's cache manager: caches by name.
package com.atlassian.cache;

public interface CacheManager {
    /**
     * The cache of that name, made with the loader (may be null) and settings the first time it is asked for;
     * asking again returns that cache with the settings it was made with.
     */
    <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings);

    /** the managed view of the cache of that name; null when there is none */
    ManagedCache getManagedCache(String name);
}
