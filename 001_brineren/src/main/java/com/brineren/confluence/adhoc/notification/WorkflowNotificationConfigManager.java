/*
 * Storage contract for notification switches. It holds a global on/off per NotificationType, a
 * per-space check whose spaceKey may be null, and a per-space SpaceNotifications mode that is set
 * from a string value and read back as a Mode.
 */
package com.brineren.confluence.adhoc.notification;

import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.SpaceNotifications;

import javax.annotation.Nullable;

public interface WorkflowNotificationConfigManager {
    void setNotificationConfig(NotificationType notificationType, boolean enableNotification);

    boolean isNotificationEnabled(NotificationType notificationType);

    boolean isNotificationEnabled(NotificationType notificationType, @Nullable String spaceKey);

    void setSpaceNotificationsMode(SpaceNotifications spaceNotifications, String value);

    SpaceNotifications.Mode getSpaceNotificationsMode(String spaceKey, NotificationType notificationType);
}
