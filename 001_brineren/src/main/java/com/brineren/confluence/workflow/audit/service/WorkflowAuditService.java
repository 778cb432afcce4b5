/*
 * Sends workflow audit records to Confluence's audit service and reads stored legacy records back
 * through WorkflowAuditLogDao. addRecord maps a record with WorkflowAuditMapper and submits the
 * resulting event, unless its new values hold a blank "value" entry. getLegacyRecords passes the
 * space key straight to the DAO, which reads a space's own store or the shared one.
 */
package com.brineren.confluence.workflow.audit.service;

import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflow.audit.dao.WorkflowAuditLogDao;
import com.brineren.confluence.workflow.audit.mapper.WorkflowAuditMapper;
import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.confluence.workflow.audit.model.AuditRecord;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class WorkflowAuditService implements AuditService {

	private final com.atlassian.audit.api.AuditService confluenceAuditService;
	private final WorkflowAuditMapper workflowAuditMapper;
	private final WorkflowAuditLogDao workflowAuditLogDao;

	public WorkflowAuditService(
			@ComponentImport final com.atlassian.audit.api.AuditService confluenceAuditService,
			@ComponentImport @Qualifier("globalSettingsManager") final GlobalSettingsManager globalSettingsManager,
			final WorkflowAuditLogDao workflowAuditLogDao,
			final ComalaI18nBean comalaI18nBean
	) {
		this.confluenceAuditService = confluenceAuditService;
		this.workflowAuditLogDao = workflowAuditLogDao;
		// The mapper is created here from the injected settings manager and i18n bean rather than
		// injected itself, so each service instance has its own mapper.
		workflowAuditMapper = new WorkflowAuditMapper(globalSettingsManager, comalaI18nBean);
	}

	@Override
	public void addRecord(final AuditRecord auditRecord) {

		// A record is skipped only when its new values contain the key "value" mapped to null,
		// empty or whitespace. For example, {"value"=" "} is dropped, while {"name"="x"} and null
		// new values are both audited.
		if(auditRecord.getNewValues() == null
				|| !auditRecord.getNewValues().containsKey("value")
				|| auditRecord.getNewValues().containsKey("value") && StringUtils.isNotBlank(auditRecord.getNewValues().get("value"))) {

			confluenceAuditService.audit(workflowAuditMapper.toAuditEvent(auditRecord));
		}
	}

	@Override
	public List<AuditLegacyRecord> getLegacyRecords(@Nullable final String spaceKey) {
		// A null or blank space key makes the DAO read the shared context instead of a space's
		// own.
		return workflowAuditLogDao.getAuditLogRecords(spaceKey);
	}
}
