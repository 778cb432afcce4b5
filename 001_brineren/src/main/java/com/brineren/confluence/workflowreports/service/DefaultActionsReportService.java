/*
 * Builds the actions report for the signed-in user. It runs the report's CQL through the shared
 * search, then loads each result row's page. For each page it fills in that user's current
 * actions: first the pending approvals assigned to them, then the open tasks of the page's latest
 * state. The user is identified by user name, compared with the assignee names held on approvals
 * and tasks.
 */
package com.brineren.confluence.workflowreports.service;

import com.atlassian.confluence.api.service.search.CQLSearchService;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActions.services.model.search.ActionTypes;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.documentReport.DocumentReportBuilder;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.restv2.model.documentreport.DocumentReport;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.workflow.model.AssignedApprover;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Each row's actions are what the current user is assigned on the page now: the pending approvals of its state (with
 * whether they have conditions, as the row's approvals say) and its open tasks.
 */
@Component
public class DefaultActionsReportService implements ActionsReportService {

    private final DocumentReportSearch documentReportSearch;
    private final PageManager pageManager;
    private final StateAccessor stateAccessor;
    private final WorkflowAccessor workflowAccessor;
    private final ApprovalManager approvalManager;

    /**
     * The search helper is built here from the injected CQL service and report builder, rather
     * than being injected itself.
     */
    public DefaultActionsReportService(@ComponentImport CQLSearchService cqlSearchService,
                                       @Qualifier("documentReportBuilder") DocumentReportBuilder documentReportBuilder,
                                       @ComponentImport PageManager pageManager, StateAccessor stateAccessor,
                                       WorkflowAccessor workflowAccessor, ApprovalManager approvalManager) {
        this.documentReportSearch = new DocumentReportSearch(cqlSearchService, documentReportBuilder);
        this.pageManager = pageManager;
        this.stateAccessor = stateAccessor;
        this.workflowAccessor = workflowAccessor;
        this.approvalManager = approvalManager;
    }

    @Override
    public DocumentReport generateDocumentReport(String cql, int start, int limit) throws WorkflowException {
        ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Without a signed-in user no assignee could be matched, so the call fails before running
        // any search.
        if (user == null) {
            throw new WorkflowException("the actions report needs a signed-in user");
        }
        DocumentReport report = documentReportSearch.search(cql, start, limit);
        for (WorkflowsReportData row : report.getWorkflowsReportList()) {
            AbstractPage page = pageManager.getAbstractPage(row.getContentData().getId());
            // Rows whose page cannot be loaded keep the actions the report builder gave them.
            if (page != null) {
                row.setActions(getActions(page, user.getName(), row));
            }
        }
        return report;
    }

    /**
     * Approval actions come first, then task actions. A user who appears in several pending
     * assignments of one approval gets one action for each assignment.
     */
    private List<WorkflowsReportData.Action> getActions(AbstractPage page, String userName, WorkflowsReportData row) {
        List<WorkflowsReportData.Action> actions = new ArrayList<>();
        for (DecoratedApprovalCheck approval : approvalManager.getDecoratedApprovalChecks(workflowAccessor.getPageWorkflows(page), false, false)) {
            if (!approval.isPending()) {
                continue;
            }
            for (AssignedApprover assignment : approval.getPendingAssignments()) {
                if (userName.equals(assignment.getAssignee())) {
                    // The approval action has an empty comment and no due date. It is marked as
                    // having conditions when any of the row's approvals with the same name has
                    // one. Its assignment time is 0 when the assignment carries no date.
                    actions.add(new WorkflowsReportData.Action(ActionTypes.APPROVAL, approval.getName(), "",
                            row.getApprovals().stream().anyMatch(data -> approval.getName().equals(data.name) && data.hasCondition), null,
                            assignment.getDate() != null ? assignment.getDate().getTime() : 0,
                            new WorkflowsReportData.AssignerDetails(assignment.getPerformer())));
                }
            }
        }
        // Tasks are taken only from the latest state, so tasks of earlier states never appear.
        PageState state = stateAccessor.getLatestState(page);
        if (state != null) {
            for (PageTask task : state.getTasks()) {
                Assignment assignment = task.getLastAssignment();
                // Only the task's last assignment counts, so a task reassigned away from this user
                // gives them no action.
                if (!task.isCompleted() && assignment != null && userName.equals(assignment.getAssignee())) {
                    // The due time is null when the task has no current due date or that due date
                    // is empty. The assignment time falls back to 0, as it does for approvals.
                    actions.add(new WorkflowsReportData.Action(ActionTypes.TASK, task.getName(), task.getComment(), false,
                            task.getCurrentDueDate() != null && task.getCurrentDueDate().getDueDate() != null
                                    ? task.getCurrentDueDate().getDueDate().getTime() : null,
                            assignment.getDate() != null ? assignment.getDate().getTime() : 0,
                            new WorkflowsReportData.AssignerDetails(assignment.getPerformer())));
                }
            }
        }
        return actions;
    }
}
