package com.brineren.confluence.workflow.audit.model;

import java.util.Date;

/**
 * An audit log entry kept by the plugin itself, before audit events went to the host's audit log.
 */
public interface AuditLegacyRecord {

    Date getCreated();

    String getUser();

    String getEventName();

    String getDescription();
}
