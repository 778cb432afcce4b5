package com.brineren.confluence.workflow.audit.dao;

import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;

import java.util.List;

/**
 * Reads the legacy audit log entries of a space, or the global ones for a blank space key.
 */
public interface WorkflowAuditLogDao {

    List<AuditLegacyRecord> getAuditLogRecords(String spaceKey);
}
