/*
 * Builds export rows listing each approval on workflow documents with its completed and pending
 * approvers. createReport sends a CQL query built from the options and the optional cqlQuery
 * parameter to ApprovalsReportService and fetches only the first page; unlike the actions report,
 * it applies no assignee filter. buildReport makes one row per approval of each document, filled
 * in from the page found through PageManager and from the latest final state given by
 * StateAccessor. A WorkflowException raised while building rows is rethrown as a RuntimeException,
 * so a page that cannot be loaded fails the whole call.
 */
package com.brineren.confluence.workflowreports.manager.approvals;

import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;
import com.brineren.confluence.workflowreports.model.ExportWorkflowApprovalReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;
import com.brineren.confluence.workflowreports.service.ApprovalsReportService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ExportApprovalsReport implements WorkflowApprovalsReportManager {
    private static final Logger log = LoggerFactory.getLogger(ExportApprovalsReport.class);
    private static final int LIMIT = 20;
    private static final String REPORT_CQL_FILTER = "awphasworkflow=true";
    private static final String CQL_QUERY_PARAM = "cqlQuery";
    public final CQLSearchService cqlSearchService;
    public final PageManager pageManager;
    public final StateAccessor stateAccessor;
    public final WorkflowUserAccessor workflowUserAccessor;
    private final ApprovalsReportService approvalsReportService;

    public ExportApprovalsReport(CQLSearchService cqlSearchService,
                                 PageManager pageManager,
                                 StateAccessor stateAccessor,
                                 WorkflowUserAccessor workflowUserAccessor,
                                 ApprovalsReportService approvalsReportService) {
        this.cqlSearchService = cqlSearchService;
        this.pageManager = pageManager;
        this.stateAccessor = stateAccessor;
        this.workflowUserAccessor = workflowUserAccessor;
        this.approvalsReportService = approvalsReportService;
    }

    @Override
    public List<ExportWorkflowApprovalReportEntry> createReport(WorkflowApprovalsReportOptions options, Map<String, Object> parameters) {
        int start = 0;
        // Blank gives 20. A non-numeric value throws NumberFormatException before any query is
        // built.
        int limit = StringUtils.isNotBlank(options.getNumberOfItemsPerPage()) ? Integer.parseInt(options.getNumberOfItemsPerPage()) : LIMIT;
        // The query is built and the service is called outside the try, since neither step
        // declares WorkflowException here. Start is fixed at 0.
        DocumentReport report = approvalsReportService.generateDocumentReport(buildCqlQuery(options, parameters), start, limit);
        try {
            return buildReport(report);
        } catch (WorkflowException e) {
            // Wraps the checked exception, so the caller gets an unchecked failure instead of a
            // partial or empty list.
            throw new RuntimeException(e);
        }
    }

    private String buildCqlQuery(WorkflowApprovalsReportOptions options, Map<String, Object> parameters) {
        // An empty list would still render as state IN (""), so the isEmpty checks below decide
        // whether each joiner is appended.
        StringJoiner stateJoiner = new StringJoiner("\",\"", "state IN (\"", "\")");
        options.getStates().forEach(state -> stateJoiner.add(escapeCqlValue(state)));
        StringJoiner workflowJoiner = new StringJoiner("\",\"", "workflowname IN (\"", "\")");
        options.getWorkflows().forEach(workflow -> workflowJoiner.add(escapeCqlValue(workflow)));
        String cqlQuery = REPORT_CQL_FILTER;

        // The cqlQuery text is added as-is inside parentheses, so any OR it contains stays grouped
        // under the AND. With no states, workflows ["WF"] and no cqlQuery, the result is
        // awphasworkflow=true AND workflowname IN ("WF").
        cqlQuery = StringUtils.isNotBlank((String) parameters.get(CQL_QUERY_PARAM)) ? cqlQuery + " AND (" + parameters.get(CQL_QUERY_PARAM) + ")" : cqlQuery;
        cqlQuery = !options.getStates().isEmpty() ? cqlQuery + " AND " + stateJoiner : cqlQuery;
        cqlQuery = !options.getWorkflows().isEmpty() ? cqlQuery + " AND " + workflowJoiner : cqlQuery;
        return cqlQuery;
    }

    // Escapes backslashes and double quotes so a value stays inside its quoted CQL literal
    private static String escapeCqlValue(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so a"b becomes a\"b and not a\\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private List<ExportWorkflowApprovalReportEntry> buildReport(DocumentReport results) throws WorkflowException {
        List<ExportWorkflowApprovalReportEntry> report = new ArrayList<>();
        // One failing document throws out of the loop and discards the rows already collected.
        for (WorkflowsReportData result : results.getWorkflowsReportList()) {
            report.addAll(buildEntry(result));
        }
        return report;
    }

    private List<ExportWorkflowApprovalReportEntry> buildEntry(WorkflowsReportData result) throws WorkflowException {
        AbstractPage page = pageManager.getAbstractPage(result.getContentData().getId());
        if (page == null) {
            // A page that cannot be loaded aborts the report instead of being skipped.
            throw new WorkflowException("There was an error while creating the report.");
        }
        // Looked up once per document and shared by all of its rows. When it is null, the approved
        // version and its link are exported as null.
        PageState latestFinalState = stateAccessor.getLatestFinalState(page);

        // The page and state lookups above have already run, so a missing page still fails here
        // even when there are no approvals.
        if (result.getApprovals() == null || result.getApprovals().isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        return result.getApprovals().stream().map(approvalContent -> {
            // Any completed action other than "approved" is labelled "Rejected". The date is a
            // string of epoch milliseconds, and a non-numeric value throws NumberFormatException.
            List<ExportWorkflowApprovalReportEntry.CompletedApprover> approvers = approvalContent.completed.stream()
                    .map(r -> new ExportWorkflowApprovalReportEntry.CompletedApprover(
                            r.user.displayName,
                            r.action.equals("approved") ? "Approved" : "Rejected",
                            TimerUtils.parseDateWithConfluenceDateFormat(new Date(Long.parseLong(r.date)))
                    ))
                    .collect(Collectors.toList());
            // Display names are joined with a comma and no space, and no pending approvers gives
            // an empty string.
            String pendingApprovers = approvalContent.pendingApprovers.stream().map(r -> r.displayName).collect(Collectors.joining(","));

            // A final state at content version 3 gives "v3". The approved version link is built
            // from the page id and the fixed releaseview path, not from that version. Updated and
            // updatedBy fall back to empty strings when the page lacks them.
            return ExportWorkflowApprovalReportEntry.builder()
                    .title(page.getTitle())
                    .pageLink(getBaseUrl() + page.getUrlPath())
                    .approvedVersion(latestFinalState != null ? "v" + latestFinalState.getContentVersion() : null)
                    .approvedVersionLink(latestFinalState != null ? getBaseUrl() + "/pages/releaseview.action?pageId=" + page.getIdAsString() : null)
                    .approval(approvalContent.name)
                    .pendingApprovers(pendingApprovers)
                    .approvedVersionApprovers(approvers)
                    .state(result.getCurrentState())
                    .updated(page.getLastModificationDate() != null ? TimerUtils.parseDateWithConfluenceDateFormat(page.getLastModificationDate()) : "")
                    .updatedBy(page.getLastModifier() != null ? page.getLastModifier().getFullName() : "")
                    .status(approvalContent.status)
                    .build();
        }).collect(Collectors.toList());
    }
    /**
     * Removes one trailing slash, so "base/" becomes "base" before page paths are appended. A
     * blank or null setting is returned unchanged.
     */
    private String getBaseUrl(){
        String domainName =  GeneralUtil.getGlobalSettings().getBaseUrl();
        if(StringUtils.isNotBlank(domainName) && domainName.endsWith("/")) {
            domainName = domainName.substring(0, domainName.length() - 1);
        }
        return domainName;
    }
}
