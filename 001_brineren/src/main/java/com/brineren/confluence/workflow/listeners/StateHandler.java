/*
 * Reacts to workflow events that the caller has already paired with the PageWorkflows of the
 * affected page or blog post, and turns them into state or approval changes. The plain handler,
 * page updates and label adds set the workflow's initial state; updates and label adds do so only
 * when the page has no recorded state yet. A state transition assigns approvers for each approval
 * of the new state, taken either from a non-selection selector or from remembered earlier
 * assignees, and then drops the cwPublishedVersion property. Approval events and
 * all-tasks-complete events decide whether the current state is settled, then publish either an
 * all-approved or all-rejected event, or a state-select event toward the state's completed state.
 */
package com.brineren.confluence.workflow.listeners;

import com.atlassian.confluence.event.events.ConfluenceEvent;
import com.atlassian.confluence.event.events.content.blogpost.BlogPostEvent;
import com.atlassian.confluence.event.events.content.page.PageEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.event.events.label.LabelAddEvent;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.features.DarkFeatureManager;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.user.Group;
import com.brineren.confluence.cloud.migration.entity.domain.ActionDetail;
import com.brineren.confluence.dataextractor.ComalaPropertiesSetManager;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityDetailsRecord;
import com.brineren.confluence.documentActivity.ao.entity.BaseActivityRecord;
import com.brineren.confluence.documentActivity.domain.entities.ActionType;
import com.brineren.confluence.documentActivity.service.ApprovalActivityService;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.event.StateTransitionEvent;
import com.brineren.confluence.states.event.blogpost.BlogPostStateSelectEvent;
import com.brineren.confluence.states.event.page.PageStateSelectEvent;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.tasks.event.AllTasksCompleteEvent;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.SelectorManager;
import com.brineren.confluence.workflow.ValueStoreManager;
import com.brineren.confluence.workflow.events.BlogPostAllApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostAllRejectEvent;
import com.brineren.confluence.workflow.events.InternalApprovalEvent;
import com.brineren.confluence.workflow.events.PageAllApproveEvent;
import com.brineren.confluence.workflow.events.PageAllRejectEvent;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.ApprovalStatus;
import com.brineren.workflow.WorkflowException;
import com.brineren.workflow.event.approval.ApprovalApprovedEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class StateHandler {

    private static final Logger log = LoggerFactory.getLogger(StateHandler.class);

    private final StateManager stateManager;
    private final StateAccessor stateAccessor;
    private final ApprovalAccessor approvalAccessor;
    private final ApprovalManager approvalManager;
    private final UserAccessor userAccessor;
    private final SelectorManager selectorManager;
    private final ValueStoreManager valueStoreManager;
    /**
     * Used here only to read and remove the cwPublishedVersion content property after a state
     * transition.
     */
    private final ComalaPropertiesSetManager contentPropertyManager;
    private final EventPublisher eventPublisher;
    private final AttachmentManager attachmentManager;
    /**
     * This field and the next two are used together by getApprovalCheck to choose where remembered
     * assignees are read from.
     */
    private final ApprovalActivityService approvalActivityService;
    private final DocumentActivityUpgradeService documentActivityUpgradeService;
    private final DarkFeatureManager darkFeatureManager;

    public StateHandler(final StateManager stateManager, final StateAccessor stateAccessor, final ApprovalAccessor approvalAccessor, final ApprovalManager approvalManager, final @ComponentImport UserAccessor userAccessor, final SelectorManager selectorManager, final ValueStoreManager valueStoreManager, final ComalaPropertiesSetManager contentPropertyManager, final @ComponentImport EventPublisher eventPublisher,
                        final @ComponentImport AttachmentManager attachmentManager, final ApprovalActivityService approvalActivityService, final DocumentActivityUpgradeService documentActivityUpgradeService,
                        final @ComponentImport DarkFeatureManager darkFeatureManager) {
        this.stateManager = stateManager;
        this.stateAccessor = stateAccessor;
        this.approvalAccessor = approvalAccessor;
        this.approvalManager = approvalManager;
        this.userAccessor = userAccessor;
        this.selectorManager = selectorManager;
        this.valueStoreManager = valueStoreManager;
        this.contentPropertyManager = contentPropertyManager;
        this.eventPublisher = eventPublisher;
        this.attachmentManager = attachmentManager;
        this.approvalActivityService = approvalActivityService;
        this.documentActivityUpgradeService = documentActivityUpgradeService;
        this.darkFeatureManager = darkFeatureManager;
    }

    /**
     * Sets the initial state without checking for an existing state, unlike the update and label
     * handlers. setState still does nothing when the workflow defines no initial state.
     */
    public void handle(PageWorkflows pageWorkflows) {
        setState(pageWorkflows);
    }

    /**
     * Only a page with no recorded state gets the initial state, so ordinary edits of a page
     * already in a workflow leave its state alone. The event itself is not read.
     */
    public void handle(final PageUpdateEvent event, final PageWorkflows pageWorkflows) {
        PageState pageState = stateAccessor.getLatestState(pageWorkflows.getPage());
        if (pageState == null)
            setState(pageWorkflows);
    }

    /**
     * Workflow errors during assignment are logged and swallowed, so the property cleanup at the
     * end runs whether or not every assignment succeeded.
     */
    public void handle(StateTransitionEvent event, PageWorkflows pageWorkflows) {
        AbstractPage page = (AbstractPage) event.getContent();
        try {
            // These are the approvals of the state being entered, taken from the event rather than
            // from the page's stored state.
            List<Approval> approvals = pageWorkflows.getApprovals(event.getState());
            for (Approval approval : approvals) {
                String[] requiredApprovers = null;
                // A selector that is not a user selection names fixed approvers, and it takes
                // precedence over remembered assignees. Remembered assignees are used only when
                // there is no selector or the selector is a selection.
                if (approval.getSelector() != null && !approval.getSelector().isSelection()) {
                    requiredApprovers = selectorManager.getRequiredUsersNames(approval.getSelector(), pageWorkflows.getValueStore());
                } else if (approval.isRememberAssignees()) {
                    requiredApprovers = getPreviousValidAssignees(page, approval);
                }
                // A null result means neither source applied, or no earlier check exists for this
                // approval, and in that case the approval stays unassigned.
                if (requiredApprovers != null) {
                    final ApprovalManager.AssignApprovalMode mode;
                    // Remember-assignees, an assigner user condition or an assigner group
                    // condition selects BYPASS_VALIDATION. Otherwise the names must have come from
                    // the selector, so only the selector checks are bypassed.
                    if (approval.isRememberAssignees() || approval.getAllowedAssignerUserCondition() != null
                            || approval.getAllowedAssignerGroupCondition() != null) {
                        mode = ApprovalManager.AssignApprovalMode.BYPASS_VALIDATION;
                    } else {
                        mode = ApprovalManager.AssignApprovalMode.BYPASS_SELECTOR_CHECKS;
                    }
                    for (String requiredApprover : requiredApprovers) {
                        // A name that resolves to no user, either as a username or as a user key,
                        // is skipped without logging.
                        ConfluenceUser assigneeUser = getConfluenceUser(requiredApprover);
                        if (assigneeUser != null) {
                            // Looked up again for each assignee, so the excluded set is computed
                            // from the latest check at the moment of that assignment.
                            ApprovalCheck approvalCheck = approvalAccessor.getLatestApprovalCheckInCurrentState(page, approval.getName());
                            Collection<ConfluenceUser> excludedUsers = approval
                                    .getStatus(pageWorkflows.getValueStore(), approvalCheck)
                                    .getExcludedUserApprovers();
                            // Users excluded by the approval's status and deactivated users are
                            // never assigned.
                            if (!excludedUsers.contains(assigneeUser) && !userAccessor.isDeactivated(assigneeUser)) {
                                approvalManager.assignApproval(page, pageWorkflows, approval.getName(), assigneeUser, null, "", mode);
                            }
                        }
                    }
                }
            }
        } catch (WorkflowException we) {
            log.error("", we);
        }

        cleanupWorkflowProperties(page);
    }

    /**
     * Tries the value as a username first and then as a user key, so callers can pass either form.
     * Returns null when neither lookup finds a user.
     */
    private ConfluenceUser getConfluenceUser(String requiredApprover) {
        ConfluenceUser assigneeUser = userAccessor.getUserByName(requiredApprover);
        if (assigneeUser == null)
            assigneeUser = userAccessor.getExistingUserByKey(new UserKey(requiredApprover));
        return assigneeUser;
    }

    /**
     * Returns null when no earlier check exists, which makes the caller skip assignment. Otherwise
     * it keeps the earlier required approvers that still fit the approval's possible user and
     * group approvers. Example: previous approvers [u1, u2], possible users {u1} and no groups
     * gives [u1]. If the status can't be computed, the empty defaults make every previous approver
     * pass.
     */
    private String[] getPreviousValidAssignees(AbstractPage page, Approval approval) {
        List<String> validPreviousAssignees = new ArrayList<>();
        ApprovalCheck check = getApprovalCheck(page, approval);
        if (Objects.isNull(check)) return null;
        Collection<Group> possibleGroups = new ArrayList<>();
        Collection<ConfluenceUser> possibleUsers = new ArrayList<>();
        try {
            // The value store is built fresh from the page here, not taken from the caller's
            // PageWorkflows.
            ApprovalStatus status = approval.getStatus(valueStoreManager.createValueStore(page), check);
            possibleGroups = status.getPossibleGroupApprovers();
            possibleUsers = status.getPossibleUserApprovers();
        } catch (com.brineren.confluence.workflow.WorkflowException e) {
            log.error("Error getting approval status from approval for working out valid assignees", e);
        }
        String[] previousApprovers = check.getRequiredApprovers();
        // With no user or group restriction, every previous approver is kept, including names that
        // don't resolve to a user. In the filtered branch, names that don't resolve are dropped.
        if (possibleGroups.isEmpty() && possibleUsers.isEmpty()) {
            validPreviousAssignees.addAll(Arrays.asList(previousApprovers));
        } else {
            for (String previousApprover : previousApprovers) {
                ConfluenceUser previousApproverUser = getConfluenceUser(previousApprover);
                if (previousApproverUser != null && userFilterMatch(previousApproverUser, possibleUsers, possibleGroups)) {
                    validPreviousAssignees.add(previousApprover);
                }
            }
        }
        return validPreviousAssignees.toArray(new String[0]);
    }

    /**
     * Activity records are used only when the page has been upgraded and the dark feature flag
     * reads false for all users. An absent flag value counts as true and selects the
     * approval-check path. On the activity path the result is a new ApprovalCheck that carries
     * only the required approvers, and it is null when there are no assignment records.
     */
    private ApprovalCheck getApprovalCheck(AbstractPage page, Approval approval) {
        ApprovalCheck check = null;
        if (documentActivityUpgradeService.hasAlreadyBeenUpgraded(page) &&
                !darkFeatureManager.isEnabledForAllUsers("brineren.workflows.oracledb.oldactivity.enabled").orElse(true)) {
            List<BaseActivityRecord> activityRecordList = approvalActivityService.getApprovalAssignees(page.getId(), approval.getName(), ActionType.Subtype.APPROVAL_ASSIGNED.getValue());
            if (activityRecordList != null && !activityRecordList.isEmpty()) {
                check = new ApprovalCheck();
                // A LinkedHashSet drops repeated keys but keeps the order in which they were first
                // assigned. For example, records assigning k1, k2 and then k1 again give [k1, k2].
                Set<String> idList = new LinkedHashSet<>();
                activityRecordList.forEach(record ->
                        idList.addAll(Arrays.stream(record.getActivityDetails()).filter(detail -> detail.getType().equals(ActionDetail.Type.APPROVAL_USER_ASSIGNED.getValue())).map(BaseActivityDetailsRecord::getValue).collect(Collectors.toList())));
                // Must run before the set is copied into the check, since it removes entries from
                // idList in place.
                checkRequiredUsersAssigned(idList, page.getId(), approval.getName());
                check.setRequiredApprovers(idList.toArray(new String[0]));
            }
        } else {
            // The list is reversed so that findFirst returns the last check with this approval
            // name in the accessor's order.
            List<ApprovalCheck> approvalChecks = Arrays.asList(approvalAccessor.getApprovalChecks(page));
            Collections.reverse(approvalChecks);
            check = approvalChecks.stream()
                    .filter(approvalCheck -> approvalCheck.getName().equals(approval.getName()))
                    .findFirst()
                    .orElse(null);
        }
        return check;
    }

    /**
     * Mutates idList in place. Any key that appears in an unassignment record for this approval is
     * removed, matching on the key alone, and then keys with no existing user are removed.
     * Example: assigned {k1, k2} with k1 unassigned leaves {k2}.
     */
    private void checkRequiredUsersAssigned(Set<String> idList, Long pageId, String approvalName) {
        List<BaseActivityRecord> activityRecordsList = approvalActivityService.getApprovalAssignees(pageId, approvalName, ActionType.Subtype.APPROVAL_UNASSIGNED.getValue());
        if(!activityRecordsList.isEmpty()) {
            activityRecordsList.forEach(record -> {
                List<String> unassignedUsers = Arrays.stream(record.getActivityDetails()).filter(detail -> detail.getType().equals(ActionDetail.Type.APPROVAL_USER_UNASSIGNED.getValue())).map(BaseActivityDetailsRecord::getValue).collect(Collectors.toList());
                idList.removeIf(id -> unassignedUsers.stream().filter(s -> s.equals(id)).findFirst().orElse(null) != null);
            });
        }
        // This runs even when there are no unassignment records, so keys of removed users are
        // always filtered out.
        idList.removeIf(s -> userAccessor.getExistingUserByKey(new UserKey(s)) == null);
    }

    /**
     * Empty filters match every user. Otherwise a user matches by being listed in filterUsers or
     * by belonging to any filter group, and the groups are checked one by one until the first hit.
     */
    private boolean userFilterMatch(ConfluenceUser user, Collection<ConfluenceUser> filterUsers, Collection<Group> filterGroups) {
        if (filterUsers.isEmpty() && filterGroups.isEmpty()) {
            return true;
        } else if (filterUsers.contains(user)) {
            return true;
        } else if (!filterGroups.isEmpty()) {
            for (Group group : filterGroups) {
                if (userAccessor.hasMembership(group, user)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unlike the other handlers, this one tolerates a null PageWorkflows. The cast requires the
     * labelled object to be an AbstractPage, and the initial state is set only when no state is
     * recorded yet.
     */
    public void handle(LabelAddEvent event, PageWorkflows pageWorkflows) {
        if (pageWorkflows != null) {
            PageState state = stateAccessor.getLatestState((AbstractPage) event.getLabelled());
            if (state == null)
                setState(pageWorkflows);
        }
    }

    /**
     * The property is removed only when it holds non-blank text, so an empty or whitespace-only
     * value is left in place.
     */
    private void cleanupWorkflowProperties(AbstractPage ceo) {
        if (StringUtils.isNotBlank(contentPropertyManager.getStringProperty(ceo, "cwPublishedVersion")))
            contentPropertyManager.removeProperty(ceo, "cwPublishedVersion");
    }

    /**
     * Does nothing when the workflow has no initial state. Otherwise the user authenticated on the
     * current thread is passed as the acting user.
     */
    private void setState(PageWorkflows pageWorkflows) {
        if (pageWorkflows.getInitialState() == null)
            return;

        stateManager.setState(
                pageWorkflows.getValueStore(),
                pageWorkflows.getInitialState(),
                true,
                AuthenticatedUserThreadLocal.get(),
                null,
                null,
                pageWorkflows.getReadAck());
    }

    /**
     * Resolves the definition of the page's latest recorded state. For a completed, non-partial
     * event it publishes the all-approved or all-rejected event once every approval of that state
     * has an up-to-date check with the matching outcome. Any event that is not an
     * ApprovalApprovedEvent counts as a rejection.
     */
    public void handle(InternalApprovalEvent event, PageWorkflows pageWorkflows) {
        if (pageWorkflows.getStatesContainer() == null)
            return;

        PageState pageState = stateAccessor.getLatestState(event.getAbstractPage());
        State state = pageWorkflows.getStatesContainer().getState(pageState);
        // A recorded state that the current workflow does not define is logged and ignored.
        if (state == null) {
            log.warn("could not retrieve state from " + pageState + " on " + event.getAbstractPage());
            return;
        }
        boolean approve = event instanceof ApprovalApprovedEvent;

        List<Approval> approvals = state.getApprovals(event.getAbstractPage());

        // The event is also cast to ConfluenceEvent, and publishAllApprovalsEvent throws if it is
        // neither a PageEvent nor a BlogPostEvent.
        if (!event.isPartial() && hasAllRequiredChecks(event.getAbstractPage(), pageState, approvals, approve))
            publishAllApprovalsEvent((ConfluenceEvent) event, event, approve);
    }

    /**
     * Moves the page to its state's completed state by publishing a state-select event. This
     * handler reads the current state from the value store rather than from the state accessor.
     */
    public void handle(AllTasksCompleteEvent event, PageWorkflows pageWorkflows) {
        if (pageWorkflows.getStatesContainer() == null)
            return;

        PageState pageState = pageWorkflows.getValueStore().getPageState();
        if (pageState == null)
            return;

        State state = pageWorkflows.getStatesContainer().getState(pageState);
        if (state == null)
            return;

        // Each missing link ends the handler without logging: no states container, no current
        // state, no definition for that state, no completed-state name, or no definition for that
        // name.
        if (state.getCompletedStateName() == null)
            return;

        State newState = pageWorkflows.getStatesContainer().getState(state.getCompletedStateName());
        if (newState == null)
            return;

        AbstractPage page = pageWorkflows.getPage();

        // Check here if the page is Page or BlogPost
        if (page instanceof Page) {
            eventPublisher.publish(new PageStateSelectEvent(this, (Page) page, newState, null, null));
        } else {
            // Any content that is not a Page is cast to BlogPost here.
            eventPublisher.publish(new BlogPostStateSelectEvent(this, (BlogPost) page, newState, null,
                    null));
        }
    }

    /**
     * Both parameters are the same event seen through two types. The Confluence event type decides
     * between page and blog post, and the approval view supplies the content to cast.
     */
    private void publishAllApprovalsEvent(ConfluenceEvent event, InternalApprovalEvent approvalEvent, boolean approve) {
        ConfluenceEvent newEvent;
        if (event instanceof PageEvent) {
            if (approve)
                newEvent = new PageAllApproveEvent(this, (Page) approvalEvent.getAbstractPage());
            else
                newEvent = new PageAllRejectEvent(this, (Page) approvalEvent.getAbstractPage());
        } else if (event instanceof BlogPostEvent) {
            if (approve)
                newEvent = new BlogPostAllApproveEvent(this, (BlogPost) approvalEvent.getAbstractPage());
            else
                newEvent = new BlogPostAllRejectEvent(this, (BlogPost) approvalEvent.getAbstractPage());
        } else {
            throw new RuntimeException("Invalid event " + event);
        }

        eventPublisher.publish(newEvent);
    }

    /**
     * Walks the latest checks in reverse accessor order and skips checks from other states. Each
     * required approval name is ticked off by the first up-to-date check seen for it. The method
     * returns false at once if that check has the other outcome, and true once every name is
     * ticked off. Example: required {A, B} with approve set, where the up-to-date checks for A and
     * B are both approved, gives true; if B's check is not approved, the result is false.
     */
    private boolean hasAllRequiredChecks(AbstractPage page, PageState pageState, List<Approval> requiredApprovals, boolean approve) {
        // With no approvals, the state can never raise an all-approved or all-rejected event.
        if (requiredApprovals.isEmpty())
            return false;
        HashSet<String> required = makeRequiredSet(requiredApprovals);

        List<ApprovalCheck> checks = approvalAccessor.getLatestApprovalChecks(page);

        Collections.reverse(checks);

        for (ApprovalCheck check : checks) {
            // When no state is recorded, checks from every state are considered.
            if (pageState != null && check.getStateId() != pageState.getId())
                continue;

            // Checks that are stale, or whose names are not required or were already ticked off,
            // are skipped, so an older check for the same name may still be reached.
            if (required.contains(check.getName()) && check.isCheckUpToDate(page, pageState, true, attachmentManager)) {
                if (approve) {
                    if (!check.isApproved())
                        return false;
                } else {
                    if (!check.isRejected(true))
                        return false;
                }
                required.remove(check.getName());
                if (required.isEmpty())
                    return true;
            }
        }
        return false;
    }

    /**
     * Duplicate approval names collapse into a single required entry.
     */
    private HashSet<String> makeRequiredSet(List<Approval> requiredApprovals) {
        return requiredApprovals.stream()
                .map(Approval::getName)
                .collect(Collectors.toCollection(HashSet::new));
    }

}
