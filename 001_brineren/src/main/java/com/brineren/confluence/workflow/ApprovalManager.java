package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.workflow.dao.ApprovalCheckDao;
import com.brineren.confluence.workflow.events.BlogPostApprovalApproveEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.BlogPostApprovalRejectEvent;
import com.brineren.confluence.workflow.events.PageApprovalApproveEvent;
import com.brineren.confluence.workflow.events.PageApprovalAssignedEvent;
import com.brineren.confluence.workflow.events.PageApprovalRejectEvent;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.ApprovalStatus;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.DecoratedApprovalCheck;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Records approval decisions and assignments in a page's approval-check history and publishes the
 * approval events that drive the workflow (StateHandler turns a full set of decisions into the
 * all-approved or all-rejected event).
 * <p>
 * One check collects the decisions on an approval of a state for one page version. When the page
 * changes (a new version the check was not moved to) the next decision starts a new check, which keeps
 * the assigned approvers of the old one. The history keeps every check, oldest first (a check's id is
 * its position); the latest-checks snapshot keeps the newest check of each approval of the current
 * state.
 * </p>
 */
@Component
public class ApprovalManager {
    private static final Logger log = LoggerFactory.getLogger(ApprovalManager.class);

    /**
     * How much of the assignment rules an assignment skips.
     */
    public enum AssignApprovalMode {
        /**
         * No rule is checked: the assignee need not be a possible approver and anyone may assign.
         */
        BYPASS_VALIDATION,
        /**
         * Who may assign is not checked (the approvers come from the approval's own selector), but the
         * assignee must still be a possible, not excluded approver.
         */
        BYPASS_SELECTOR_CHECKS
    }

    private final ApprovalAccessor approvalAccessor;
    private final ApprovalCheckDao approvalCheckDao;
    private final StateAccessor stateAccessor;
    private final WorkflowAccessor workflowAccessor;
    private final ValueStoreManager valueStoreManager;
    private final WorkflowActionManager workflowActionManager;
    private final AttachmentManager attachmentManager;
    private final EventPublisher eventPublisher;

    public ApprovalManager(ApprovalAccessor approvalAccessor, ApprovalCheckDao approvalCheckDao, StateAccessor stateAccessor,
                           WorkflowAccessor workflowAccessor, ValueStoreManager valueStoreManager, WorkflowActionManager workflowActionManager,
                           @ComponentImport AttachmentManager attachmentManager, @ComponentImport EventPublisher eventPublisher) {
        this.approvalAccessor = approvalAccessor;
        this.approvalCheckDao = approvalCheckDao;
        this.stateAccessor = stateAccessor;
        this.workflowAccessor = workflowAccessor;
        this.valueStoreManager = valueStoreManager;
        this.workflowActionManager = workflowActionManager;
        this.attachmentManager = attachmentManager;
        this.eventPublisher = eventPublisher;
    }

    /**
     * Same as {@link #approvePage(AbstractPage, Approval, boolean, String, ConfluenceUser, boolean, boolean, boolean, boolean, boolean)}
     * for the approval of that name: one of the current state's approvals (the first one when the name
     * is null) or, with anyState, of any state of the page's workflow (a bare approval of that name
     * when no state has it).
     */
    public ApprovalCheck approvePage(AbstractPage page, String approvalName, boolean approved, String comment, ConfluenceUser user,
                                     boolean force, boolean silent, boolean anyState, boolean newCheck) throws WorkflowException {
        PageWorkflows pageWorkflows = getPageWorkflows(page);
        PageState pageState = stateAccessor.getLatestState(page);
        Approval approval = findApproval(pageWorkflows, pageState, approvalName, anyState);
        return decide(page, pageWorkflows, pageState, approval, approved, comment, user, force, silent, anyState, newCheck, false);
    }

    /**
     * @see #approvePage(AbstractPage, Approval, boolean, String, ConfluenceUser, boolean, boolean, boolean, boolean, boolean)
     */
    public ApprovalCheck approvePage(AbstractPage page, Approval approval, boolean approved, String comment, ConfluenceUser user,
                                     boolean force, boolean silent, boolean anyState, boolean newCheck) throws WorkflowException {
        return approvePage(page, approval, approved, comment, user, force, silent, anyState, newCheck, false);
    }

