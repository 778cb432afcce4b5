/*
 * Reacts to read-acknowledgement and content-removal events. It notifies users when a read
 * acknowledgement is created or goes overdue, removes the per-user read-ack records when a page or
 * blog post is removed, and records a completion activity when an acknowledgement is completed.
 * Both notification handlers first check the READ_CONFIRMATION setting for the page's space. They
 * then build a notification carrying the page title, the path and two message keys, publish a
 * Slack-body message addressed to a comma-separated list of user keys, and send emails. The
 * overdue handler finds its recipients by searching the page's records that are still pending.
 */
package com.brineren.confluence.readack.listener;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostRemoveEvent;
import com.atlassian.confluence.event.events.content.page.PageRemoveEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserKey;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.Notification;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.ReadAckCreatedNotification;
import com.brineren.confluence.adhoc.notification.model.ReadAckCreatedOverdueNotification;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.activity.ReadAckActivityManager;
import com.brineren.confluence.readack.activity.ReadAckCompletedActivityModel;
import com.brineren.confluence.readack.events.ReadAckOverdueNotificationEvent;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.service.ReadAckManager;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.WorkflowsNotificationPublisher;
import com.brineren.workflow.event.readack.ReadAckCompletedEvent;
import com.brineren.workflow.event.readack.ReadAckCreatedEvent;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ReadAckListener extends WorkflowsListener
{

    private static final Logger log = LoggerFactory.getLogger(ReadAckListener.class);

    private final AdhocNotificationService adhocNotificationService;
    private final ReadAckActivityManager readAckActivityManager;
    private final ReadAckManager readAckManager;
    private final ReadAckRecordAccessor readAckRecordAccessor;
    private final UserAccessor userAccessor;
    private final WorkflowNotificationConfigManager workflowNotificationConfigManager;
    private final WorkflowsNotificationPublisher workflowsNotificationPublisher;

    public ReadAckListener(@ComponentImport EventPublisher eventPublisher,
                           AdhocNotificationService adhocNotificationService,
              ReadAckManager readAckManager,
              ReadAckActivityManager readAckActivityManager,
              ReadAckRecordAccessor readAckRecordAccessor,
              @ComponentImport UserAccessor userAccessor,
              WorkflowNotificationConfigManager workflowNotificationConfigManager,
              WorkflowsNotificationPublisher workflowsNotificationPublisher
    )
    {
        // The EventPublisher is only handed to the WorkflowsListener superclass; this class keeps
        // no field for it.
        super(eventPublisher);
        this.adhocNotificationService = adhocNotificationService;
        this.readAckManager = readAckManager;
        this.readAckActivityManager = readAckActivityManager;
        this.readAckRecordAccessor = readAckRecordAccessor;
        this.userAccessor = userAccessor;
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
        this.workflowsNotificationPublisher = workflowsNotificationPublisher;
    }

    @EventListener
    public void notifyReadAckCreated(ReadAckCreatedEvent event)
    {
        // The content is cast to AbstractPage without a check, so content of any other type raises
        // ClassCastException here.
        AbstractPage page = (AbstractPage) event.getContent();

        // When read confirmation notifications are off for the space, nothing is sent, neither the
        // Slack message nor email.
        if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.READ_CONFIRMATION, page.getSpaceKey()))
        {
            ReadAckCreatedNotification notification = new ReadAckCreatedNotification();
            notification.setEntityId(page.getId());
            notification.addContextProperty("pageTitle", page.getTitle());
            notification.addContextProperty("pagePath", page.getUrlPath());
            // Both description values are message-key strings rather than display text. They are
            // stored as context properties alongside the title and path.
            notification.addContextProperty("activityDescription", "readack.notification.created.description");
            notification.addContextProperty("slackActivityDescription", "readack.notification.slack.created.description");

            Set <ConfluenceUser> users = event.getUsers();
            // Recipients are sent as user key strings joined by commas, so keys keyA and keyB
            // become "keyA,keyB". The order follows the set's iteration order. The same user set
            // is then passed to sendEmail.
            workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK), users.stream().map(ConfluenceUser::getKey).map(UserKey::getStringValue).collect(Collectors.joining(",")), page);
            adhocNotificationService.sendEmail(notification, users);
        }
    }

    @EventListener
    public void cleanReadAckInfo(PageRemoveEvent event)
    {
        try
        {
            // This delegates to the shared private method. Any exception is logged here and does
            // not leave the handler.
            cleanReadAckInfo(event.getPage());
        }
        catch (Exception e)
        {
            log.error("There was an error while processing event: " + event, e);
        }
    }

    @EventListener
    public void cleanReadAckInfo(BlogPostRemoveEvent event)
    {
        try
        {
            // This works the same way as the page handler but takes the blog post from the event.
            // Errors are logged and not rethrown.
            cleanReadAckInfo(event.getBlogPost());
        }
        catch (Exception e)
        {
            log.error("There was an error while processing event: " + event, e);
        }
    }

    @EventListener
    public void notifyReadAckOverdue(ReadAckOverdueNotificationEvent event)
    {
        AbstractPage page = event.getPage();

        if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.READ_CONFIRMATION, page.getSpaceKey()))
        {
            ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
            criteria.setPageId(page.getId());
            // Only users whose own record for this page is still PENDING are selected, so users
            // who have already acknowledged get nothing.
            criteria.setStatus(ReadAckStatusType.UserStatusType.PENDING);

            List <BaseReadAckRecord> readAckRecords = readAckRecordAccessor.search(criteria);
            // The keys are collected into a set, so a user with several pending records for the
            // page appears once.
            Set <String> userKeys = readAckRecords.stream().map(BaseReadAckRecord::getUserKey).collect(Collectors.toSet());
            // The same keys are resolved to users through UserAccessor to form the email recipient
            // set.
            Set <ConfluenceUser> users = userKeys.stream().map(UserKey::new).map(userAccessor::getUserByKey).collect(Collectors.toSet());

            ReadAckCreatedOverdueNotification notification = new ReadAckCreatedOverdueNotification();
            notification.setEntityId(page.getId());
            notification.addContextProperty("pageTitle", page.getTitle());
            notification.addContextProperty("pagePath", page.getUrlPath());
            notification.addContextProperty("activityDescription", "readack.notification.duedate.expired.description");
            notification.addContextProperty("slackActivityDescription", "readack.notification.slack.duedate.expired.description");

            // Slack gets the raw key strings while email gets the resolved users. Both come from
            // the same pending-record search.
            workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK), String.join(",", userKeys), page);
            adhocNotificationService.sendEmail(notification, users);
        }
    }

    /**
     * Both removal handlers share this method. Removing the user records is left entirely to
     * ReadAckManager.
     */
    private void cleanReadAckInfo(AbstractPage abstractPage)
    {
        readAckManager.removeReadAckUserRecords(abstractPage);
    }

    @EventListener
    public void addReadAckCompletedStats(ReadAckCompletedEvent event)
    {
        // The activity stores the acknowledgement timestamp and the content's version at the time
        // of the event. It is attached to the content cast to AbstractPage, with no type check.
        readAckActivityManager.addReadAckActivity((AbstractPage) event.getContent(), new ReadAckCompletedActivityModel(event.getAckTimestamp(), event.getContent()
                                                                                                                            .getVersion()));
    }
}
