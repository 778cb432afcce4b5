package com.brineren.workflow;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.util.longrunning.LongRunningTaskId;
import com.brineren.workflow.model.State;

import java.util.List;

/**
 * Read access to the workflow states of content, and the space-wide state initialisation.
 */
public interface StateService
{
    /**
     * @return The latest state of the content, or null when it has none
     */
    State getCurrentState(ContentEntityObject content);

    /**
     * @return The latest published (final) state of the content, or null when it was never
     *         published
     */
    State getPublishedState(ContentEntityObject content);

    /**
     * @return The state history of the content, oldest first; empty when it has none
     */
    List<? extends State> getStates(ContentEntityObject content);

    /**
     * Sets the named state on the content of a space, as a long running task.
     *
     * @param workflowName Only content whose workflow has this name; blank for any workflow
     * @param stateName    State to set
     * @param override     Whether content that already has a state is changed too
     * @param spaceKey     Space whose pages and blog posts are set
     * @return The id of the long running task
     */
    LongRunningTaskId setState(String workflowName, String stateName, boolean override, String spaceKey);
}
