package com.brineren.confluence.adhoc.notification.model;

/**
 * The kinds of notification that can be switched on or off, globally and per space.
 */
public enum NotificationType {
    APPROVAL_ASSIGNMENT,
    READ_CONFIRMATION,
    SLACK_NOTIFICATION,
    STATE_EXPIRED,
    TASK_ASSIGNMENT,
    TASK_PAGEWATCHER;

    /**
     * The type of that name, in any case, or null when there is none.
     */
    public static NotificationType getByName(String name) {
        for (NotificationType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
