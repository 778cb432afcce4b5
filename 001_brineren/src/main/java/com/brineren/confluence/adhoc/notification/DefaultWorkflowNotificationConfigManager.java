/*
 * Keeps per-type notification switches in Bandana under one key per type, a global boolean in the
 * plugin context and a mode per space in the space's context. The space-aware check reads the
 * space mode first and uses the global value for DEFAULT or a blank space key. Both setters
 * compare the effective current value with the new one before writing and publish an update event
 * only when it differs.
 */
package com.brineren.confluence.adhoc.notification;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.adhoc.notification.events.SpaceWorkflowNotificationConfigurationUpdatedEventImpl;
import com.brineren.confluence.adhoc.notification.events.WorkflowNotificationConfigurationUpdatedEventImpl;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.SpaceNotifications;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Keeps the notification settings in Bandana: the global value of each type (enabled until set
 * otherwise) in the plugin's context, and each space's mode in the space's context. A space in
 * the DEFAULT mode follows the global value. A change of a value is published as a
 * (Space)WorkflowNotificationConfigurationUpdated event.
 */
@Component
public class DefaultWorkflowNotificationConfigManager implements WorkflowNotificationConfigManager {

    /**
     * The same key, prefix + type name, is used in the plugin context and in each space context.
     */
    private static final String KEY_PREFIX = "com.brineren.workflow.notification.";

    private final BandanaManager bandanaManager;
    private final EventPublisher eventPublisher;
    private final SpaceManager spaceManager;

    public DefaultWorkflowNotificationConfigManager(@ComponentImport BandanaManager bandanaManager,
                                                    @ComponentImport EventPublisher eventPublisher,
                                                    @ComponentImport SpaceManager spaceManager) {
        this.bandanaManager = bandanaManager;
        this.eventPublisher = eventPublisher;
        this.spaceManager = spaceManager;
    }

    @Override
    public void setNotificationConfig(NotificationType notificationType, boolean enableNotification) {
        // Compares against the effective value, so storing true for a type that was never set
        // publishes no event, because unset reads as enabled.
        boolean changed = isNotificationEnabled(notificationType) != enableNotification;
        bandanaManager.setValue(BrinerenBandanaContext.BRINEREN_CONTEXT, key(notificationType), Boolean.toString(enableNotification));
        if (changed) {
            eventPublisher.publish(new WorkflowNotificationConfigurationUpdatedEventImpl(notificationType.name(), Boolean.toString(enableNotification)));
        }
    }

    @Override
    public boolean isNotificationEnabled(NotificationType notificationType) {
        Object value = bandanaManager.getValue(BrinerenBandanaContext.BRINEREN_CONTEXT, key(notificationType), false);
        // Unset means enabled; any stored string other than "true" (case ignored) means disabled.
        return value == null || Boolean.parseBoolean(value.toString());
    }

    @Override
    public boolean isNotificationEnabled(NotificationType notificationType, @Nullable String spaceKey) {
        // A blank space key yields DEFAULT here, so the check falls back to the global value.
        switch (getSpaceNotificationsMode(spaceKey, notificationType)) {
        case ENABLED:
            return true;
        case DISABLED:
            return false;
        default:
            return isNotificationEnabled(notificationType);
        }
    }

    /**
     * Sets the mode of the type for the space whose key is given.
     */
    @Override
    public void setSpaceNotificationsMode(SpaceNotifications spaceNotifications, String value) {
        // The value parameter is the space key; an unset space counts as DEFAULT, so storing
        // DEFAULT on a fresh space publishes nothing.
        boolean changed = getSpaceNotificationsMode(value, spaceNotifications.getNotificationType()) != spaceNotifications.getMode();
        bandanaManager.setValue(new ConfluenceBandanaContext(value), key(spaceNotifications.getNotificationType()),
                spaceNotifications.getMode().name());
        if (changed) {
            eventPublisher.publish(new SpaceWorkflowNotificationConfigurationUpdatedEventImpl(spaceManager.getSpace(value),
                    spaceNotifications.getNotificationType().name(), spaceNotifications.getMode().name()));
        }
    }

    @Override
    public SpaceNotifications.Mode getSpaceNotificationsMode(String spaceKey, NotificationType notificationType) {
        if (StringUtils.isBlank(spaceKey)) {
            return SpaceNotifications.Mode.DEFAULT;
        }
        Object value = bandanaManager.getValue(new ConfluenceBandanaContext(spaceKey), key(notificationType), false);
        // Mode.valueOf throws IllegalArgumentException for a stored string that is not a mode
        // name.
        return value == null ? SpaceNotifications.Mode.DEFAULT : SpaceNotifications.Mode.valueOf(value.toString());
    }

    private static String key(NotificationType notificationType) {
        return KEY_PREFIX + notificationType.name();
    }
}