    /**
     * Records the user's decision on the approval and returns its check, saved.
     *
     * @param approved       true to approve, false to reject
     * @param comment        the decision's comment, may be null
     * @param user           who decides
     * @param force          the user need not be one who may decide on the approval (an action decides on
     *                       the workflow's behalf), and a settled check does not stop the decision: it
     *                       starts a new check
     * @param silent         no approve or reject event is published
     * @param anyState       the approval need not belong to the current state (e.g. the approval preceding a
     *                       state the page is set to)
     * @param newCheck       the decision starts a new check even when the current one is still open
     * @param recordActivity with silent, the decision is still published, as a partial decision: the
     *                       activity history records it, but it never completes the state's approvals
     * @throws WorkflowException when the page has no workflow state and anyState is off, when the user
     *                           may not decide, or when the check is settled already (without force)
     */
    public ApprovalCheck approvePage(AbstractPage page, Approval approval, boolean approved, String comment, ConfluenceUser user,
                                     boolean force, boolean silent, boolean anyState, boolean newCheck, boolean recordActivity)
            throws WorkflowException {
        if (approval == null) {
            throw new WorkflowException("No approval given to decide on " + page);
        }
        PageWorkflows pageWorkflows = getPageWorkflows(page);
        PageState pageState = stateAccessor.getLatestState(page);
        return decide(page, pageWorkflows, pageState, approval, approved, comment, user, force, silent, anyState, newCheck, recordActivity);
    }

    private ApprovalCheck decide(AbstractPage page, PageWorkflows pageWorkflows, PageState pageState, Approval approval, boolean approved,
                                 String comment, ConfluenceUser user, boolean force, boolean silent, boolean anyState, boolean newCheck,
                                 boolean recordActivity) throws WorkflowException {
        if (page == null) {
            throw new WorkflowException("No page to approve");
        }
        if (user == null) {
            throw new WorkflowException("An anonymous user cannot approve or reject " + page.getTitle());
        }
        if (pageState == null && !anyState) {
            throw new WorkflowException("The page " + page.getTitle() + " has no workflow state to approve");
        }
        int stateId = pageState == null ? 0 : pageState.getId();

        ApprovalCheck current = findLatestCheck(page, stateId, approval.getName());
        boolean continued = current != null && !newCheck && isOnCurrentVersion(current, page, stateId);
        if (continued && !force && isSettled(current)) {
            throw new WorkflowException("The approval " + approval.getName() + " of " + page.getTitle() + " is already "
                    + (current.isApproved() ? "approved" : "rejected"));
        }
        ApprovalCheck check = continued && !isSettled(current) ? current : newCheck(page, stateId, approval.getName(), current);

        if (!force) {
            ValueStore valueStore = getValueStore(pageWorkflows, page);
            ApprovalStatus status = approval.getStatus(valueStore, check);
            if (!status.canDecide(user)) {
                throw new WorkflowException("User " + user.getName() + " may not " + (approved ? "approve" : "reject") + " "
                        + approval.getName() + " on " + page.getTitle());
            }
            Approver previous = check.getApprover(user.getName());
            if (previous != null && previous.isApproved() == approved) {
                throw new WorkflowException("User " + user.getName() + " has already " + (approved ? "approved" : "rejected") + " "
                        + approval.getName() + " on " + page.getTitle());
            }
        }

        check.addApprover(new Approver(user.getName(), new Date(), StringUtils.isBlank(comment) ? null : comment, approved));
        check.setVersion(page.getVersion());
        check.setAttachments(attachmentManager.getLatestVersionsOfAttachments(page));
        boolean settled = check.updateOutcome(approval.getMinimum());
        saveCheck(page, check);
        log.debug("{} {} {} on {} ({})", user.getName(), approved ? "approved" : "rejected", approval.getName(), page,
                settled ? "settled" : "pending");

        if (!silent || recordActivity) {
            publishDecision(page, pageState, check, approved, true);
        }
        if (!silent && settled) {
            publishDecision(page, pageState, check, approved, false);
        }
        return check;
    }

    /**
     * Saves a changed check in place: in the history at its id, and in the latest-checks snapshot when
     * it is there.
     *
     * @throws WorkflowException when the page's history has no check with that id
     */
    public void updateApprovalCheck(AbstractPage page, ApprovalCheck approvalCheck) throws WorkflowException {
        ApprovalCheck[] history = approvalAccessor.getApprovalChecks(page);
        int id = approvalCheck.getId();
        if (id < 1 || id > history.length) {
            throw new WorkflowException("No approval check " + id + " in the history of " + page);
        }
        history[id - 1] = approvalCheck;
        approvalAccessor.saveApprovalChecks(page, history);

        ApprovalCheck[] latest = approvalCheckDao.getLatestApprovalChecks(page);
        for (int i = 0; i < latest.length; i++) {
            if (latest[i].getId() == id) {
                latest[i] = approvalCheck;
                approvalCheckDao.saveLatestApprovalChecks(page, latest);
                break;
            }
        }
    }

