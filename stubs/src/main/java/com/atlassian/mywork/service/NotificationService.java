// Stand-in for the in-app notification plugin's service: hands a user a notification.
package com.atlassian.mywork.service;

import com.atlassian.mywork.model.Notification;

public interface NotificationService {
    /** gives the user (by name) the notification, or updates the user's notification of the same global id */
    void createOrUpdate(String username, Notification notification);
}
