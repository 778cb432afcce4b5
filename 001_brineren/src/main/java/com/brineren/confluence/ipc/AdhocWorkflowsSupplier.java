/*
 * Answers reporter key lookups for workflow data. getValue dispatches on the runtime type of the
 * context object, and each type-specific helper maps a sub-key to a value, returning null for keys
 * it doesn't know. A page yields its latest approvals, current state, a states lookup, active
 * tasks or a metadata lookup, and those results become the context for the next key, so a chain
 * such as "states > all" walks from page to state list to states. State, task and completion
 * lookups fall through to the shared assignable-activity and activity keys. Every exception
 * becomes a null result, and a static ThreadLocal counter caps how much is logged per thread.
 */
package com.brineren.confluence.ipc;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.states.model.Activity;
import com.brineren.confluence.states.model.AssignableActivity;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.TaskCompletion;
import com.brineren.confluence.tasks.model.PageTask;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.UsersListResolver;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.model.Approver;
import com.brineren.workflow.StateService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.randombits.confluence.supplier.Supplier;
import org.randombits.confluence.supplier.SupplierException;
import org.randombits.confluence.supplier.UnsupportedContextException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Provides workflow values to the supplier framework (used by reporter). Keys
 * supported on a page:
 * <ul>
 * <li>state - the current state.</li>
 * <li>states - a lookup of the page states; 'all' or a state name.</li>
 * <li>tasks - the current set of active tasks.</li>
 * <li>approvals - the most recent sets of approvals.</li>
 * <li>metadata - a lookup of metadata values by name.</li>
 * </ul>
 */
@Component
public class AdhocWorkflowsSupplier implements Supplier {

    private final static Logger log = LoggerFactory.getLogger(AdhocWorkflowsSupplier.class);
    /**
     * Errors counted below this limit are logged; the error that reaches it logs one final notice,
     * and later ones are silent.
     */
    private static final int MAX_ERRORS_IN_THREAD = 50;

    private final StateAccessor stateAccessor;
    private final StateService stateService;
    private final ApprovalAccessor approvalAccessor;
    private final UserAccessor userAccessor;
    /**
     * Resolves metadata parameter values for MetadataLookup contexts.
     */
    private final InternalWorkflowParameterManager workflowParameterManager;
    /**
     * Turns the assignee names string into a list of users for the 'assignees' key.
     */
    private final UsersListResolver usersListResolver;

    public AdhocWorkflowsSupplier(StateAccessor stateAccessor, StateService stateService,
                                  ApprovalAccessor approvalAccessor,
                                  @ComponentImport UserAccessor userAccessor,
                                  InternalWorkflowParameterManager workflowParameterManager,
                                  UsersListResolver usersListResolver) {
        this.stateAccessor = stateAccessor;
        this.stateService = stateService;
        this.approvalAccessor = approvalAccessor;
        this.userAccessor = userAccessor;
        this.workflowParameterManager = workflowParameterManager;
        this.usersListResolver = usersListResolver;
    }

    @Override
    public boolean supportsPrefix(String prefix) {
        // A null prefix is accepted as well as 'workflow' in any letter case, so unprefixed keys
        // also reach this supplier.
        return prefix == null || "workflow".equalsIgnoreCase(prefix);
    }

    @Override
    public boolean supportsContext(Object context) {
        // These are the same types getValue dispatches on; a type accepted here but not handled
        // there would give null.
        return context instanceof AbstractPage || context instanceof PageTask || context instanceof PageState || context instanceof ApprovalCheck
                || context instanceof MetadataLookup || context instanceof TaskCompletion || context instanceof StatesLookup
                || context instanceof Assignment;
    }