    /**
     * Assigns the user to approve the approval of the page's current state and publishes the assigned
     * event. A user who is assigned already stays as is.
     *
     * @param role    the role the user approves in, may be null
     * @param comment the assignment's comment, may be blank
     * @param mode    the rules skipped; null checks them all: the current user may assign (the approval is
     *                assignable and its allowed-assigner conditions hold) and the assignee is a possible,
     *                not excluded approver
     * @throws WorkflowException when the page has no state, the state has no such approval, or a rule fails
     */
    public void assignApproval(AbstractPage page, PageWorkflows pageWorkflows, String approvalName, ConfluenceUser assignee, String role,
                               String comment, AssignApprovalMode mode) throws WorkflowException {
        if (assignee == null) {
            throw new WorkflowException("No user to assign to " + approvalName);
        }
        PageState pageState = stateAccessor.getLatestState(page);
        if (pageState == null) {
            throw new WorkflowException("The page " + page.getTitle() + " has no workflow state");
        }
        Approval approval = findApproval(pageWorkflows, pageState, approvalName, false);
        ValueStore valueStore = getValueStore(pageWorkflows, page);

        ApprovalCheck current = findLatestCheck(page, pageState.getId(), approval.getName());
        boolean open = current != null && isOnCurrentVersion(current, page, pageState.getId()) && !isSettled(current);
        ApprovalCheck check = open ? current : newCheck(page, pageState.getId(), approval.getName(), current);

        if (mode != AssignApprovalMode.BYPASS_VALIDATION) {
            if (mode == null) {
                checkMayAssign(approval, valueStore);
            }
            ApprovalStatus status = approval.getStatus(valueStore, check);
            if (status.isExcluded(assignee) || !status.isPossibleApprover(assignee)) {
                throw new WorkflowException("User " + assignee.getName() + " cannot approve " + approval.getName());
            }
        }
        if (check.isRequiredApprover(assignee.getName())) {
            log.debug("{} is already assigned to {} on {}", assignee.getName(), approval.getName(), page);
            return;
        }

        ConfluenceUser assigner = AuthenticatedUserThreadLocal.get();
        check.assign(assignee.getName(), role, assigner == null ? null : assigner.getName(), StringUtils.isBlank(comment) ? null : comment);
        check.setVersion(page.getVersion());
        saveCheck(page, check);

        if (page instanceof Page) {
            eventPublisher.publish(new PageApprovalAssignedEvent(this, (Page) page, pageState, check));
        } else if (page instanceof BlogPost) {
            eventPublisher.publish(new BlogPostApprovalAssignedEvent(this, (BlogPost) page, pageState, check));
        }
    }

    /**
     * The approvals of the page's current state, each with its latest check in the state and who may
     * decide on it; empty when the page has no state.
     *
     * @param onlyActionable   only the approvals the current user may approve or reject now
     * @param checkAttachments a check counts as up to date only when it was made for the attachment
     *                         versions the page has now
     */
    public List<DecoratedApprovalCheck> getDecoratedApprovalChecks(PageWorkflows pageWorkflows, boolean onlyActionable,
                                                                   boolean checkAttachments) {
        List<DecoratedApprovalCheck> decorated = new ArrayList<>();
        if (pageWorkflows == null || pageWorkflows.getPage() == null) {
            return decorated;
        }
        AbstractPage page = pageWorkflows.getPage();
        PageState pageState = stateAccessor.getLatestState(page);
        if (pageState == null) {
            return decorated;
        }
        ValueStore valueStore = getValueStore(pageWorkflows, page);
        for (Approval approval : pageWorkflows.getApprovals(pageState)) {
            ApprovalCheck check = findLatestCheck(page, pageState.getId(), approval.getName());
            boolean upToDate = check != null && check.isCheckUpToDate(page, pageState, checkAttachments, attachmentManager);
            ApprovalStatus status = null;
            try {
                status = approval.getStatus(valueStore, check);
            } catch (com.brineren.workflow.WorkflowException e) {
                log.warn("Cannot work out who may decide on " + approval.getName() + " of " + page + ": " + e.getMessage());
            }
            DecoratedApprovalCheck decoratedCheck = new DecoratedApprovalCheck(approval, check, status, upToDate, pageState.getId(), valueStore);
            if (!onlyActionable || decoratedCheck.canExecute()) {
                decorated.add(decoratedCheck);
            }
        }
        return decorated;
    }

