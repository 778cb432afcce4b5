package com.brineren.confluence.dataextractor.rebuild;

import com.atlassian.confluence.cache.ThreadLocalCache;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import java.util.Collection;
import java.util.Collections;

/**
 * Initializes the thread-local cache if it is not active yet and flags it,
 * so that {@link ThreadLocalCacheDisposer} disposes it afterwards.
 */
public class ThreadLocalCacheInitializer implements Extractor2 {

    @Override
    public StringBuilder extractText(Object object) {
        // Adds no text or fields; this extractor only prepares the thread-local cache.
        return new StringBuilder();
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object object) {
        // the value is only kept when the cache is already initialized
        ThreadLocalCache.put("comala-cache", "comala-cache");
        // A null read means the put was dropped because no cache was active, so one is started and
        // flagged for the disposer.
        if (ThreadLocalCache.get("comala-cache") == null) {
            ThreadLocalCache.init();
            ThreadLocalCache.put("comala-init", "true");
        }
        return Collections.emptyList();
    }
}
