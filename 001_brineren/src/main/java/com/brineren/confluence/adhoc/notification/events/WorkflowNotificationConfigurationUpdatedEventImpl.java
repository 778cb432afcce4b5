/*
 * Event carrying one notification setting change as two final strings: the notification type name
 * and its new value.
 */
package com.brineren.confluence.adhoc.notification.events;

import com.brineren.workflow.event.admin.WorkflowNotificationConfigurationUpdatedEvent;

import java.util.HashMap;
import java.util.Map;

public class WorkflowNotificationConfigurationUpdatedEventImpl implements WorkflowNotificationConfigurationUpdatedEvent {
    protected final String notificationType;

    protected final String configValue;

    public WorkflowNotificationConfigurationUpdatedEventImpl(String notificationType, String configValue) {
        this.notificationType = notificationType;
        this.configValue = configValue;
    }

    @Override
    public String getNotificationType() {
        return notificationType;
    }

    @Override
    public String getConfigValue() {
        return configValue;
    }

    /**
     * Builds a new one-entry map on each call, keyed by notificationType. Changing the returned
     * map does not alter the event's fields.
     */
    public Map<String, String> getConfig() {
        Map<String, String> map = new HashMap<>();
        map.put(notificationType, configValue);
        return map;
    }
}