    /**
     * Marks the check as the one that published the page: its id becomes the final approval id, and the
     * checks of its state (the given one first) are kept as the checks before the last final state.
     */
    public void markFinalApproval(AbstractPage page, ApprovalCheck approvalCheck) throws WorkflowException {
        if (approvalCheck == null || approvalCheck.getId() < 1) {
            throw new WorkflowException("No saved approval check to mark final on " + page);
        }
        approvalAccessor.setFinalApprovalCheckId(page, approvalCheck.getId());

        List<ApprovalCheck> stateChecks = new ArrayList<>();
        stateChecks.add(approvalCheck);
        for (ApprovalCheck check : approvalAccessor.getLatestApprovalChecksForAnyState(page)) {
            if (check.getStateId() == approvalCheck.getStateId() && check.getId() != approvalCheck.getId()) {
                stateChecks.add(check);
            }
        }
        approvalAccessor.saveApprovalChecksBeforeLastFinalState(page, stateChecks.toArray(ApprovalCheck.EMPTY_ARRAY));
    }

    /**
     * Queues, for each direct child of the page, the approval of the named approval (and, when a state is
     * given, setting the child to it) as a queued workflow action, run later as the current user.
     */
    public void queueApproveChildren(AbstractPage page, String approvalName, String comment, String state) throws WorkflowException {
        String action = "{approve-page:" + checkApprovalName(approvalName) + commentParameter(comment) + "}";
        if (StringUtils.isNotBlank(state)) {
            if (StringUtils.containsAny(state, "|{}")) {
                throw new WorkflowException("A valid state name is needed to set on child pages: " + state);
            }
            action += "{set-state:" + state.trim() + "}";
        }
        queueForChildren(page, action);
    }

    /**
     * Queues, for each direct child of the page, the rejection of the named approval as a queued workflow
     * action, run later as the current user.
     */
    public void queueRejectChildren(AbstractPage page, String approvalName, String comment) throws WorkflowException {
        queueForChildren(page, "{reject-page:" + checkApprovalName(approvalName) + commentParameter(comment) + "}");
    }

    private void queueForChildren(AbstractPage page, String action) throws WorkflowException {
        if (!(page instanceof Page)) {
            throw new WorkflowException("Only pages have children: " + page);
        }
        for (Page child : ((Page) page).getChildren()) {
            workflowActionManager.queueAction(child, action);
        }
    }

    private static String checkApprovalName(String approvalName) throws WorkflowException {
        if (StringUtils.isBlank(approvalName) || StringUtils.containsAny(approvalName, "|{}")) {
            throw new WorkflowException("A valid approval name is needed to decide on child pages: " + approvalName);
        }
        return approvalName.trim();
    }

    /**
     * The comment as a macro parameter of the queued action; the characters that would end the
     * parameter or the macro ("|", "{", "}") become "/", "(" and ")".
     */
    private static String commentParameter(String comment) {
        if (comment == null) {
            return "";
        }
        return "|comment=" + comment.replace('|', '/').replace('{', '(').replace('}', ')');
    }

    // ----------------------------------------------------------------------------------------------

    private PageWorkflows getPageWorkflows(AbstractPage page) throws WorkflowException {
        return page == null ? null : workflowAccessor.getWorkflows(page);
    }

    private ValueStore getValueStore(PageWorkflows pageWorkflows, AbstractPage page) {
        return pageWorkflows != null && pageWorkflows.getValueStore() != null ? pageWorkflows.getValueStore()
                : valueStoreManager.createValueStore(page);
    }

    /**
     * The approval of that name in the current state (the first approval for a null name) or, with
     * anyState, in any state of the workflow, or a bare approval of that name.
     */
    private Approval findApproval(PageWorkflows pageWorkflows, PageState pageState, String approvalName, boolean anyState)
            throws WorkflowException {
        List<Approval> stateApprovals = pageWorkflows == null || pageState == null ? Collections.emptyList()
                : pageWorkflows.getApprovals(pageState);
        if (approvalName == null) {
            if (!stateApprovals.isEmpty()) {
                return stateApprovals.get(0);
            }
            throw new WorkflowException("The current state has no approval");
        }
        for (Approval approval : stateApprovals) {
            if (approvalName.equals(approval.getName())) {
                return approval;
            }
        }
        if (!anyState) {
            throw new WorkflowException("The current state has no approval " + approvalName);
        }
        if (pageWorkflows != null && pageWorkflows.getStatesContainer() != null) {
            for (State state : pageWorkflows.getStatesContainer().getStates()) {
                for (Approval approval : state.getApprovals()) {
                    if (approvalName.equals(approval.getName())) {
                        return approval;
                    }
                }
            }
        }
        return new Approval(approvalName, null);
    }

