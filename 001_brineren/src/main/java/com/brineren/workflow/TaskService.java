package com.brineren.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.workflow.model.ContentTask;

import java.util.List;

/**
 * Access to the workflow tasks of content.
 */
public interface TaskService
{
    /**
     * @return The tasks of the content's current state; empty when it has none
     */
    List<ContentTask> getTasks(ContentEntityObject content);

    /**
     * Completes the task with the given activity id on behalf of the current user.
     */
    void completeTask(ContentEntityObject content, String taskActivityId, String comment) throws WorkflowException;
}
