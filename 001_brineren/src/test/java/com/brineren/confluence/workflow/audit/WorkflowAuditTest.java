/*
 * Checks the plugin's audit output in one test, reading what it records back from the host stub's
 * audit service. Notification setting changes are made through WorkflowNotificationConfigManager.
 * Legacy records are stored as JSON in Bandana under the DOC space and read through
 * WorkflowAuditService. The order of steps matters: the first setter call must leave the log empty
 * for the later count of two events to hold.
 */
package com.brineren.confluence.workflow.audit;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.brineren.confluence.adhoc.notification.WorkflowNotificationConfigManager;
import com.brineren.confluence.adhoc.notification.model.NotificationType;
import com.brineren.confluence.adhoc.notification.model.SpaceNotifications;
import com.brineren.confluence.workflow.HostedPluginTest;
import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.confluence.workflow.audit.service.WorkflowAuditService;

import hoststub.audit.HostAuditService;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The audit log as the host launcher starts the plugin: changed notification settings reach the host's audit log,
 * and the legacy records are read from Bandana.
 */
class WorkflowAuditTest extends HostedPluginTest {

    @Test
    void changedNotificationSettingsAreAuditedAndLegacyRecordsRead() throws Exception {
        start(true, null);
        HostAuditService audit = (HostAuditService) host.get(AuditService.class);
        WorkflowNotificationConfigManager config = bean(WorkflowNotificationConfigManager.class);
        // Setting APPROVAL_ASSIGNMENT to true records nothing, since true is already its value.
        config.setNotificationConfig(NotificationType.APPROVAL_ASSIGNMENT, true);
        assertEquals(List.of(), audit.getEvents(), "an unchanged setting is no change");

        // Turning it off yields a global event with no affected object, changed from null to
        // false; the space change yields a second event naming DOC and its display URL.
        config.setNotificationConfig(NotificationType.APPROVAL_ASSIGNMENT, false);
        config.setSpaceNotificationsMode(new SpaceNotifications(NotificationType.STATE_EXPIRED, SpaceNotifications.Mode.DISABLED), "DOC");
        List<AuditEvent> events = audit.getEvents();
        assertEquals(2, events.size());
        assertEquals("audit.logging.category.comala.workflows", events.get(0).getAuditType().getCategoryI18nKey());
        assertEquals("awp.auditlog.event.WorkflowNotificationConfigurationUpdated", events.get(0).getAuditType().getActionI18nKey());
        ChangedValue changed = events.get(0).getChangedValues().get(0);
        assertEquals("APPROVAL_ASSIGNMENT", changed.getKey());
        assertNull(changed.getFrom());
        assertEquals("false", changed.getTo());
        assertEquals(List.of(), events.get(0).getAffectedObjects());
        assertEquals("awp.auditlog.event.SpaceWorkflowNotificationConfigurationUpdated", events.get(1).getAuditType().getActionI18nKey());
        assertEquals("DOC", events.get(1).getAffectedObjects().get(0).getName());
        assertEquals(host.getBaseUrl() + "/display/DOC", events.get(1).getAffectedObjects().get(0).getUri());

        // The legacy log is a JSON array kept as a string in DOC's Bandana context; created is
        // epoch milliseconds, so 1000 reads back as getTime 1000.
        host.get(BandanaManager.class).setValue(new ConfluenceBandanaContext("DOC"), "com.brineren.adocworkflows.auditlog",
                "[{\"created\":1000,\"user\":\"admin\",\"eventName\":\"SpaceWorkflowLinked\",\"description\":\"Review\"}]");
        List<AuditLegacyRecord> legacy = bean(WorkflowAuditService.class).getLegacyRecords("DOC");
        assertEquals(1, legacy.size());
        assertEquals("SpaceWorkflowLinked", legacy.get(0).getEventName());
        assertEquals(1000, legacy.get(0).getCreated().getTime());
        // A null space key answers an empty list instead of failing.
        assertEquals(List.of(), bean(WorkflowAuditService.class).getLegacyRecords(null));
    }
}
