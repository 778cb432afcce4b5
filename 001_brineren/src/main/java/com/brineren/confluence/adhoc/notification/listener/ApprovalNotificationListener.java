/*
 * Sends approval-assignment notifications. Page and blog post approval events both go to
 * processAssignedEvent, which checks the APPROVAL_ASSIGNMENT setting for the content's space. When
 * the setting is on, it resolves the assignee and builds one ApprovalAssignedNotification. It then
 * publishes the notification's SLACK body through WorkflowsNotificationPublisher and emails it
 * through AdhocNotificationService. The EventPublisher is only passed to the WorkflowsListener
 * superclass.
 */
package com.brineren.confluence.adhoc.notification.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.brineren.confluence.adhoc.notification.AdhocNotificationService;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.ApprovalAssignedNotification;
import com.brineren.confluence.adhoc.notification.model.Notification;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.WorkflowsNotificationPublisher;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.workflow.event.approval.ApprovalAssignedEvent;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
public class ApprovalNotificationListener extends WorkflowsListener {
    protected final WorkflowNotificationConfigManager workflowNotificationConfigManager;
    protected final AdhocNotificationService adhocNotificationService;
    protected final UserAccessor userAccessor;
    protected final WorkflowsNotificationPublisher workflowsNotificationPublisher;

    protected final DarkFeatureManager darkFeatureManager;

    public ApprovalNotificationListener(@ComponentImport EventPublisher eventPublisher,
                                        WorkflowNotificationConfigManager workflowNotificationConfigManager,
                                        AdhocNotificationService adhocNotificationService,
                                        @ComponentImport UserAccessor userAccessor,
                                        WorkflowsNotificationPublisher workflowsNotificationPublisher,
                                        @ComponentImport DarkFeatureManager darkFeatureManager) {
        super(eventPublisher);
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
        this.adhocNotificationService = adhocNotificationService;
        this.userAccessor = userAccessor;
        this.workflowsNotificationPublisher = workflowsNotificationPublisher;
        this.darkFeatureManager = darkFeatureManager;
    }


    @EventListener
    public void pageApprovalAssignedEvent(PageApprovalAssignedEvent event) {
        processAssignedEvent(event);
    }


    @EventListener
    public void blogPostApprovalAssignedEvent(BlogPostApprovalAssignedEvent event) {
        processAssignedEvent(event);
    }

    /**
     * The event content is cast to AbstractPage, so content of any other type throws
     * ClassCastException before the setting is checked.
     */
    protected void processAssignedEvent(ApprovalAssignedEvent event) {
        AbstractPage page = (AbstractPage) event.getContent();
        if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.APPROVAL_ASSIGNMENT, page.getSpaceKey())) {
            String assignee = event.getAssignment().getAssignee();
            ConfluenceUser assigneeUser = null;
            String assigneeKey = null;
            // A blank assignee name skips the lookup, and an unknown name returns no user. In both
            // cases assigneeUser and assigneeKey stay null, and they are still passed to
            // composeEmail, the publisher and the email set.
            if (StringUtils.isNotBlank(assignee)) {
                assigneeUser = userAccessor.getUserByName(assignee);
                if (assigneeUser != null) {
                    // The publisher receives the user key string, not the user name.
                    assigneeKey = assigneeUser.getKey().getStringValue();
                }
            }
            ApprovalAssignedNotification notification = composeEmail(page, event, assigneeUser);

            // The SLACK body is published before the email is built and sent, so an exception
            // thrown by publish means no email goes out.
            workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK),assigneeKey, page);
            Set<ConfluenceUser> emailsTo = new HashSet<>();
            emailsTo.add(assigneeUser);
            adhocNotificationService.sendEmail(notification, emailsTo);
        }
    }

    /**
     * Fills the template context with the approval name, the resolved assignee object (possibly
     * null) and the page title. It also adds two description values as plain key strings. The
     * entity id is the page id.
     */
    private ApprovalAssignedNotification composeEmail(AbstractPage page, ApprovalAssignedEvent event, ConfluenceUser assigneeUser) {
        ApprovalAssignedNotification notification = new ApprovalAssignedNotification();
        notification.setEntityId(page.getId());
        notification.addContextProperty("approvalName", event.getApprovalName());
        notification.addContextProperty("assignee", assigneeUser);
        notification.addContextProperty("pageTitle", page.getTitle());
        notification.addContextProperty("activityDescription", "com.brineren.approval.notification.assigned.description");
        notification.addContextProperty("slackActivityDescription", "com.brineren.approval.notification.slack.assigned.description");

        String comment = event.getAssignment().getComment();
        // Blank or whitespace-only comments are left out entirely. Other comments are HTML-escaped
        // before being stored under assignmentNoteHtml, so "a < b" becomes "a &lt; b".
        if (StringUtils.isNotBlank(comment)) {
            notification.addContextProperty("assignmentNoteHtml", HtmlUtils.htmlEscape(comment));
        }
        return notification;
    }
}