    @Override
    public Object getValue(Object context, String subKey) throws UnsupportedContextException, SupplierException {
        // Each branch hands the context to one helper; any other context type gives null.
        try {
            if (context instanceof AbstractPage) {
                return getAbstractPageValue(subKey, (AbstractPage) context);
            } else if (context instanceof PageState) {
                return getPageStateValue(subKey, (PageState) context);
            } else if (context instanceof PageTask) {
                return getTaskValue(subKey, (PageTask) context);
            } else if (context instanceof MetadataLookup) {
                return getMetadataValue(subKey, (MetadataLookup) context);
            } else if (context instanceof ApprovalCheck) {
                return getApprovalCheckValue(subKey, (ApprovalCheck) context);
            } else if (context instanceof TaskCompletion) {
                return getTaskCompletionValue(subKey, (TaskCompletion) context);
            } else if (context instanceof StatesLookup) {
                return getStatesPageValue(subKey, (StatesLookup) context);
            } else if (context instanceof Assignment) {
                return getActivityValue(subKey, (Assignment) context);
            }
            return null;
        } catch (Exception e) {
            // errors are counted per thread so that logging stops after a limit
            Integer errors = errorCount.get();
            if (errors == null) {
                errors = 1;
                errorCount.set(errors);
            } else {
                errors += 1;
                errorCount.set(errors);
            }
            // With the limit of 50, errors 1 to 49 are logged, with a full stack trace only when
            // debug is enabled; the 50th logs the 'too many errors' notice, and from the 51st on
            // nothing is logged on that thread.
            if (errors < MAX_ERRORS_IN_THREAD) {
                if (log.isDebugEnabled()) {
                    log.error("", e);
                } else {
                    log.error(e.toString());
                }
            } else if (errors == MAX_ERRORS_IN_THREAD) {
                log.error("too many errors (" + errors + "): " + e + ". No more errors will be logged in this request");
            }

            // Failures are never rethrown, so callers get the same null as for an unknown key.
            return null;
        }
    }

    private Object getMetadataValue(String subKey, MetadataLookup context) {
        // The sub-key is used as the parameter name on the wrapped page.
        return workflowParameterManager.getParameterValue(context.page, subKey);
    }

    private Object getPageStateValue(String subKey, PageState context) {
        // 'tasks' and 'activetasks' are aliases, as are 'duedate' and 'expirydate'; any other key
        // falls through to the assignable-activity keys such as name, assignee and user.
        if ("tasks".equals(subKey) || "activetasks".equals(subKey)) {
            return context.getPageTasks().getActiveTasks();
        } else if ("completedtasks".equals(subKey)) {
            return context.getPageTasks().getCompletedTasks();
        } else if ("alltasks".equals(subKey)) {
            return context.getPageTasks().get();
        } else if ("version".equals(subKey)) {
            return context.getVersion();
        } else if ("duedate".equals(subKey) || "expirydate".equals(subKey)) {
            return context.getExpirationDate();
        } else if ("allapprovals".equals(subKey)) {
            // Fetches the approval checks for this page and this particular state, while
            // 'approvals' on a page returns the latest ones.
            return approvalAccessor.getApprovalChecks(context.getPage(), context);
        } else {
            return getAssignableActivityValue(subKey, context);
        }
    }

    private Object getTaskValue(String subKey, PageTask context) {
        // Keys not matched here, such as 'assignee' or 'comment', fall through to the
        // assignable-activity lookup.
        if ("completed".equals(subKey)) {
            return context.isCompleted();
        } else if ("completion".equals(subKey)) {
            return context.getLastCompletion();
        } else if ("completions".equals(subKey)) {
            return context.getCompletions();
        } else if ("duedate".equals(subKey)) {
            return context.getDueDate();
        } else {
            return getAssignableActivityValue(subKey, context);
        }
    }

    private Object getTaskCompletionValue(String subKey, TaskCompletion context) {
        // 'approved' and 'rejected' compare the outcome exactly with 'approve' and 'reject'; a
        // null or differently cased outcome gives false for both.
        if ("outcome".equals(subKey)) {
            return context.getOutcome();
        } else if ("approved".equals(subKey)) {
            return "approve".equals(context.getOutcome());
        } else if ("rejected".equals(subKey)) {
            return "reject".equals(context.getOutcome());
        } else {
            return getActivityValue(subKey, context);
        }
    }

