/*
 * Index extractor that contributes no text and no fields. extractFields is called only for its
 * side effect on the thread-local cache.
 */
package com.brineren.confluence.dataextractor.rebuild;

import com.atlassian.confluence.cache.ThreadLocalCache;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;

import java.util.Collection;
import java.util.Collections;

/**
 * Disposes the thread-local cache when it was initialized by {@link ThreadLocalCacheInitializer}.
 */
public class ThreadLocalCacheDisposer implements Extractor2 {

    @Override
    public StringBuilder extractText(Object object) {
        return new StringBuilder();
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object object) {
        // The initializer stores this flag only right after it calls init itself, so a cache that
        // was already active for the thread is left in place.
        if (ThreadLocalCache.get("comala-init") != null) {
            ThreadLocalCache.dispose();
        }
        return Collections.emptyList();
    }
}
