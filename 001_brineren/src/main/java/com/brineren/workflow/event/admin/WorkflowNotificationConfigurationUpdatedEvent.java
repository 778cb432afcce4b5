package com.brineren.workflow.event.admin;

/**
 * The site-wide setting of one kind of workflow notification was changed.
 */
public interface WorkflowNotificationConfigurationUpdatedEvent
{
    String getNotificationType();

    String getConfigValue();
}
