package com.brineren.workflow.model;

/**
 * The content is typed as Object, so callers must check its runtime type.
 */
public interface ContentTask
{
    /**
     * @return The content (page, space, etc) associated with the task
     */
    Object getContent();

    /**
     * @return The task associated with the content
     */
    Task getTask();
}
