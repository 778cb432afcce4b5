/*
 * Notifies content watchers when a workflow state expires. stateExpiredEvent checks the
 * STATE_EXPIRED setting for the content's space and works out which Confluence permission
 * recipients need. It then builds one StateExpiredNotification and publishes its SLACK body to the
 * watchers' joined user keys. Finally it emails the same watchers, passing that permission along.
 * getConfluencePermissionRequired combines the page's workflows from WorkflowAccessor with the
 * space's history visibility from WorkflowConfigurationManager.
 */
package com.brineren.confluence.adhoc.notification.listener;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.security.Permission;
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
import com.brineren.confluence.adhoc.notification.model.StateExpiredNotification;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowsNotificationPublisher;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.workflow.event.StateExpireEvent;
import com.brineren.workflow.model.State;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class StateNotificationListener extends WorkflowsListener {
    protected final WorkflowNotificationConfigManager workflowNotificationConfigManager;
    protected final AdhocNotificationService adhocNotificationService;
    protected final UserAccessor userAccessor;

    protected final WorkflowAccessor workflowAccessor;

    protected final WorkflowConfigurationManager workflowConfigurationManager;

    protected final WorkflowsNotificationPublisher workflowsNotificationPublisher;

    public StateNotificationListener(@ComponentImport EventPublisher eventPublisher,
                                     WorkflowNotificationConfigManager workflowNotificationConfigManager,
                                     AdhocNotificationService adhocNotificationService,
                                     @ComponentImport UserAccessor userAccessor,
                                     WorkflowAccessor workflowAccessor,
                                     WorkflowConfigurationManager workflowConfigurationManager,
                                     WorkflowsNotificationPublisher workflowsNotificationPublisher) {
        super(eventPublisher);
        this.workflowNotificationConfigManager = workflowNotificationConfigManager;
        this.adhocNotificationService = adhocNotificationService;
        this.userAccessor = userAccessor;
        this.workflowsNotificationPublisher = workflowsNotificationPublisher;
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.workflowAccessor = workflowAccessor;
    }

    @EventListener
    public void stateExpiredEvent(StateExpireEvent event) {
        // Content must be an AbstractPage; any other content type throws ClassCastException here,
        // before the setting is checked.
        AbstractPage page = (AbstractPage) event.getContent();
        if (workflowNotificationConfigManager.isNotificationEnabled(NotificationType.STATE_EXPIRED, page.getSpaceKey())) {
            State state = event.getState();
            // Computed before the notification is built but used only for the email; the publish
            // call receives no permission.
            Permission requiredPermission = getConfluencePermissionRequired(page, state);
            StateExpiredNotification notification = new StateExpiredNotification();
            notification.setEntityId(event.getContent().getId());
            notification.addContextProperty("stateName", state.getName());
            notification.addContextProperty("pageTitle", page.getTitle());
            notification.addContextProperty("pagePath", page.getUrlPath());
            notification.addContextProperty("activityDescription", "com.brineren.state.notification.expired.description");
            notification.addContextProperty("slackActivityDescription", "com.brineren.state.notification.slack.expired.description");
            // One watcher lookup feeds both the publish call and the email, so both channels
            // address the same users.
            Set<ConfluenceUser> watchers = adhocNotificationService.getContentWatchers(page, null, true, null, null);
            // User keys are joined with commas in the set's iteration order. Watchers with keys
            // "k1" and "k2" give "k1,k2", and an empty watcher set gives an empty string.
            workflowsNotificationPublisher.publish(notification.getSubject(), notification.getBody(Notification.MessageSystem.SLACK), watchers.stream().map(ConfluenceUser::getKey).map(UserKey::getStringValue).collect(Collectors.joining(",")), page);
            adhocNotificationService.sendEmail(notification, watchers, requiredPermission, null);
        }
    }

    /**
     * Returns EDIT only when all four conditions hold: the page has workflows, they require final
     * approval, the state is not published, and the space's history visibility is CONTRIBUTORS.
     * Every other case returns VIEW. Example: an unpublished state on a final-approval page in a
     * space with any other visibility gets VIEW, and so does a page with no workflows.
     */
    protected Permission getConfluencePermissionRequired(AbstractPage content, State state) {
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(content);
        if (pageWorkflows != null && pageWorkflows.isRequiresFinalApproval() && !state.isPublished()) {
            WorkflowVisibilityInternal historyVisibility = workflowConfigurationManager.getHistoryVisibility(content.getSpaceKey());
            // With the constant on the left, a null visibility just compares false and falls
            // through to VIEW.
            if (WorkflowVisibilityInternal.CONTRIBUTORS == historyVisibility) {
                return Permission.EDIT;
            }
        }

        return Permission.VIEW;
    }
}
