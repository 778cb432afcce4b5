package com.brineren.confluence.workflowreports;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;

import java.util.Date;
import java.util.List;

/**
 * Interface for searches based on activity
 */
public interface ActivityManager {

    /**
     * get all activity for a page, including child pages
     *
     * @param page    page to get activity for
     * @param options activity options to search on
     *
     * @return activity on page, including it's children, that matches the search criteria
     */
    List<ActivityReportEntry> getActivityReport(AbstractPage page, ActivityReportOptions options);

    /**
     * get all activity for a page, including child pages
     *
     * @param page    page to get activity for
     * @param options activity options to search on
     *
     * @return activity on page, including it's children, that matches the search criteria
     */
    List<ActivityReportEntry> getActivityReportForMigration(AbstractPage page, ActivityReportOptions options);

    /**
     * Gets the date of the most recent version of a page. This includes comments, and labels.
     */
    Date getCachedRecentActivityDate(AbstractPage page);

    /**
     * Sets the activity date of a page. This includes comments, and labels.
     * This is stored and retrieved using a thread local cache.
     */
    void setRecentActivityDateCache(ContentEntityObject page, Date date);

    /**
     * This clears the cached date of a page that has had cached.
     * This is stored and retrieved using a thread local cache.
     */
    void clearRecentActivityDateCache(ContentEntityObject page);
}
