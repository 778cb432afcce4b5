/*
 * Turns workflow administration events into audit records. Each listener method takes one event
 * type and builds an AuditRecord, or a SpaceAuditRecord carrying the event's space for
 * space-scoped changes. It then hands that record to the AuditService. Template, link and unlink
 * records use the workflow's name as description and carry no value maps, while states
 * initialization and notification records carry only new values. The handlers keep no state of
 * their own between events.
 */
package com.brineren.confluence.workflow.audit.listener;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.util.WorkflowsListener;
import com.brineren.confluence.workflow.audit.model.AuditRecord;
import com.brineren.confluence.workflow.audit.model.SpaceAuditRecord;
import com.brineren.confluence.workflow.audit.service.AuditService;
import com.brineren.workflow.event.admin.SpaceWorkflowLinkedEvent;
import com.brineren.workflow.event.admin.SpaceWorkflowNotificationConfigurationUpdatedEvent;
import com.brineren.workflow.event.admin.SpaceWorkflowStatesInitializationEvent;
import com.brineren.workflow.event.admin.SpaceWorkflowUnlinkedEvent;
import com.brineren.workflow.event.admin.WorkflowNotificationConfigurationUpdatedEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateDeletedEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateDisabledEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateEditedEvent;
import com.brineren.workflow.event.admin.WorkflowTemplateEnabledEvent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Audits the administrative changes of workflows: global templates, the templates linked to a space, a space's
 * states initialization, and the notification settings, global and per space. The event name of each record is the
 * name of the event without "Event".
 */
@Component
public class WorkflowAuditListener extends WorkflowsListener {

    /**
     * Receives every record this listener builds; storing or forwarding them is left to the
     * service.
     */
    private final AuditService auditService;

    /**
     * The publisher is only handed to the WorkflowsListener base; the handlers below use nothing
     * but the audit service.
     */
    public WorkflowAuditListener(@ComponentImport EventPublisher eventPublisher, AuditService auditService) {
        super(eventPublisher);
        this.auditService = auditService;
    }

    @EventListener
    public void templateEdited(WorkflowTemplateEditedEvent event) {
        // AuditRecord stamps its creation time in the constructor, so the entry is dated when this
        // handler runs; the summary key becomes "awp.auditlog.event.WorkflowTemplateEdited".
        auditService.addRecord(new AuditRecord("WorkflowTemplateEdited", event.getWorkflow().getName(), null, null));
    }

    @EventListener
    public void templateDeleted(WorkflowTemplateDeletedEvent event) {
        auditService.addRecord(new AuditRecord("WorkflowTemplateDeleted", event.getWorkflow().getName(), null, null));
    }

    @EventListener
    public void templateEnabled(WorkflowTemplateEnabledEvent event) {
        auditService.addRecord(new AuditRecord("WorkflowTemplateEnabled", event.getWorkflow().getName(), null, null));
    }

    @EventListener
    public void templateDisabled(WorkflowTemplateDisabledEvent event) {
        auditService.addRecord(new AuditRecord("WorkflowTemplateDisabled", event.getWorkflow().getName(), null, null));
    }

    @EventListener
    public void spaceWorkflowLinked(SpaceWorkflowLinkedEvent event) {
        // Space records keep the event's space beside the workflow name, so links and unlinks of
        // the same template are told apart per space.
        auditService.addRecord(new SpaceAuditRecord(event.getSpace(), "SpaceWorkflowLinked", event.getWorkflow().getName(), null, null));
    }

    @EventListener
    public void spaceWorkflowUnlinked(SpaceWorkflowUnlinkedEvent event) {
        auditService.addRecord(new SpaceAuditRecord(event.getSpace(), "SpaceWorkflowUnlinked", event.getWorkflow().getName(), null, null));
    }

    @EventListener
    public void spaceStatesInitialized(SpaceWorkflowStatesInitializationEvent event) {
        Map<String, String> newValues = new HashMap<>();
        // The value maps hold only strings, so the override flag is stored as the text "true" or
        // "false".
        newValues.put("state", event.getStateName());
        newValues.put("override", Boolean.toString(event.isOverride()));
        auditService.addRecord(new SpaceAuditRecord(event.getSpace(), "SpaceWorkflowStatesInitialization", null, null, newValues));
    }

    /**
     * Also receives the space variant, which extends the global event.
     */
    @EventListener
    public void notificationConfigurationUpdated(WorkflowNotificationConfigurationUpdatedEvent event) {
        // A single-entry unmodifiable map, keyed by the notification type with the new config
        // value as its value.
        Map<String, String> newValues = Collections.singletonMap(event.getNotificationType(), event.getConfigValue());
        // The space event reaches this same handler because it extends the global one; this check
        // sends it to a space record, and without it a space change would be logged as a global
        // one with no space.
        if (event instanceof SpaceWorkflowNotificationConfigurationUpdatedEvent) {
            auditService.addRecord(new SpaceAuditRecord(((SpaceWorkflowNotificationConfigurationUpdatedEvent) event).getSpace(),
                    "SpaceWorkflowNotificationConfigurationUpdated", null, null, newValues));
        } else {
            auditService.addRecord(new AuditRecord("WorkflowNotificationConfigurationUpdated", null, null, newValues));
        }
    }
}
