/*
 * Builds a user's report of the pages still awaiting that user's read confirmation. It asks the
 * record accessor for the user's pending records and loads each record's page. Pages that no
 * longer load or that the user may not view are dropped. For each remaining page it reads the
 * stored read-ack configuration to get the status, and then adds one report entry per record, in
 * the order the search returns them.
 */
package com.brineren.confluence.readack.reports;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.activeObjects.accessor.ReadAckRecordAccessor;
import com.brineren.confluence.readack.activeObjects.entity.BaseReadAckRecord;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.model.ReadAckSearchCriteria;
import com.brineren.confluence.readack.model.ReadAckStatusType;
import com.brineren.confluence.readack.reports.model.ReadAckReport;
import com.brineren.confluence.readack.service.ReadAckConfigManager;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds the read confirmation reports.
 */
@Component
public class ReadAckReportManager {
    private static final Logger log = LoggerFactory.getLogger(ReadAckReportManager.class);

    private final ReadAckRecordAccessor readAckRecordAccessor;
    private final ReadAckConfigManager readAckConfigManager;
    private final PageManager pageManager;
    private final PermissionManager permissionManager;

    public ReadAckReportManager(ReadAckRecordAccessor readAckRecordAccessor, ReadAckConfigManager readAckConfigManager,
                                @ComponentImport PageManager pageManager, @ComponentImport PermissionManager permissionManager) {
        this.readAckRecordAccessor = readAckRecordAccessor;
        this.readAckConfigManager = readAckConfigManager;
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
    }

    /**
     * The pages the user is still asked to confirm and may view, oldest request first; the links
     * are relative to the request's context path.
     */
    public ReadAckReport createUserPendingReadAcksReport(ConfluenceUser user, HttpServletRequest request) {
        ReadAckReport report = new ReadAckReport();
        // A null user yields an empty report rather than an error.
        if (user == null) {
            return report;
        }
        // Only the user key and status are set, so the page id stays null and the search spans
        // this user's pending records on every page.
        ReadAckSearchCriteria criteria = new ReadAckSearchCriteria();
        criteria.setUserKey(user.getKey().getStringValue());
        criteria.setStatus(ReadAckStatusType.UserStatusType.PENDING);
        for (BaseReadAckRecord record : readAckRecordAccessor.search(criteria)) {
            AbstractPage page = pageManager.getAbstractPage(record.getPageId());
            // Records whose page is gone or hidden from the user are skipped without logging, so
            // the report can hold fewer entries than there are pending records.
            if (page == null || !permissionManager.hasPermission(user, Permission.VIEW, page)) {
                continue;
            }
            // Status stays null when no configuration is stored or it cannot be read; a read
            // failure is logged and the entry is still added.
            String status = null;
            try {
                ReadAckConfig config = readAckConfigManager.loadReadAckConfig(page);
                status = config != null ? config.status.toString() : null;
            } catch (ReadAckException e) {
                log.error("Cannot read the read confirmation of " + page, e);
            }
            // With a null request the link is the page's bare URL path; otherwise the context path
            // is prefixed to it.
            String contextPath = request != null ? request.getContextPath() : "";
            report.addEntry(new ReadAckReport.Entry(page.getId(), page.getTitle(), page.getSpaceKey(), contextPath + page.getUrlPath(),
                    record.getCreationTimestamp(), record.getDueDateTimestamp(), status));
        }
        return report;
    }
}