    /**
     * 'assignee' returns a User object 'assignees' a list of Users objects
     * 'assignment' returns an Assignment object 'assignments' a list of
     * Assignment objects
     */
    private Object getAssignableActivityValue(String subKey, AssignableActivity context) {
        // 'state' is an alias for 'name'.
        if ("name".equals(subKey) || "state".equals(subKey)) {
            return context.getName();
        } else if ("assignee".equals(subKey)) {
            // Only the last assignment counts; with no assignment, or blank names, the result is
            // null.
            Assignment lastAssignment = context.getLastAssignment();
            if (lastAssignment != null) {
                if (!StringUtils.isBlank(lastAssignment.getAssigneeNames())) {
                    // The names are split and trimmed, and only the first is resolved: 'userA,
                    // userB' gives the user for 'userA'.
                    String[] assignees = MiscUtils.splitAndTrim(lastAssignment.getAssigneeNames());
                    return userAccessor.getUserByName(assignees[0]);
                }
            }
            return null;
        } else if ("assignees".equals(subKey)) {
            Assignment lastAssignment = context.getLastAssignment();
            if (lastAssignment != null) {
                if (!StringUtils.isBlank(lastAssignment.getAssigneeNames())) {
                    // Unlike 'assignee', the whole names string goes to the resolver, which
                    // returns every user in it.
                    return usersListResolver.getAsUsers(lastAssignment.getAssigneeNames());
                }
            }
            return null;
        } else if ("assignment".equals(subKey)) {
            return context.getLastAssignment();
        } else if ("assignments".equals(subKey)) {
            return context.getAssignments();
        } else {
            return getActivityValue(subKey, context);
        }
    }

    /**
     * 'user' returns a User object
     */
    private Object getActivityValue(String subKey, Activity context) {
        // The performer name is resolved to a user object, not returned as text.
        if ("user".equals(subKey)) {
            return userAccessor.getUserByName(context.getPerformer());
        } else if ("date".equals(subKey)) {
            return context.getDate();
        } else if ("comment".equals(subKey)) {
            return context.getComment();
        } else {
            return null;
        }
    }

    private Object getApprovalCheckValue(String subKey, ApprovalCheck context) {
        // Name, approved, rejected and version come from the check itself; date, comment and user
        // come from its last approver.
        if ("name".equals(subKey)) {
            return context.getName();
        } else if ("approved".equals(subKey)) {
            return context.isApproved();
        } else if ("rejected".equals(subKey)) {
            return context.isRejected();
        } else if ("version".equals(subKey)) {
            return context.getVersion();
        }

        // Checked only after the check's own keys, so a check without an approver still answers
        // those, while date, comment and user give null.
        Approver approver = context.getLastApprover();
        if (approver == null) {
            return null;
        }
        if ("date".equals(subKey)) {
            return approver.getDate();
        } else if ("comment".equals(subKey)) {
            return approver.getComment();
        } else if ("user".equals(subKey)) {
            return userAccessor.getUserByName(approver.getUser());
        }

        return null;
    }

    private List<PageState> getStatesPageValue(String subKey, StatesLookup context) {
        // 'all' returns the stored list itself; any other key builds a new list of every state
        // whose name matches ignoring case, so an unknown name gives an empty list rather than
        // null.
        if ("all".equals(subKey)) {
            return context.states;
        } else {
            List<PageState> states = new ArrayList<>();
            for (PageState state : context.states) {
                if (state.getName().equalsIgnoreCase(subKey)) {
                    states.add(state);
                }
            }
            return states;
        }
    }

    private Object getAbstractPageValue(String subKey, AbstractPage context) {
        // Answered before the current state is read, so approvals are returned even for a page
        // with no state.
        if ("approvals".equals(subKey)) {
            return approvalAccessor.getLatestApprovalChecks(context);
        }

        // The result is cast to PageState; when the page has no current state, every key below
        // gives null.
        final PageState state = (PageState) stateService.getCurrentState(context);
        if (state == null) {
            return null;
        }
        if ("state".equals(subKey)) {
            return state;
        }
        if ("states".equals(subKey)) {
            // Wraps the page's state list so the next key, 'all' or a state name, is resolved by
            // getStatesPageValue.
            return new StatesLookup(stateAccessor.getPageStates(context));
        }
        if ("tasks".equals(subKey)) {
            return state.getPageTasks().getActiveTasks();
        }
        if ("metadata".equals(subKey)) {
            // Wraps the page so the next key is looked up as a metadata parameter name.
            return new MetadataLookup(context);
        }
        return null;
    }

    /**
     * Static, so it is shared by all instances but counted separately for each thread; it starts
     * as null and is set to 1 on the first error.
     */
    private static final ThreadLocal<Integer> errorCount = new ThreadLocal<Integer>();

    /**
     * Context object carrying a page's state list from the 'states' key to the following
     * state-name key.
     */
    private static class StatesLookup {

        List<PageState> states;

        private StatesLookup(List<PageState> states) {
            this.states = states;
        }

    }

    /**
     * Context object carrying a page from the 'metadata' key to the following parameter name.
     */
    private static class MetadataLookup {

        AbstractPage page;

        private MetadataLookup(AbstractPage page) {
            this.page = page;
        }

    }

}
