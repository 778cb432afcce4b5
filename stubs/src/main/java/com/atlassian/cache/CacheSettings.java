// Stand-in for atlassian-cache's settings of a cache, made by CacheSettingsBuilder.
package com.atlassian.cache;

public final class CacheSettings {
    private final Long expireAfterAccessMillis;
    private final Long expireAfterWriteMillis;
    private final boolean remote;
    private final boolean replicateViaCopy;

    CacheSettings(Long expireAfterAccessMillis, Long expireAfterWriteMillis, boolean remote, boolean replicateViaCopy) {
        this.expireAfterAccessMillis = expireAfterAccessMillis;
        this.expireAfterWriteMillis = expireAfterWriteMillis;
        this.remote = remote;
        this.replicateViaCopy = replicateViaCopy;
    }

    /** milliseconds an entry lives after its last read or write; null for no limit */
    public Long getExpireAfterAccess() {
        return expireAfterAccessMillis;
    }

    /** milliseconds an entry lives after its write; null for no limit */
    public Long getExpireAfterWrite() {
        return expireAfterWriteMillis;
    }

    public boolean isRemote() {
        return remote;
    }

    public boolean isReplicateViaCopy() {
        return replicateViaCopy;
    }
}
