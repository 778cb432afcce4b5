/*
 * Checks workflow rules through the hosted plugin, each test starting it licensed with its own
 * workflow markup or none. Pages are created and edited as named users and read back through the
 * StateAccessor, ApprovalAccessor and ApprovalManager beans. stateOf answers the latest PageState
 * and stateNameOf maps a missing state to null. Some tests drive the engine through host events
 * instead of bean calls. One registers a listener on the EventPublisher to count
 * ApprovalsResetEvent, and another publishes a PageStateSelectEvent, so the event handling is
 * covered as well as the direct methods.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.mywork.model.Notification;
import com.atlassian.mywork.service.NotificationService;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.event.page.PageStateSelectEvent;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.events.ApprovalsResetEvent;
import com.brineren.confluence.workflow.accesor.WorkflowsActivityRecordAccessor;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.workflow.model.PageUpdateResetApprovalStatus;
import com.brineren.workflow.template.LinkedTemplateManager;
import com.brineren.workflow.template.WorkflowTemplateManager;

import hoststub.mywork.HostNotificationService;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Rules of the workflow engine, through the plugin as the host launcher starts it (licensed): approvers assigned on
 * entering a state, approvals after an edit, which workflows apply to which pages, set-state with an assignment,
 * and a state's submission written back to markup.
 */
class WorkflowRulesTest extends HostedPluginTest {
    private PageState stateOf(long pageId) {
        return bean(StateAccessor.class).getLatestState(page(pageId));
    }

    private String stateNameOf(long pageId) {
        PageState state = stateOf(pageId);
        return state == null ? null : state.getName();
    }

    @Test
    void preassignedApproversAreAssignedOnEnteringTheStateAndOthersByHand() throws Exception {
        // Review names bob as a preassigned user, while Legal has no user and is only assignable,
        // which sets up the contrast checked below.
        start(true, "{workflow:name=Assigned}{state:Review|approved=Done}{approval:Review|preassignedusers=bob}"
                + "{approval:Legal|assignable=true}{state}{state:Done|final=true}{state}{workflow}");
        long pageId = createPage("alice", "Assigned", null);
        ApprovalAccessor accessor = bean(ApprovalAccessor.class);
        // Entering Review creates bob's approval check at once.
        assertArrayEquals(new String[]{"bob"}, accessor.getLatestApprovalCheckInCurrentState(page(pageId), "Review").getRequiredApprovers());
        // Legal has no check until someone assigns it, so the lookup answers null.
        assertNull(accessor.getLatestApprovalCheckInCurrentState(page(pageId), "Legal"));

        signIn("admin");
        // assignApproval takes the page's workflow from WorkflowAccessor and the approval's name;
        // after it, alice is Legal's only required approver.
        bean(ApprovalManager.class).assignApproval(page(pageId), bean(WorkflowAccessor.class).getPageWorkflows(page(pageId)), "Legal",
                host.get(UserAccessor.class).getUserByName("alice"), null, "please check", null);
        assertArrayEquals(new String[]{"alice"}, accessor.getLatestApprovalCheckInCurrentState(page(pageId), "Legal").getRequiredApprovers());
    }

    @Test
    void anEditMovesApprovalsToTheNewVersionOrResetsThemWhereTheSpaceSaysSo() throws Exception {
        // Two approvals on Review mean approving A alone leaves the page in Review, so both edits
        // below happen while that state holds.
        start(true, "{workflow:name=Two}{state:Review|approved=Done}{approval:A}{approval:B}{state}{state:Done}{state}{workflow}");
        List<ApprovalsResetEvent> resets = new ArrayList<>();
        // An anonymous listener collects every ApprovalsResetEvent the host publishes, so the test
        // can tell whether an edit reset the approvals.
        host.get(EventPublisher.class).register(new Object() {
            @EventListener
            public void reset(ApprovalsResetEvent event) {
                resets.add(event);
            }
        });
        long pageId = createPage("alice", "Two approvals", null);
        bean(ApprovalManager.class).approvePage(page(pageId), "A", true, "ok", host.get(UserAccessor.class).getUserByName("bob"),
                false, false, false, true);

        // With the space's default setting an edit raises no reset, and A's check is moved to the
        // page's new version and stays up to date.
        edit("alice", pageId, "second version");
        assertTrue(resets.isEmpty());
        ApprovalCheck moved = bean(ApprovalAccessor.class).getLatestApprovalCheckInCurrentState(page(pageId), "A");
        assertEquals(page(pageId).getVersion(), moved.getVersion());
        assertTrue(approvalA(pageId).isUpToDate());

        // Once the DOC space is set to RESET, the next edit publishes exactly one reset event and
        // A is no longer up to date, yet the page stays in Review.
        bean(WorkflowConfigurationManager.class).setResetApprovalStatus("DOC", PageUpdateResetApprovalStatus.RESET);
        edit("alice", pageId, "third version");
        assertEquals(1, resets.size());
        assertFalse(approvalA(pageId).isUpToDate());
        assertEquals("Review", stateNameOf(pageId));
    }

