// Stand-in for atlassian-cache's settings builder. The host runs a single node, so the remote and replication
// settings change nothing.
package com.atlassian.cache;

import java.util.concurrent.TimeUnit;

public class CacheSettingsBuilder {
    private Long expireAfterAccessMillis;

    public CacheSettingsBuilder remote() {
        return this;
    }

    public CacheSettingsBuilder replicateViaCopy() {
        return this;
    }

    public CacheSettingsBuilder expireAfterAccess(long duration, TimeUnit unit) {
        expireAfterAccessMillis = unit.toMillis(duration);
        return this;
    }

    public CacheSettings build() {
        return new CacheSettings(expireAfterAccessMillis);
    }
}
