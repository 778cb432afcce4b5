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
    TASK_PAGEWATCHER
}