    /**
     * Picks A among the decorated checks of the page's workflow; orElseThrow fails the test if A
     * is missing instead of answering null.
     */
    private DecoratedApprovalCheck approvalA(long pageId) {
        return bean(ApprovalManager.class).getDecoratedApprovalChecks(bean(WorkflowAccessor.class).getPageWorkflows(page(pageId)), false, false)
                .stream().filter(check -> check.getApproval().getName().equals("A")).findFirst().orElseThrow();
    }

    @Test
    void aLabelledTemplateAndAPageWorkflowApplyOnlyToTheirPages() throws Exception {
        start(true, null);
        // The template is added with a null first argument and linked to DOC by name; its label
        // parameter limits it to pages carrying the contract label.
        bean(WorkflowTemplateManager.class).addWorkflowTemplate(null, "{workflow:name=Contract|label=contract}{state:Drafted}{state}{workflow}");
        bean(LinkedTemplateManager.class).addTemplateLink("DOC", "Contract");
        // The third argument of createPage is the label, so only this page gets Drafted while the
        // plain one has no state.
        long labelled = createPage("alice", "A contract", "contract");
        long plain = createPage("alice", "A note", null);
        assertEquals("Drafted", stateNameOf(labelled));
        assertNull(stateNameOf(plain));

        signIn("alice");
        AdhocWorkflowManager adhoc = bean(AdhocWorkflowManager.class);
        // A page workflow saved on the plain page gives Mine to that page alone: a page created
        // later has no state and the labelled page keeps Drafted.
        adhoc.savePageWorkflow(page(plain), adhoc.parseWorkflowMarkup("{workflow:name=Own}{state:Mine}{state}{workflow}"), true);
        assertEquals("Mine", stateNameOf(plain));
        assertNull(stateNameOf(createPage("alice", "Another note", null)));
        assertEquals("Drafted", stateNameOf(labelled));
    }

    @Test
    void aSelectedStateWithAnAssignmentAssignsItsUsersGroupsAndDueDate() throws Exception {
        start(true, "{workflow:name=Pick}{state:Open}{state}{state:Assigned}{state}{workflow}");
        long pageId = createPage("alice", "Pick", null);
        assertEquals("Open", stateNameOf(pageId));

        signIn("alice");
        // Rounding the current time down to a whole minute and adding a day gives a due date
        // without seconds or milliseconds; for example 90_500 ms becomes 60_000, then 86_460_000.
        Date due = new Date(System.currentTimeMillis() / 60000 * 60000 + 86400000L);
        // The event needs the State object itself, taken here from the workflow's states container
        // by name.
        com.brineren.confluence.states.model.State assigned = bean(WorkflowAccessor.class).getPageWorkflows(page(pageId))
                .getStatesContainer().getState("Assigned");
        // Publishing the event, not calling a service, sets the state; the Assignment carries
        // alice and the current time, bob as assignee, the group and the due date.
        host.get(EventPublisher.class).publish(new PageStateSelectEvent(this, page(pageId), assigned, "over to bob",
                new Assignment("alice", new Date(), "bob", null, "confluence-users", due)));

        PageState state = stateOf(pageId);
        assertEquals("Assigned", state.getName());
        assertEquals("over to bob", state.getComment());
        assertEquals("bob", state.getLastAssignment().getAssignee());
        assertEquals("confluence-users", state.getLastAssignment().getGroups());
        assertEquals(due, state.getDueDate());
        // bob's notifications hold exactly one item, titled with the workflow name Pick and the
        // state Assigned.
        List<Notification> bobs = ((HostNotificationService) host.get(NotificationService.class)).getNotifications("bob");
        assertEquals(List.of("Pick: you are assigned in the state Assigned"), bobs.stream().map(Notification::getItemTitle).collect(Collectors.toList()));
    }

