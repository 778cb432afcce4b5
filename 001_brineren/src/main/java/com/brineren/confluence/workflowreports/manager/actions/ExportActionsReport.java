/*
 * Builds a flat list of export rows for the workflow actions (approvals and tasks) assigned to one
 * user. createReport works out a page size and builds a CQL string from the options and an
 * optional cqlQuery parameter. It asks ActionsReportService for the first page of matching
 * documents, and buildReport then turns each document into one row per action. Each row takes its
 * title, link and space from the page loaded through PageManager, and its dates are formatted by
 * TimerUtils. A WorkflowException, from a blank assignee or a page that cannot be loaded, is
 * logged, and the whole result becomes an empty list.
 */
package com.brineren.confluence.workflowreports.manager.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.util.GeneralUtil;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflowreports.model.ExportWorkflowActionsReportEntry;
import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;
import com.brineren.confluence.workflowreports.service.ActionsReportService;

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
public class ExportActionsReport implements WorkflowActionsReportManager {
    private static final Logger log = LoggerFactory.getLogger(ExportActionsReport.class);
    /**
     * Page size used when the options give no items-per-page value.
     */
    private static final int LIMIT = 20;
    /**
     * Every query starts with this clause, and each further filter is appended after it with AND.
     */
    private static final String REPORT_CQL_FILTER = "awphasworkflow=true";
    private static final String CQL_QUERY_PARAM = "cqlQuery";
    private final PageManager pageManager;

    private final ActionsReportService actionsReportService;

    public ExportActionsReport(PageManager pageManager, ActionsReportService actionsReportService) {
        this.pageManager = pageManager;
        this.actionsReportService = actionsReportService;
    }

    @Override
    public List<ExportWorkflowActionsReportEntry> createReport(WorkflowActionsReportOptions options, Map<String, Object> parameters) {
        int start = 0;
        // Blank gives 20 and "50" gives 50. A non-numeric value throws NumberFormatException,
        // which the catch below does not handle because it only catches WorkflowException.
        int limit = StringUtils.isNotBlank(options.getNumberOfItemsPerPage()) ? Integer.parseInt(options.getNumberOfItemsPerPage()) : LIMIT;
        try {
            // Start is fixed at 0, so only the first page of at most limit documents is exported.
            DocumentReport report = actionsReportService.generateDocumentReport(buildCqlQuery(options, parameters), start, limit);
            return buildReport(report);

        } catch (WorkflowException e) {
            // Only the message is logged, so callers get the same empty list for a failure as for
            // a search with no matches.
            log.error(e.getMessage());
            return new ArrayList<>();
        }
    }

    private String buildCqlQuery(WorkflowActionsReportOptions options, Map<String, Object> parameters) throws WorkflowException {
        // The query always ends with an assignee clause, so a blank assignee is rejected before
        // any query text is built.
        if (StringUtils.isBlank(options.getAssignee())) {
            throw new WorkflowException("parameter assignee is required");
        }
        // With states ["Draft","Review"] the joiner renders state IN ("Draft","Review"). With no
        // states it would still render state IN (""), which is why the isEmpty checks below decide
        // whether it is appended.
        StringJoiner stateJoiner = new StringJoiner("\",\"", "state IN (\"", "\")");
        options.getStates().forEach(state -> stateJoiner.add(escapeCqlValue(state)));
        StringJoiner workflowJoiner = new StringJoiner("\",\"", "workflowname IN (\"", "\")");
        options.getWorkflows().forEach(workflow -> workflowJoiner.add(escapeCqlValue(workflow)));
        String cqlQuery = REPORT_CQL_FILTER;

        // The cqlQuery parameter is appended in parentheses, so it must already be valid CQL; a value
        // that is not a String throws ClassCastException.
        cqlQuery = StringUtils.isNotBlank((String) parameters.get(CQL_QUERY_PARAM)) ? cqlQuery + " AND (" + parameters.get(CQL_QUERY_PARAM) + ")" : cqlQuery;
        cqlQuery = !options.getStates().isEmpty() ? cqlQuery + " AND " + stateJoiner : cqlQuery;
        cqlQuery = !options.getWorkflows().isEmpty() ? cqlQuery + " AND " + workflowJoiner : cqlQuery;
        String assignee = escapeCqlValue(options.getAssignee());
        // The assignee is matched on both the approval field and the task field, joined by OR
        // inside parentheses so the AND chain stays intact. With states ["Draft"], no workflows,
        // no cqlQuery and assignee user1, the result is awphasworkflow=true AND state IN ("Draft")
        // AND (<approval field> IN ("user1") OR <task field> IN ("user1")).
        cqlQuery = cqlQuery + " AND (" + ActionTypes.APPROVAL.getCqlField() + " IN (\"" + assignee + "\") OR " + ActionTypes.TASK.getCqlField() + " IN (\"" + assignee + "\"))";
        return cqlQuery;

    }

    // Escapes backslashes and double quotes so a value stays inside its quoted CQL literal
    private static String escapeCqlValue(String value) {
        // StringJoiner.add appends a null element as the text "null", so a null state or workflow
        // becomes that literal value.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Rows keep the order in which the service returned the documents. One failing document throws
     * out of the loop and discards the rows already built.
     */
    private List<ExportWorkflowActionsReportEntry> buildReport(DocumentReport results) throws WorkflowException {
        List<ExportWorkflowActionsReportEntry> report = new ArrayList<>();

        for (WorkflowsReportData result : results.getWorkflowsReportList()) {
            report.addAll(buildEntry(result));
        }

        return report;
    }

    private List<ExportWorkflowActionsReportEntry> buildEntry(WorkflowsReportData result) throws WorkflowException {
        AbstractPage page = pageManager.getAbstractPage(result.getContentData().getId());
        if (page == null) {
            // A page that cannot be loaded aborts the whole report instead of being skipped.
            throw new WorkflowException("There was an error while creating the report.");
        }
        // The page lookup runs before this check, so a missing page fails even for a document with
        // no actions.
        if (result.getActions() == null || result.getActions().isEmpty()) {
            return Collections.EMPTY_LIST;
        }

        return result.getActions().stream().map(action -> {
            String description = "";
            String duedate = "";
            // Approvals get only the "(conditional)" marker and never a due date. Every other type
            // gets its details in parentheses plus a due date taken from epoch milliseconds.
            if (action.getType().equals(ActionTypes.APPROVAL)) {
                if (action.getHasCondition()) {
                    description = "(conditional)";
                }
            } else {
                description = StringUtils.isNotBlank(action.getDetails()) ? "(" + action.getDetails() + ")" : description;
                if (action.getDueDate() != null) {
                    duedate = TimerUtils.parseDateWithConfluenceDateFormat(new Date(action.getDueDate()));
                }
            }

            // An assignment date of 0 is treated as unset and exported as an empty string. The
            // page link is the trimmed base URL followed by the page's URL path.
            return ExportWorkflowActionsReportEntry.builder()
                    .action(action.getType().name())
                    .name(action.getName())
                    .description(description)
                    .assignedBy(action.getAssignerDetails().getUsername())
                    .assignmentDate(action.getAssignmentDate() != 0 ? TimerUtils.parseDateWithConfluenceDateFormat(new Date(action.getAssignmentDate())) : "")
                    .dueDate(duedate)
                    .pageTitle(page.getTitle())
                    .pageLink(getBaseUrl() + page.getUrlPath())
                    .spaceName(page.getSpace().getName())
                    .build();
        }).collect(Collectors.toList());
    }
    /**
     * Removes one trailing slash, so "base/" becomes "base" before the page path is appended. A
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
