/*
 * Extends the common analytics counts with key-value storage in Bandana under the global
 * Confluence context, holding arbitrary analytics values and the last time a keyed event was
 * recorded. Timestamps are stored as milliseconds since the epoch by setTimestampAnalyticsEntry
 * and read back by getTimestampAnalyticsEntry.
 */
package com.brineren.confluence.workflow.analytics;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;

import org.springframework.stereotype.Component;

@Component
public class DispatcherAnalyticsManager extends CommonAnalyticsManager {

    private final BandanaManager bandanaManager;

    public DispatcherAnalyticsManager(@ComponentImport BandanaManager bandanaManager,
                                      ApprovalsSearchService approvalsSearchService,
                                      @ComponentImport SpaceManager spaceManager) {

        super(approvalsSearchService, spaceManager);

        this.bandanaManager = bandanaManager;
    }

    public long getTimestampAnalyticsEntry(String bandanaKey) {
        Object value = bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
        // An unset key reads as 0; a stored value must be a Long or the cast throws.
        return value == null ? 0L : (Long) value;
    }

    public void setTimestampAnalyticsEntry(String bandanaKey) {
        // Overwrites any earlier value for the key with the current time.
        bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, System.currentTimeMillis());
    }

    public Object getAnalyticsEntry(String bandanaKey) {
        return bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);
    }

    public void setAnalyticsEntry(String bandanaKey, Object bandanaValue) {
        bandanaManager.setValue(new ConfluenceBandanaContext(), bandanaKey, bandanaValue);
    }
}
