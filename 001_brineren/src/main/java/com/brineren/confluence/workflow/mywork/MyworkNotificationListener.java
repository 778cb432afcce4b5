/*
 * Each event handler builds a notification object from its event, picks recipients, and passes
 * both to send. Recipients are either the single assignee named in the event, or the content's
 * watchers who can view it and have the in-app setting for watched pages on. send posts one
 * createOrUpdate per recipient to NotificationService. It prefixes the notification's paths with
 * the site base URL and adds per-user item URL and metadata. The only state shared between calls
 * is the injected services and one ObjectMapper.
 */
package com.brineren.confluence.workflow.mywork;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.NotificationBuilder;
import com.atlassian.mywork.service.NotificationService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskAssignEvent;
import com.brineren.confluence.tasks.event.blogpost.BlogPostTaskUnassignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskAssignEvent;
import com.brineren.confluence.tasks.event.page.PageTaskUnassignEvent;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.WorkflowUserSettingsManager;
import com.brineren.confluence.workflow.mywork.notification.AbstractAdhocNotification;
import com.brineren.confluence.workflow.mywork.notification.state.StateAssigneeNotification;
import com.brineren.confluence.workflow.mywork.notification.state.StateChangeNotification;
import com.brineren.confluence.workflow.mywork.notification.state.StateUnassignNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskAssigneeNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskCompletedNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskDueDateExpiredNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskUnassignedNotification;
import com.brineren.confluence.workflow.mywork.notification.task.TaskUpdatedNotification;
import com.brineren.workflow.event.ContentAssignEvent;
import com.brineren.workflow.event.ContentUnassignEvent;
import com.brineren.workflow.event.TaskAssignEvent;
import com.brineren.workflow.event.TaskCompleteEvent;
import com.brineren.workflow.event.TaskDueDateExpiredEvent;
import com.brineren.workflow.event.TaskUpdatedEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Component;

/**
 * Turns workflow events into in-app notifications: an assignment goes to the user assigned; every other event
 * (unassignments, state changes, task completions, updates and expired due dates) goes to the watchers of the page
 * (or its space) who may view it and keep in-app notifications for watched pages on.
 */
@Component
public class MyworkNotificationListener extends WorkflowsListener {

    /**
     * Application id attached to every notification this listener creates.
     */
    private static final String APPLICATION = "com.brineren.workflow";

    private final NotificationService notificationService;
    private final AdhocNotificationService adhocNotificationService;
    private final WorkflowUserSettingsManager workflowUserSettingsManager;
    /**
     * Jackson 1 mapper that turns each user's metadata bean into a JSON tree for the notification.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    public MyworkNotificationListener(@ComponentImport EventPublisher eventPublisher,
                                      @ComponentImport NotificationService notificationService,
                                      AdhocNotificationService adhocNotificationService,
                                      WorkflowUserSettingsManager workflowUserSettingsManager) {
        super(eventPublisher);
        this.notificationService = notificationService;
        this.adhocNotificationService = adhocNotificationService;
        this.workflowUserSettingsManager = workflowUserSettingsManager;
    }

    @EventListener
    public void stateAssigned(ContentAssignEvent event) {
        // Goes only to the assignee; a blank assignee name means nothing is sent.
        send(new StateAssigneeNotification(event), assignee(event.getAssignment().getAssignee()));
    }

    @EventListener
    public void stateUnassigned(ContentUnassignEvent event) {
        send(new StateUnassignNotification(event), watchers(event.getContent()));
    }

    @EventListener
    public void stateChanged(StateTransitionEvent event) {
        send(new StateChangeNotification(event), watchers(event.getContent()));
    }

    @EventListener
    public void taskAssigned(PageTaskAssignEvent event) {
        // Page and blog post assignments both go through notifyAssignee, which reads the assignee
        // from the event's assignment.
        notifyAssignee(event);
    }

    @EventListener
    public void taskAssigned(BlogPostTaskAssignEvent event) {
        notifyAssignee(event);
    }

    @EventListener
    public void taskUnassigned(PageTaskUnassignEvent event) {
        send(new TaskUnassignedNotification(event), watchers(event.getContent()));
    }

    @EventListener
    public void taskUnassigned(BlogPostTaskUnassignEvent event) {
        send(new TaskUnassignedNotification(event), watchers(event.getContent()));
    }

    @EventListener
    public void taskCompleted(TaskCompleteEvent event) {
        send(new TaskCompletedNotification(event), watchers(event.getContent()));
    }

    @EventListener
    public void taskDueDateExpired(TaskDueDateExpiredEvent event) {
        send(new TaskDueDateExpiredNotification(event), watchers(event.getContent()));
    }

    /**
     * Assignments and unassignments are task updates too; they have their own notifications.
     */
    @EventListener
    public void taskUpdated(TaskUpdatedEvent event) {
        // Skips any TaskAssignEvent that also reaches this listener as a task update, so an
        // assignee is not notified twice.
        if (!(event instanceof TaskAssignEvent)) {
            // The task's comment is passed along as the text of the update.
            send(new TaskUpdatedNotification(event, event.getTask().getComment()), watchers(event.getContent()));
        }
    }

    private void notifyAssignee(TaskAssignEvent event) {
        send(new TaskAssigneeNotification(event), assignee(event.getAssignment().getAssignee()));
    }

    private static Collection<String> assignee(String userName) {
        // A blank name gives an empty set, so send's loop does nothing.
        return StringUtils.isBlank(userName) ? Collections.emptySet() : Collections.singleton(userName);
    }

    private Collection<String> watchers(Object content) {
        // Casts the content to AbstractPage, so content of any other type fails with
        // ClassCastException. Watchers are then filtered by each user's in-app setting, and only
        // their user names are kept.
        return adhocNotificationService.getContentWatchers((AbstractPage) content, null, true, null, Permission.VIEW).stream()
                .filter(workflowUserSettingsManager::isInAppNotifyWatchedPages)
                .map(ConfluenceUser::getName)
                .collect(Collectors.toList());
    }

    private void send(AbstractAdhocNotification notification, Collection<String> userNames) {
        // Read once per send. A trailing '/' is removed, so joining it with a path that starts
        // with '/' gives no double slash.
        String baseUrl = StringUtils.removeEnd(GeneralUtil.getGlobalSettings().getBaseUrl(), "/");
        for (String userName : userNames) {
            // One notification per user name. All users share the same globalId and groupingId,
            // while the item URL and the metadata are built for each user.
            notificationService.createOrUpdate(userName, new NotificationBuilder()
                    .application(APPLICATION)
                    .entity(notification.getEntity())
                    .action(notification.getAction())
                    .title(notification.getTitle())
                    .itemTitle(notification.getItemTitle())
                    .description(notification.getDescription())
                    .url(baseUrl + notification.getUrlPath())
                    .itemUrl(baseUrl + notification.getItemUrlPath(userName))
                    .iconUrl(baseUrl + notification.getIconUrlPath())
                    .globalId(notification.globalId())
                    .groupingId(notification.getGroupingId())
                    .metadata(objectMapper.valueToTree(notification.getMetadata(userName)))
                    .build());
        }
    }
}
