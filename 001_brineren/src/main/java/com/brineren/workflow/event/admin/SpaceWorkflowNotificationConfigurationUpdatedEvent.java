package com.brineren.workflow.event.admin;

import com.atlassian.confluence.spaces.Space;

/**
 * The setting of one kind of workflow notification was changed for a space.
 */
public interface SpaceWorkflowNotificationConfigurationUpdatedEvent extends WorkflowNotificationConfigurationUpdatedEvent
{
    Space getSpace();
}
