/*
 * Contract for listing the spaces, each as a name and key, found by a usage query.
 */
package com.brineren.confluence.cloud.migration.accessor;

import com.brineren.confluence.cloud.migration.accessor.model.WorkflowsUsageSpace;

import java.util.List;

public interface WorkflowsUsageAccessor {
    List<WorkflowsUsageSpace> getWorkflowsUsageBySpaces();
}
