package com.brineren.confluence.dataextractor;

import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.atlassian.core.bean.EntityObject;

/**
 * Keeps the JSON content properties of pages and blog posts (workflows, read-acknowledgements,
 * tasks, workflow parameters) that searches and reports read. The update methods return true when
 * every property was written; other entities than pages and blog posts give false.
 */
public interface DataExtractorManager {

    boolean updateAllContentProperties(EntityObject entityObject);

    boolean updateWorkflowsContentProperties(EntityObject entityObject);

    boolean updateWorkflowParametersContentProperties(EntityObject entityObject);

    boolean updateReadAckContentProperties(EntityObject entityObject);

    boolean updateTasksContentProperties(EntityObject entityObject);

    /**
     * Removes every property the update methods write.
     */
    boolean clearAllContentProperties(EntityObject entityObject);

    /**
     * Starts a long running task that writes the properties of every page and blog post of the
     * space.
     */
    LongRunningTaskId launchPopulatorTaskForSpace(Space space);

    /**
     * Starts a long running task that writes the properties of the pages with workflows whose
     * properties are missing or of an older model version.
     */
    LongRunningTaskId launchPopulatorTaskForNotPopulatedPages();
}
