// Stand-in for atlassian-cache's loader: makes the value of a key the cache misses.
package com.atlassian.cache;

public interface CacheLoader<K, V> {
    V load(K key);
}
