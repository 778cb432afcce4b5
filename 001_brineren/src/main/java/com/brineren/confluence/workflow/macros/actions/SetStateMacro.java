/*
 * Moves a page to a named state of its workflow when the macro runs as a workflow action. The
 * target comes from the unnamed parameter or "state", and a missing one fails the render in every
 * mode. In execute mode the name and comment have their references resolved, and the state is
 * looked up in the page workflow's states container. An optional assignment is built from users,
 * groups and due date, then stateManager.setState runs and the value store's page state is reset.
 * The state manager must be injected through its setter before execute runs.
 */
package com.brineren.confluence.workflow.macros.actions;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.states.StateManager;
import com.brineren.confluence.states.model.Assignment;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.states.model.Timer;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.ValueStore;
import com.brineren.confluence.workflow.WorkflowException;

import java.util.Date;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * {set-state:Target|comment=...|duedate=...|users=...|groups=...} moves the page to the named state of its
 * workflow, assigned to the users and groups with the due date when given. It acts only
 * when run as a workflow action (execute mode); otherwise it just checks its parameters. Failures
 * go to the action log.
 */
public class SetStateMacro extends AbstractActionMacro {

    public static final String PARAM_COMMENT = "comment";
    public static final String PARAM_DUEDATE = "duedate";
    public static final String PARAM_USERS = "users";
    public static final String PARAM_GROUPS = "groups";

    protected StateManager stateManager;

    @Override
    protected String getName() {
        return AvailableActions.SET_STATE.getValue();
    }

    @Override
    public String execute(@SuppressWarnings("rawtypes") Map parameters, String body, RenderContext renderContext) throws MacroException {
        // "0" holds the unnamed first parameter, as in {set-state:Target}.
        String stateName = MapUtils.getString(parameters, "0");
        if (StringUtils.isBlank(stateName)) {
            stateName = MapUtils.getString(parameters, "state");
        }
        if (StringUtils.isBlank(stateName)) {
            throw new MacroException("No state given to set-state");
        }
        // This comes after the state-name check, so markup without a state fails even when not
        // executing.
        if (!inExecuteMode(renderContext)) {
            return "";
        }
        try {
            ValueStore valueStore = getValueStore(renderContext);
            PageWorkflows pageWorkflows = valueStore.getPageWorkflows();
            StatesContainer statesContainer = pageWorkflows == null ? null : pageWorkflows.getStatesContainer();
            String name = valueStore.replaceReferences(stateName.trim());
            // A null state covers three cases alike: no page workflows, no states container, or no
            // state with the resolved name.
            State state = statesContainer == null ? null : statesContainer.getState(name);
            if (state == null) {
                throw new WorkflowException("set-state: the page's workflow has no state " + name);
            }
            String comment = MapUtils.getString(parameters, PARAM_COMMENT);
            if (comment != null) {
                comment = valueStore.replaceReferences(comment);
            }
            // pageWorkflows cannot be null here, because a null one leaves state null and throws
            // above. getAssignment is evaluated before setState, so a bad due date stops the state
            // change.
            stateManager.setState(valueStore, state, true, AuthenticatedUserThreadLocal.get(), comment,
                    getAssignment(parameters, valueStore), pageWorkflows.getReadAck());
            valueStore.resetPageState();
        } catch (WorkflowException | RuntimeException e) {
            logMessage(renderContext, e);
        }
        return "";
    }

    /**
     * The assignment the markup gives (users, groups, due date in the timer format), or null when it gives none.
     */
    private Assignment getAssignment(Map<?, ?> parameters, ValueStore valueStore) throws WorkflowException {
        String users = replace(MapUtils.getString(parameters, PARAM_USERS), valueStore);
        String groups = replace(MapUtils.getString(parameters, PARAM_GROUPS), valueStore);
        String dueDateText = replace(MapUtils.getString(parameters, PARAM_DUEDATE), valueStore);
        // Blank parameters, and those whose references resolve to blank text, count as absent, so
        // setState then gets a null assignment.
        if (users == null && groups == null && dueDateText == null) {
            return null;
        }
        Date dueDate = null;
        if (dueDateText != null) {
            try {
                dueDate = Timer.FORMATTER.parseDateTime(dueDateText).toDate();
            } catch (IllegalArgumentException e) {
                // execute catches this and logs it, so the page keeps its state.
                throw new WorkflowException("set-state: invalid due date " + dueDateText);
            }
        }
        ConfluenceUser performer = AuthenticatedUserThreadLocal.get();
        // The performer is null when no user is authenticated, and the assignment date is the
        // current time.
        return new Assignment(performer == null ? null : performer.getName(), new Date(), users, null, groups, dueDate);
    }

    private static String replace(String value, ValueStore valueStore) {
        // For example, "  " gives null without calling replaceReferences, and " a " is trimmed to
        // "a" before its references are resolved.
        return StringUtils.isBlank(value) ? null : StringUtils.trimToNull(valueStore.replaceReferences(value.trim()));
    }

    public void setStateManager(StateManager stateManager) {
        this.stateManager = stateManager;
    }
}
