/*
 * Writes a page's workflow data as index fields. Search queries and report sorting then read these
 * fields back. For the latest version of each page, it picks the first workflow that has states
 * and the latest state of the page. From those it derives names, dates and sets of user keys,
 * adding each as a field. The fields are written in steps, and each step depends on the data found
 * so far. A page without a workflow stops after the has-workflow flag. A page without a state
 * stops after the workflow fields. Only a page with a state gets the expiry, task and approval
 * fields.
 */
package com.brineren.confluence.workflowreports.search;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugins.index.api.Extractor2;
import com.atlassian.confluence.plugins.index.api.FieldDescriptor;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.model.AssignedApprover;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Index extractor that adds a page's workflow data to its index document, for the workflow CQL fields and the report
 * searches: whether it has a workflow, the workflow and state names (lower-cased to search, as they are to sort),
 * when the state started, the next expiry, the last workflow activity, and the user keys of those who approved or
 * rejected the page (in any state), of the pending approval assignees and of the open task assignees of its current
 * state. Dates are epoch milliseconds.
 */
public class WorkflowFieldsExtractor implements Extractor2 {
    private static final Logger log = LoggerFactory.getLogger(WorkflowFieldsExtractor.class);

    /**
     * The query classes in this package search by these constants, so each name here must match
     * the field written under it below.
     */
    public static final String HAS_WORKFLOW = "awphasworkflow";
    public static final String PAGE_STATE = "pagestate";
    public static final String PAGE_STATE_NAME = "pagestateName";
    /**
     * WORKFLOW_NAME holds the lower-cased name that searches match against. WORKFLOW_NAME_SORT
     * holds the name as written.
     */
    public static final String WORKFLOW_NAME = "workflownamehash";
    public static final String WORKFLOW_NAME_SORT = "workflowname";
    public static final String STATE_CHANGED = "statechanged";
    public static final String NEXT_EXPIRATION = "nextexpiration";
    public static final String LAST_WORKFLOW_ACTIVITY = "lastworkflowactivity";
    public static final String APPROVER = "approver";
    public static final String APPROVAL_ASSIGNEE = "approvalAssignee";
    public static final String TASK_ASSIGNEE = "taskAssignee";

    private final WorkflowAccessor workflowAccessor;
    private final StateAccessor stateAccessor;
    private final ApprovalManager approvalManager;
    private final ApprovalAccessor approvalAccessor;
    private final ActivityManager activityManager;
    private final UserAccessor userAccessor;

    public WorkflowFieldsExtractor(WorkflowAccessor workflowAccessor, StateAccessor stateAccessor, ApprovalManager approvalManager,
                                   ApprovalAccessor approvalAccessor, ActivityManager activityManager, UserAccessor userAccessor) {
        this.workflowAccessor = workflowAccessor;
        this.stateAccessor = stateAccessor;
        this.approvalManager = approvalManager;
        this.approvalAccessor = approvalAccessor;
        this.activityManager = activityManager;
        this.userAccessor = userAccessor;
    }

    @Override
    public StringBuilder extractText(Object searchable) {
        // Adds nothing to the page's searchable text. Only the fields from extractFields are
        // written.
        return new StringBuilder();
    }

