/*
 * Counts repeated requests per user and page, and reports when a count goes past a configured
 * maximum within a window of inactivity. The counters live in a cache whose entries expire a
 * configured number of seconds after last access. Each call to hasExceededThreshold first re-reads
 * the workflow configuration. When no cache exists yet, or the threshold or maximum has changed,
 * it fetches the cache again with the new expiry and clears it, which resets every counter.
 * maxCount records the highest count seen, for logging only.
 */
package com.brineren.confluence.workflow;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.cache.ManagedCache;
import com.brineren.confluence.workflow.model.WorkflowConfiguration;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfiniteLoopWatchdog {
    private static final Logger log = LoggerFactory.getLogger(InfiniteLoopWatchdog.class);

    private Cache<String, Integer> cache;
    private int thresholdInSeconds;
    private int maxRequests;
    /**
     * Highest counter seen on any key; it only ever grows, by one at a time.
     */
    private int maxCount = 0;

    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final CacheManager cacheManager;

    public InfiniteLoopWatchdog(CacheManager cacheManager, WorkflowConfigurationManager workflowConfigurationManager) {
        this.cacheManager = cacheManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
    }


    /**
     * The cache is looked up by a fixed name with no loader, remote settings, replication by copy
     * and expiry after access.
     */
    private Cache<String, Integer> createCache(int _thresholdInSeconds) {
        return cacheManager.getCache(InfiniteLoopWatchdog.class.getName() + "_FOR_SECURITY_CONTROL", null,
                new CacheSettingsBuilder()
                        .remote()
                        .replicateViaCopy()
                        .expireAfterAccess(_thresholdInSeconds, TimeUnit.SECONDS)
                        .build());
    }

    public boolean hasExceededThreshold(String user, String pageId) {
        checkWorkflowConfigurationValues();
        String key = user + ":" + pageId;
        // A missing or expired key starts from 0.
        int counter = (cache.get(key) != null)?cache.get(key):0;
        if (++counter > maxCount) {
            maxCount += 1;
            log.info("Max count reached " + maxCount + " on key " + key);
        }
        // With maxRequests 5, calls one to five store counts 1 to 5 and return false. The sixth
        // computes 6 > 5 and returns true without storing, so the stored count stays 5 until the
        // entry expires.
        if (counter > maxRequests) {
            log.info("Max requests reached " + maxRequests + " on key " + key);
            return true;
        }
        cache.put(key, counter);
        return false;
    }

    private void checkWorkflowConfigurationValues() {
        WorkflowConfiguration workflowConfiguration = workflowConfigurationManager.getConfiguration();
        int newThreshold = workflowConfiguration.getThresholdInSeconds();
        int newMaxEvents = workflowConfiguration.getMaxEvents();

        // Because the cache is fetched by the same name every time, the managed cache's expiry is
        // also updated explicitly to the new threshold.
        if (cache == null || thresholdInSeconds != newThreshold || maxRequests != newMaxEvents) {
            cache = createCache(newThreshold);
            cache.removeAll();
            ManagedCache managedCache = cacheManager.getManagedCache(cache.getName());
            if (managedCache != null) {
                managedCache.updateExpireAfterAccess(newThreshold, TimeUnit.SECONDS);
            }
        }
        // The new values are stored on every call so that the next comparison in the condition
        // above uses the configuration just applied.
        setThresholdInSeconds(newThreshold);
        setMaxRequests(newMaxEvents);
    }

    public void setThresholdInSeconds(int thresholdInSeconds) {
        this.thresholdInSeconds = thresholdInSeconds;
    }

    public int getThresholdInSeconds() {
        return thresholdInSeconds;
    }

    public void setMaxRequests(int maxRequests) {
        this.maxRequests = maxRequests;
    }

    public int getMaxRequests() {
        return maxRequests;
    }

    public int getMaxCount() {
        return maxCount;
    }
}
