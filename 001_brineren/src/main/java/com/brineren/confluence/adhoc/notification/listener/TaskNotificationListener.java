/*
 * Handles task assignments on pages and blog posts: each typed handler passes its event to
 * processAssignedEvent, which resolves the assignee and checks the space setting for
 * task-assignment notifications. When both pass, it builds one TaskNotification carrying the task,
 * assignee, due date and page title. That notification is published to Slack first, with its body
 * rendered for Slack, and then emailed to the assignee alone. No state is kept between events
 * beyond the injected services.
 */
package com.brineren.confluence.adhoc.notification.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.Notification;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.TaskNotification;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.util.FancyDateFormatter;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.WorkflowsNotificationPublisher;
import com.brineren.workflow.event.TaskAssignEvent;

import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Sends task-assignment notifications to Slack and by email to the assignee, if enabled for the content's space.
 */
@Component
public class TaskNotificationListener extends WorkflowsListener {
    protected final WorkflowNotificationConfigManager workflowNotificationConfigManager;
    protected final AdhocNotificationService adhocNotificationService;
    protected final UserAccessor userAccessor;
    protected final WorkflowsNotificationPublisher workflowsNotificationPublisher;

    public TaskNotificationListener(@ComponentImport EventPublisher eventPublisher,
                                    WorkflowNotificationConfigManager workflowNotificationConfigManager,
                                    AdhocNotificationService adhocNotificationService,
                                    @ComponentImport UserAccessor userAccessor,
                                    WorkflowsNotificationPublisher workflowsNotificationPublisher) {
        // WorkflowsListener receives the event publisher; the handlers below are matched to events
        // by their parameter types.
        super(eventPublisher);
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
        this.adhocNotificationService = adhocNotificationService;
        this.userAccessor = userAccessor;
        this.workflowsNotificationPublisher = workflowsNotificationPublisher;
    }

    /**
     * Page and blog post assignments arrive as separate event classes, so each needs its own
     * handler, and both share the same processing.
     */
    @EventListener
    public void pageTaskAssignEvent(PageTaskAssignEvent event) {
        processAssignedEvent(event);
    }

    @EventListener
    public void blogPostTaskAssignEvent(BlogPostTaskAssignEvent event) {
        processAssignedEvent(event);
    }

    /**
     * The event content must be an AbstractPage, since the cast on the next line throws
     * ClassCastException for any other content.
     */
    protected void processAssignedEvent(TaskAssignEvent event) {
        AbstractPage page = (AbstractPage) event.getContent();
        // The assignee is stored by user name; an unknown name yields null, which stops processing
        // on the next line.
        ConfluenceUser assignee = userAccessor.getUserByName(event.getAssignment().getAssignee());
        // Nothing is built or sent when the assignee is unknown or when task-assignment
        // notifications are off for the page's space.
        if (assignee == null || !workflowNotificationConfigManager.isNotificationEnabled(NotificationType.TASK_ASSIGNMENT, page.getSpaceKey())) {
            return;
        }
        // The subject is an i18n key rather than ready text.
        TaskNotification notification = new TaskNotification("com.brineren.task.notification.assigned.subject");
        notification.setEntityId(page.getId());
        notification.addContextProperty(TaskNotification.TASK_NAME_KEY, event.getTask().getName());
        notification.addContextProperty(TaskNotification.TASK_ID_KEY, event.getTask().getActivityId());
        notification.addContextProperty(TaskNotification.ASSIGNEE_KEY, assignee.getFullName());
        // A task without a due date gets an empty string, so the property is always present;
        // otherwise the date is formatted with false as the second argument.
        notification.addContextProperty(TaskNotification.DUE_DATE_KEY, event.getTask().getDueDate() == null ? ""
                : FancyDateFormatter.decorateDateTimePretty(event.getTask().getDueDate(), false));
        notification.addContextProperty("pageTitle", page.getTitle());
        // Email and Slack use separate description keys, so each message system can word the
        // activity differently.
        notification.addContextProperty(Notification.ACTIVITY_DESCRIPTION_I18N, "com.brineren.task.notification.assigned.description");
        notification.addContextProperty(Notification.SLACK_ACTIVITY_DESCRIPTION_I18N, "com.brineren.task.notification.slack.assigned.description");

        // The Slack message is addressed by the assignee's user key string, not the user name, and
        // the page goes along with it.
        workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK),
                assignee.getKey().getStringValue(), page);
        // The email goes only to the assignee, and it follows the Slack publish, so an exception
        // thrown there also stops the email.
        adhocNotificationService.sendEmail(notification, Collections.singleton(assignee));
    }
}
