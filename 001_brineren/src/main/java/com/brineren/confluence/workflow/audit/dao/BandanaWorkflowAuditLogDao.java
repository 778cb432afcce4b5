/*
 * Reads the legacy workflow audit log, which is stored as one JSON string in Confluence's Bandana
 * key-value store. The space key decides which Bandana context is read. The read method turns the
 * stored string into a new list of legacy records and returns an empty list when nothing or only
 * whitespace is stored.
 */
package com.brineren.confluence.workflow.audit.dao;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.bandana.KeyedBandanaContext;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.adhoc.dao.BrinerenBandanaContext;
import com.brineren.confluence.util.JsonSerialiserUtil;
import com.brineren.confluence.workflow.audit.model.AuditLegacyRecord;
import com.brineren.confluence.workflow.audit.model.WorkflowAuditLegacyRecord;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class BandanaWorkflowAuditLogDao implements WorkflowAuditLogDao {

	/**
	 * Key under which the JSON list is stored, the same key in every context, so the context alone
	 * separates one space's log from the shared log.
	 */
	public static final String WORKFLOW_AUDIT_LOG_KEY = "com.brineren.adocworkflows.auditlog";
	private final BandanaManager bandanaManager;
	private final JsonSerialiserUtil<WorkflowAuditLegacyRecord> auditRecordSerialiser = new JsonSerialiserUtil<>(WorkflowAuditLegacyRecord.class);

	public BandanaWorkflowAuditLogDao(@ComponentImport BandanaManager bandanaManager) {
		this.bandanaManager = bandanaManager;
	}

	@Override
	public List<AuditLegacyRecord> getAuditLogRecords(final String spaceKey) {

		final BandanaContext context = this.makeContext(spaceKey);
		// The cast expects the stored value under this key to be a JSON string.
		final String json = (String) this.bandanaManager.getValue(context, WORKFLOW_AUDIT_LOG_KEY);
		if (StringUtils.isNotBlank(json)) {
			// Copies the deserialised records into a fresh list typed as AuditLegacyRecord, so
			// callers get a list of the interface type.
			final List<AuditLegacyRecord> recordList = Lists.newArrayList();
			recordList.addAll(this.auditRecordSerialiser.deserialiseList(json));
			return recordList;
		}

		// A missing or blank stored value yields an empty list rather than null.
		return Lists.newArrayList();
	}

	/**
	 * A null or blank space key reads from the shared BRINEREN_CONTEXT; any other key reads from
	 * that space's own context.
	 */
	private KeyedBandanaContext makeContext(final String spaceKey) {
		return StringUtils.isNotBlank(spaceKey) ? new ConfluenceBandanaContext(spaceKey)
				: BrinerenBandanaContext.BRINEREN_CONTEXT;
	}
}