    @Override
    public Collection<FieldDescriptor> extractFields(Object searchable) {
        // Non-page content and older versions of a page get no workflow fields, so only the
        // current version of a page can match these searches.
        if (!(searchable instanceof AbstractPage) || !((AbstractPage) searchable).isLatestVersion()) {
            return Collections.emptyList();
        }
        AbstractPage page = (AbstractPage) searchable;
        List<FieldDescriptor> fields = new ArrayList<>();
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        // A page with no workflows, or only workflows without states, is indexed as having none.
        Workflow workflow = pageWorkflows != null ? pageWorkflows.getFirstWorkflowWithStates() : null;
        // Written for every latest page, as "true" or "false", so a search for pages without a
        // workflow finds them too.
        fields.add(new FieldDescriptor(HAS_WORKFLOW, Boolean.toString(workflow != null)));
        if (workflow == null) {
            return fields;
        }
        fields.add(new FieldDescriptor(WORKFLOW_NAME, workflow.getName().toLowerCase()));
        fields.add(new FieldDescriptor(WORKFLOW_NAME_SORT, workflow.getName()));
        // The activity date is written only when the activity manager returns one.
        add(fields, LAST_WORKFLOW_ACTIVITY, activityManager.getCachedRecentActivityDate(page));

        PageState state = stateAccessor.getLatestState(page);
        // A page that has a workflow but no state yet keeps only the fields above. No state,
        // expiry, task or approval fields are written for it.
        if (state == null) {
            return fields;
        }
        fields.add(new FieldDescriptor(PAGE_STATE, state.getName().toLowerCase()));
        fields.add(new FieldDescriptor(PAGE_STATE_NAME, state.getName()));
        add(fields, STATE_CHANGED, state.getDate());

        // The next expiry is the earliest of the state's expiration and the due dates of its open
        // tasks. For example, a state expiring on day 10 with an open task due on day 5 gives day
        // 5. A state with no expiration uses the earliest task due date, or nothing at all.
        Date nextExpiration = state.getExpirationDate();
        Set<String> taskAssignees = new LinkedHashSet<>();
        for (PageTask task : state.getTasks()) {
            // Completed tasks add neither an assignee nor a due date.
            if (task.isCompleted()) {
                continue;
            }
            addUserKey(taskAssignees, task.getAssignee());
            Date due = task.getCurrentDueDate() != null ? task.getCurrentDueDate().getDueDate() : null;
            if (due != null && (nextExpiration == null || due.before(nextExpiration))) {
                nextExpiration = due;
            }
        }
        add(fields, NEXT_EXPIRATION, nextExpiration);
        taskAssignees.forEach(key -> fields.add(new FieldDescriptor(TASK_ASSIGNEE, key)));

        Set<String> approvers = new LinkedHashSet<>();
        for (ApprovalCheck check : approvalAccessor.getApprovalChecks(page)) {
            for (Approver approver : check.getApprovers()) {
                addUserKey(approvers, approver.getUserName());
            }
        }
        Set<String> approvalAssignees = new LinkedHashSet<>();
        // Reading the decorated approvals may throw. The error is logged, and the page still gets
        // its other fields, plus any assignees gathered before the failure.
        try {
            for (DecoratedApprovalCheck approval : approvalManager.getDecoratedApprovalChecks(pageWorkflows, false, false)) {
                if (approval.isPending()) {
                    for (AssignedApprover assignment : approval.getPendingAssignments()) {
                        addUserKey(approvalAssignees, assignment.getAssignee());
                    }
                }
            }
        } catch (RuntimeException e) {
            log.warn("could not read the approvals of {}: {}", page, e.getMessage());
        }
        // These fields are added after the try, so the approvers collected earlier are kept even
        // when reading the approvals failed.
        approvers.forEach(key -> fields.add(new FieldDescriptor(APPROVER, key)));
        approvalAssignees.forEach(key -> fields.add(new FieldDescriptor(APPROVAL_ASSIGNEE, key)));
        return fields;
    }

    /**
     * Stores a date as epoch milliseconds in decimal text, so a date 1000 ms after the epoch
     * becomes "1000". A null date adds no field.
     */
    private static void add(List<FieldDescriptor> fields, String name, Date date) {
        if (date != null) {
            fields.add(new FieldDescriptor(name, String.valueOf(date.getTime())));
        }
    }

    /**
     * Turns a user name into the user's key, which is what the approver and assignee searches
     * match. A null name, or one with no matching user, is skipped. Because the sets drop
     * duplicates, a user assigned several open tasks gives a single field value.
     */
    private void addUserKey(Set<String> keys, String userName) {
        ConfluenceUser user = userName == null ? null : userAccessor.getUserByName(userName);
        if (user != null) {
            keys.add(user.getKey().getStringValue());
        }
    }
}
