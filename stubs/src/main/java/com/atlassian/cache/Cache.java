// Stand-in for atlassian-cache's cache: values by key, with the settings it was made with.
package com.atlassian.cache;

public interface Cache<K, V> {
    String getName();

    /** the value, loaded through the cache's loader on a miss when it has one; null when absent */
    V get(K key);

    void put(K key, V value);

    void remove(K key);

    void removeAll();
}
