/*
 * Drives the workflow engine end to end through the hosted plugin. Each test launches the host
 * with start, passing a boolean and an optional space workflow in markup. It then creates pages,
 * signs users in and calls plugin beans, checking the state names that result. REVIEW is the
 * shared workflow: Preparation completes into In Review through a task for bob, and In Review
 * branches on approval to Published or Rejected. An update of a Rejected page sends it back to In
 * Review. stateOf reads the current state through StateService and answers null for a page with no
 * state, which the unlicensed case relies on.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.schedule.managers.ScheduledJobManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.scheduler.config.JobId;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.TaskService;
import com.brineren.workflow.model.Activity;
import com.brineren.workflow.model.ContentTask;
import com.brineren.workflow.model.State;

import hoststub.scheduler.HostScheduler;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The workflow engine as the host launcher starts it: workflows defined in markup, applied to the pages of a space,
 * moved on by tasks, approvals, edits and timers.
 */
class WorkflowEngineTest extends HostedPluginTest {
    /**
     * Each line starts without whitespace so the first test can compare it with toMacro output
     * after stripping indentation; leading spaces here would break that equality.
     */
    static final String REVIEW = String.join("\n",
            "{workflow:name=Review}",
            "{state:Preparation|completed=In Review}",
            "{task:name=Check links|assignee=bob}",
            "{state}",
            "{state:In Review|approved=Published|rejected=Rejected}",
            "{approval:Review}",
            "{state}",
            "{state:Rejected|updated=In Review}",
            "{state}",
            "{state:Published|final=true}",
            "{state}",
            "{workflow}");

    private String stateOf(long pageId) {
        State state = bean(StateService.class).getCurrentState(page(pageId));
        return state == null ? null : state.getName();
    }

    @Test
    void aWorkflowIsDefinedInMarkupAndABadOneGivesItsError() throws Exception {
        // No space workflow is needed, since parsing goes straight through the WorkflowParser
        // bean.
        start(false, null);
        WorkflowParser parser = bean(WorkflowParser.class);
        Workflow workflow = parser.parseWorkflow(REVIEW);
        assertNull(workflow.getErrorMessage());
        // The multiline regex removes leading whitespace on every line and trim drops the ends, so
        // toMacro must give REVIEW back line for line; this shows parsing then serialising drops
        // no parameter.
        assertEquals(REVIEW, workflow.toMacro().toString().replaceAll("(?m)^\\s+", "").trim());
        // A transition to an undeclared state does not throw; it is reported through
        // getErrorMessage with the missing state's name.
        assertEquals("State Nowhere does not exist",
                parser.parseWorkflow("{workflow:name=Bad}{state:A|approved=Nowhere}{state}{workflow}").getErrorMessage());
    }

    @Test
    void withoutLicenceASpaceWorkflowGivesNewPagesNoState() throws Exception {
        // start gets false here, the unlicensed case the test names, while REVIEW is still
        // configured for the space.
        start(false, REVIEW);
        assertNull(stateOf(createPage("alice", "Unlicensed", null)));
    }

    @Test
    void aPageMovesThroughItsStatesByTaskApprovalsAndEdits() throws Exception {
        start(true, REVIEW);
        long pageId = createPage("alice", "Specification", null);
        // A new page enters the first declared state, Preparation.
        assertEquals("Preparation", stateOf(pageId));

        // bob is the task's assignee in REVIEW, so he is signed in before completing it.
        signIn("bob");
        TaskService tasks = bean(TaskService.class);
        List<ContentTask> open = tasks.getTasks(page(pageId));
        assertEquals("Check links", open.get(0).getTask().getName());
        // Completing the only open task fires Preparation's completed transition; the activity id
        // picks the task, and the cast requires the task to be an Activity.
        tasks.completeTask(page(pageId), ((Activity) open.get(0).getTask()).getActivityId(), "links checked");
        assertEquals("In Review", stateOf(pageId));

        UserAccessor users = host.get(UserAccessor.class);
        ApprovalManager approvals = bean(ApprovalManager.class);
        // false as the third argument records a rejection by alice, so the rejected transition
        // moves the page to Rejected.
        approvals.approvePage(page(pageId), "Review", false, "needs a summary", users.getUserByName("alice"), false, false, false, true);
        assertEquals("Rejected", stateOf(pageId));

        // An edit of a Rejected page fires its updated transition back to In Review.
        edit("alice", pageId, "draft with a summary");
        assertEquals("In Review", stateOf(pageId));
        approvals.approvePage(page(pageId), "Review", true, "fine now", users.getUserByName("bob"), false, false, false, true);
        assertEquals("Published", stateOf(pageId));

        // getStates answers every state the page passed through in order, so In Review appears
        // twice.
        List<String> history = bean(StateService.class).getStates(page(pageId)).stream().map(State::getName).collect(Collectors.toList());
        assertEquals(List.of("Preparation", "In Review", "Rejected", "In Review", "Published"), history);
        // Both decisions stay as approvals on the page's approval checks, the rejection comment
        // first.
        List<String> comments = Arrays.stream(bean(ApprovalAccessor.class).getApprovalChecks(page(pageId)))
                .flatMap(check -> check.getApprovals().stream()).map(Activity::getComment).collect(Collectors.toList());
        assertEquals(List.of("needs a summary", "fine now"), comments);
    }

    @Test
    void aStateExpiresByItsTimer() throws Exception {
        // The due date lies in the past, so the expiration job finds Waiting overdue as soon as it
        // runs.
        start(true, "{workflow:name=Timed}{state:Waiting|expired=Expired|duedate=2020-01-01 00:00}{state}{state:Expired}{state}{workflow}");
        long pageId = createPage("alice", "Timed", null);
        assertEquals("Waiting", stateOf(pageId));
        ((HostScheduler) host.get(ScheduledJobManager.class)).runNow(JobId.of("workflowExpirationJobConfig"));
        assertEquals("Expired", stateOf(pageId));
        // The engine writes its own comment on the state it moves the page into.
        assertEquals("The state expired.", bean(StateService.class).getCurrentState(page(pageId)).getComment());
    }

    @Test
    void onlySpaceAdministratorsMayAddSpaceWorkflows() throws Exception {
        start(true, null);
        WorkflowPermissionManager permissions = bean(WorkflowPermissionManager.class);
        UserAccessor users = host.get(UserAccessor.class);
        // Adding space workflows is allowed for admin and refused to bob, though bob may still
        // view them.
        assertTrue(permissions.canAddSpaceWorkflows(space(), users.getUserByName("admin")));
        assertFalse(permissions.canAddSpaceWorkflows(space(), users.getUserByName("bob")));
        assertTrue(permissions.canViewWorkflows(space(), users.getUserByName("bob")));
        // A page without a workflow has no task with id 1, so completing one must throw; any
        // exception type passes.
        assertThrows(Exception.class, () -> bean(TaskService.class).completeTask(page(createPage("bob", "No workflow", null)), "1", "none"));
    }
}
