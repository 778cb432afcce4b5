/*
 * Adds the Space whose notification setting changed to the configuration-updated event. The
 * superclass holds the type name and value, and the space is fixed at construction.
 */
package com.brineren.confluence.adhoc.notification.events;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.event.admin.SpaceWorkflowNotificationConfigurationUpdatedEvent;

public class SpaceWorkflowNotificationConfigurationUpdatedEventImpl extends WorkflowNotificationConfigurationUpdatedEventImpl implements SpaceWorkflowNotificationConfigurationUpdatedEvent {

    protected final Space space;

    public SpaceWorkflowNotificationConfigurationUpdatedEventImpl(Space space, String notificationType, String configValue) {
        super(notificationType, configValue);
        this.space = space;
    }

    @Override
    public Space getSpace() {
        return space;
    }
}