    @Test
    void anApprovalNamingOnlyUnknownApproversMayBeDecidedByNobody() throws Exception {
        // ghost is the only user the approval names and is unknown, so bob's approval throws
        // WorkflowException and the page stays in Review.
        start(true, "{workflow:name=Named}{state:Review|approved=Done}{approval:Review|user=ghost}{state}{state:Done|final=true}{state}{workflow}");
        long pageId = createPage("alice", "Named", null);
        ConfluenceUser bob = host.get(UserAccessor.class).getUserByName("bob");
        assertThrows(WorkflowException.class, () -> bean(ApprovalManager.class).approvePage(page(pageId), "Review", true, null, bob,
                false, false, false, true));
        assertEquals("Review", stateNameOf(pageId));
    }

    @Test
    void aSetStateWithABadDueDateLeavesThePageWhereItIs() throws Exception {
        // The trigger fires on an update in Open and would set Assigned for bob, but its duedate
        // is not a date, so after the edit the page must still be in Open.
        start(true, "{workflow:name=Pick}{state:Open}{state}{state:Assigned}{state}"
                + "{trigger:pageupdated|state=Open}{set-state:Assigned|users=bob|duedate=tomorrow}{trigger}{workflow}");
        long pageId = createPage("alice", "Pick", null);
        edit("alice", pageId, "second version");
        assertEquals("Open", stateNameOf(pageId));
    }

    @Test
    void aStateSubmissionIsWrittenBackToMarkup() throws Exception {
        start(true, null);
        String markup = String.join("\n",
                "{workflow:name=Submitted}",
                "{state:Draft|submit=Review}",
                "{state}",
                "{state:Review}",
                "{state}",
                "{workflow}");
        Workflow workflow = bean(WorkflowParser.class).parseWorkflow(markup);
        assertNull(workflow.getErrorMessage());
        // The submit parameter must survive parsing and serialising unchanged, compared with
        // indentation stripped.
        assertEquals(markup, workflow.toMacro().toString().replaceAll("(?m)^\\s+", "").trim());
    }

    @Test
    void anApproverAssignedByHandIsAssignedAgainWhenThePageComesBack() throws Exception {
        // Review starts without approvers, is assignable and remembers assignees; rejection goes
        // to Rework, whose update returns to Review.
        start(true, "{workflow:name=Remember}{state:Review|approved=Done|rejected=Rework}"
                + "{approval:Review|rememberassignees=true|assignable=true}{state}"
                + "{state:Rework|updated=Review}{state}{state:Done|final=true}{state}{workflow}");
        long pageId = createPage("alice", "Remembered", null);
        ApprovalAccessor accessor = bean(ApprovalAccessor.class);
        // With no approver yet there is no check for Review.
        assertNull(accessor.getLatestApprovalCheckInCurrentState(page(pageId), "Review"));

        signIn("admin");
        UserAccessor users = host.get(UserAccessor.class);
        ApprovalManager approvals = bean(ApprovalManager.class);
        approvals.assignApproval(page(pageId), bean(WorkflowAccessor.class).getPageWorkflows(page(pageId)), "Review",
                users.getUserByName("bob"), null, "please review", null);
        // bob, assigned by hand, rejects, so the page moves to Rework.
        approvals.approvePage(page(pageId), "Review", false, "not yet", users.getUserByName("bob"), false, false, false, true);
        assertEquals("Rework", bean(StateAccessor.class).getLatestState(page(pageId)).getName());

        // The edit brings the page back to Review, where bob is assigned again with no new
        // assignApproval call, and the page is recorded as having workflow activity.
        edit("alice", pageId, "reworked");
        assertEquals("Review", bean(StateAccessor.class).getLatestState(page(pageId)).getName());
        assertArrayEquals(new String[]{"bob"}, accessor.getLatestApprovalCheckInCurrentState(page(pageId), "Review").getRequiredApprovers());
        assertTrue(bean(WorkflowsActivityRecordAccessor.class).hasWorkflowActivity(page(pageId)));
    }
}
