package com.brineren.workflow.event;

import com.atlassian.confluence.core.ContentEntityObject;
import com.brineren.workflow.model.State;

/**
 * An event of a content's workflow. Listen to this type to receive every workflow event.
 */
public interface WorkflowEvent
{
    /**
     * @return The page or blog post the event is about
     */
    ContentEntityObject getContent();

    /**
     * @return The content's workflow state the event happened in
     */
    State getState();
}