    /**
     * The newest check of the approval made in the state (stateId 0: with no state), or null.
     */
    private ApprovalCheck findLatestCheck(AbstractPage page, int stateId, String approvalName) {
        ApprovalCheck latest = null;
        for (ApprovalCheck check : approvalAccessor.getApprovalChecks(page)) {
            if (check.getStateId() == stateId && approvalName.equals(check.getName()) && (latest == null || check.getId() > latest.getId())) {
                latest = check;
            }
        }
        return latest;
    }

    private static boolean isOnCurrentVersion(ApprovalCheck check, AbstractPage page, int stateId) {
        return check.getStateId() == stateId && check.getVersion() == page.getVersion();
    }

    private static boolean isSettled(ApprovalCheck check) {
        return check.isApproved() || check.isRejected();
    }

    /**
     * A new, unsaved check (id 0) for the page version; it keeps the assigned approvers of the check it
     * follows in the same state.
     */
    private static ApprovalCheck newCheck(AbstractPage page, int stateId, String approvalName, ApprovalCheck previous) {
        ApprovalCheck check = new ApprovalCheck(0, approvalName, page.getVersion(), stateId);
        if (previous != null && previous.getStateId() == stateId) {
            check.setRequiredApprovers(previous.getRequiredApprovers());
            check.setAssigneeHistory(previous.getAssigneeHistory());
        }
        return check;
    }

    /**
     * Saves the check: a new check (id 0) is appended to the history and gets its id, a saved one is
     * replaced. The latest-checks snapshot then holds it in place of any check of the same name; a
     * snapshot of another state is started anew.
     */
    private void saveCheck(AbstractPage page, ApprovalCheck check) {
        List<ApprovalCheck> history = new ArrayList<>(Arrays.asList(approvalAccessor.getApprovalChecks(page)));
        if (check.getId() < 1 || check.getId() > history.size()) {
            history.add(check);
            check.setId(history.size());
        } else {
            history.set(check.getId() - 1, check);
        }
        approvalAccessor.saveApprovalChecks(page, history.toArray(ApprovalCheck.EMPTY_ARRAY));

        List<ApprovalCheck> latest = new ArrayList<>(Arrays.asList(approvalCheckDao.getLatestApprovalChecks(page)));
        if (!latest.isEmpty() && latest.get(0).getStateId() != check.getStateId()) {
            latest.clear();
        }
        latest.removeIf(existing -> existing.getName().equals(check.getName()));
        latest.add(check);
        approvalCheckDao.saveLatestApprovalChecks(page, latest.toArray(ApprovalCheck.EMPTY_ARRAY));
    }

    private void checkMayAssign(Approval approval, ValueStore valueStore) throws WorkflowException {
        if (!approval.isAssignable()) {
            throw new WorkflowException("Approvers of " + approval.getName() + " cannot be assigned");
        }
        Condition users = approval.getAllowedAssignerUserCondition();
        Condition groups = approval.getAllowedAssignerGroupCondition();
        if (users == null && groups == null) {
            return;
        }
        if ((users != null && users.evaluate(valueStore)) || (groups != null && groups.evaluate(valueStore))) {
            return;
        }
        ConfluenceUser assigner = AuthenticatedUserThreadLocal.get();
        throw new WorkflowException("User " + (assigner == null ? "anonymous" : assigner.getName()) + " may not assign approvers of "
                + approval.getName());
    }

    private void publishDecision(AbstractPage page, PageState pageState, ApprovalCheck check, boolean approved, boolean partial) {
        if (page instanceof Page) {
            eventPublisher.publish(approved ? new PageApprovalApproveEvent(this, (Page) page, pageState, check, partial)
                    : new PageApprovalRejectEvent(this, (Page) page, pageState, check, partial));
        } else if (page instanceof BlogPost) {
            eventPublisher.publish(approved ? new BlogPostApprovalApproveEvent(this, (BlogPost) page, pageState, check, partial)
                    : new BlogPostApprovalRejectEvent(this, (BlogPost) page, pageState, check, partial));
        }
    }
}
