/*
 * Answers two yes/no questions for the notification code. One is whether the plugin registered
 * under NEXTUP_API_KEY is currently enabled, asked of the PluginAccessor. The other is whether
 * SLACK_NOTIFICATION is turned off for a given space, found by negating
 * WorkflowNotificationConfigManager's space-level check.
 */
package com.brineren.confluence.adhoc.notification;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.model.NotificationType;

import org.springframework.stereotype.Component;

@Component
public class SlackNotificationConfigManager {

    private static final String NEXTUP_API_KEY = "slack.nextup.confluence";

    private final PluginAccessor pluginAccessor;

    private final WorkflowNotificationConfigManager workflowNotificationConfigManager;

    public SlackNotificationConfigManager(@ComponentImport PluginAccessor pluginAccessor,
                                          WorkflowNotificationConfigManager workflowNotificationConfigManager) {

        this.pluginAccessor = pluginAccessor;
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
    }

    /**
     * True when the space-level SLACK_NOTIFICATION setting reports disabled.
     */
    public boolean isDisabledForSpace(String spaceKey) {
        return !workflowNotificationConfigManager.isNotificationEnabled(NotificationType.SLACK_NOTIFICATION, spaceKey);
    }

    public boolean isNextupPluginEnabled() {
        return pluginAccessor.isPluginEnabled(NEXTUP_API_KEY);
    }

    public boolean isNextupPluginDisabled() {
        return !isNextupPluginEnabled();
    }
}
