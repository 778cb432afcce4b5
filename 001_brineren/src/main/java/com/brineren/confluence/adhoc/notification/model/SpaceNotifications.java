/*
 * Immutable pair linking a notification type with a Mode; both fields are final and are set only
 * by the constructor.
 */
package com.brineren.confluence.adhoc.notification.model;

import java.io.Serializable;

public class SpaceNotifications implements Serializable {

    /**
     * Each mode carries the text key that getKey returns unchanged; DEFAULT's key has a different
     * prefix from those of ENABLED and DISABLED.
     */
    public enum Mode {
        ENABLED("com.brineren.notification.config.enabled"),
        DISABLED("com.brineren.notification.config.disabled"),
        DEFAULT("brineren.awp.space.workflows.notification.mode.default");
        private final String key;

        Mode(final String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    };



    private final NotificationType notificationType;
    private final Mode mode;

    public SpaceNotifications(final NotificationType notificationType, final Mode mode) {
        this.notificationType = notificationType;
        this.mode = mode;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public Mode getMode() {
        return mode;
    }
}
