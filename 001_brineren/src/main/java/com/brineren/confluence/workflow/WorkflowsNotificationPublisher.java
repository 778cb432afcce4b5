/*
 * Contract for publishing a notification about a page, with subject, body and entity class.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;

public interface WorkflowsNotificationPublisher {

    void publish(String subject, String body, String notificationEntityClass, AbstractPage page);
}
