// Stand-in for atlassian-cache's settings of a cache, made by CacheSettingsBuilder.
package com.atlassian.cache;

public final class CacheSettings {
    private final Long expireAfterAccessMillis;

    CacheSettings(Long expireAfterAccessMillis) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
    }

    /** milliseconds an entry lives after its last read or write; null for no limit */
    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }
}
