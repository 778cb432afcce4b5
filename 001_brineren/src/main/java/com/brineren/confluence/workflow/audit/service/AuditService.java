/*
 * Defines workflow auditing: addRecord reports one record, and getLegacyRecords reads stored
 * legacy records for a space key that may be null.
 */
package com.brineren.confluence.workflow.audit.service;

import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.confluence.workflow.audit.model.AuditRecord;

import java.util.List;

import javax.annotation.Nullable;

public interface AuditService {

    void addRecord(AuditRecord auditRecord);

    List<AuditLegacyRecord> getLegacyRecords(@Nullable String spaceKey);
}
