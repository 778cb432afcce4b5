// Stand-in for atlassian-cache: in-memory caches by name whose entries expire after access as their settings say
// (checked when read).
package hoststub.cache;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.ManagedCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Keeps one in-memory cache per name: the first getCache call for a name creates it, and later
 * calls get the same cache back. Each cache fills a missing key from its loader. An entry is
 * dropped only when it is read and the time since its last read or write has reached the
 * expire-after-access limit.
 */
public class HostCacheManager implements CacheManager {
    private final Map<String, HostCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Cache<K, V> getCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
        CacheSettings effective = settings == null ? new CacheSettingsBuilder().build() : settings;
        return (Cache<K, V>) caches.computeIfAbsent(name, key -> new HostCache<>(name, loader, effective));
    }

    @Override
    public ManagedCache getManagedCache(String name) {
        return caches.get(name);
    }

    static final class HostCache<K, V> implements Cache<K, V>, ManagedCache {
        private final String name;
        private final CacheLoader<K, V> loader;
        private volatile CacheSettings settings;
        private final Map<K, Entry<V>> entries = new ConcurrentHashMap<>();

        HostCache(String name, CacheLoader<K, V> loader, CacheSettings settings) {
            this.name = name;
            this.loader = loader;
            this.settings = settings;
        }

        @Override
        public boolean updateExpireAfterAccess(long expireAfter, TimeUnit timeUnit) {
            settings = new CacheSettingsBuilder().expireAfterAccess(expireAfter, timeUnit).build();
            return true;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public V get(K key) {
            long now = System.currentTimeMillis();
            Entry<V> entry = entries.get(key);
            if (entry != null && entry.isExpired(now, settings)) {
                entries.remove(key, entry);
                entry = null;
            }
            if (entry == null) {
                if (loader == null) {
                    return null;
                }
                V loaded = loader.load(key);
                if (loaded != null) {
                    entries.put(key, new Entry<>(loaded, now));
                }
                return loaded;
            }
            entry.lastAccess = now;
            return entry.value;
        }

        @Override
        public void put(K key, V value) {
            if (value == null) {
                entries.remove(key);
            } else {
                entries.put(key, new Entry<>(value, System.currentTimeMillis()));
            }
        }

        @Override
        public void remove(K key) {
            entries.remove(key);
        }

        @Override
        public void removeAll() {
            entries.clear();
        }
    }

    private static final class Entry<V> {
        final V value;
        volatile long lastAccess;

        Entry(V value, long now) {
            this.value = value;
            this.lastAccess = now;
        }

        boolean isExpired(long now, CacheSettings settings) {
            Long afterAccess = settings.getExpireAfterAccess();
            return afterAccess != null && now - lastAccess >= afterAccess;
        }
    }
}
