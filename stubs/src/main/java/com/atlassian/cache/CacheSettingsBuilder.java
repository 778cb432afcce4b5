// Stand-in for atlassian-cache's settings builder. The host runs a single node, so remote and replication
// settings are kept but change nothing.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccessMillis;
    private Long expireAfterWriteMillis;
    private boolean remote;
    private boolean replicateViaCopy;

    public CacheSettingsBuilder remote() {
        remote = true;
        return this;
    }

    public CacheSettingsBuilder local() {
        remote = false;
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        replicateViaCopy = true;
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettingsBuilder expireAfterWrite(long duration, TimeUnit unit) {
        expireAfterWriteMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccessMillis, expireAfterWriteMillis, remote, replicateViaCopy);
    }
}
