/*
 * Turns a state macro into a State workflow element. Macro parameters are parsed into the inner
 * Parameters holder, and the raw body is rendered against a cloned copy of the page so that nested
 * workflow macros collect their elements there. Those elements are sorted into the state's
 * approvals, selections, timers, tasks and read acknowledgment. The finished State is appended to
 * the element list of the caller's render context, and the macro itself renders as an empty
 * string. Visible output from the body, an unsupported nested element, or a read acknowledgment
 * outside a final state aborts with a MacroException.
 */
package com.brineren.confluence.states.macro;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StateSelection;
import com.brineren.confluence.states.model.StateSubmission;
import com.brineren.confluence.states.model.Timer;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.macros.AbstractWorkflowElementMacro;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.WorkflowElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StateMacro extends AbstractWorkflowElementMacro {
    private static final Logger log = LoggerFactory.getLogger(StateMacro.class);
    /**
     * Key of the flag copied into State.setChangeDueDate; it defaults to false when absent.
     */
    public static final String PARAM_CHANGE_DUE_DATE = "changeduedate";

    @Override
    public boolean hasBody() {
        return true;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        // The body is passed in unrendered because execute renders it itself against a cloned page
        // context.
        return RenderMode.NO_RENDER;
    }

    @SuppressWarnings({ "unchecked" })
    public String execute(Map parameters, String body, RenderContext renderContext) throws MacroException {
        Parameters params = new Parameters(parameters, renderContext);

        State state = new State(
                params.name, params.finalState, params.approvedState, params.rejectedState, params.updatedState, params.expiredState, params.completedState);
        state.setVersionsCompleted(params.versionsCompleted);
        state.setEndState(params.endState);
        state.setDescription(params.description);
        state.setAssignable(params.assignable);
        state.setHideSelection(params.hideSelection);
        state.setHideFromPath(params.hideFromPath);
        state.setColour(params.colour);
        state.setDueDate(params.dueDate);

        // Rendering into a context built from a copy of the page makes nested macros add their
        // elements to the copy's list, not to the list that the finished State joins at the end.
        RenderContext dummyContext = createDummyRenderContext(getAbstractPage(renderContext));
        String output = render(body, dummyContext, RenderMode.ALL);
        // Nested workflow macros are expected to render nothing, so any non-whitespace output,
        // such as plain text typed into the body, is treated as a malformed state definition.
        if (output.trim().length() > 0) {
            log.error("error in state " + state.getName());
            throw new MacroException("error in state " + state.getName());
        }

        List<WorkflowElement> stateElements = getElementsList(dummyContext);
        List<Approval> approvals = new ArrayList<>();
        List<StateSelection> stateSelections = new ArrayList<>();

        for (WorkflowElement stateElement : stateElements) {
            if (stateElement instanceof Approval) {
                approvals.add((Approval) stateElement);
            } else if (stateElement instanceof StateSelection) {
                stateSelections.add((StateSelection) stateElement);
            } else if (stateElement instanceof Timer) {
                state.getTimers().add((Timer) stateElement);
            } else if (stateElement instanceof Task) {
                state.getTasks().add((Task) stateElement);
            } else if (stateElement instanceof ReadAck) {
                // Relies on finalState having already been passed to the State constructor above.
                if (state.isFinalState()) {
                    state.setReadAck((ReadAck) stateElement);
                } else {
                    throw new MacroException("A Read Acknowledgment can only be set in a final state");
                }
            } else {
                throw new MacroException("only approvals or transitions can be defined within a state");
            }
        }

        state.setApprovals(approvals);
        // Transitions given as macro parameters are appended after those declared by nested
        // macros.
        addStateDefinedTransitions(stateSelections, params);
        state.setStateSelections(stateSelections);
        state.setTaskable(params.taskable);
        state.setChangeDueDate(params.changeDueDate);

        List elements = getElementsList(renderContext);
        elements.add(state);

        // This still takes effect after the State was added to the list, since the list holds the
        // same object. Whitespace around commas is stripped, so "a , b,c" becomes "a,b,c", and a
        // blank or missing value stores null.
        state.setRequiredParams(StringUtils.isNotBlank(params.requiredParams) ? params.requiredParams.replaceAll("\\s*,\\s*", ",") : null);

        return "";
    }

    /**
     * Adds at most one parameter-defined transition. A non-blank submit state wins and the
     * selectable states are then ignored; otherwise the selectable list is split into several
     * target names.
     */
    private void addStateDefinedTransitions(List<StateSelection> stateSelections, Parameters parameters) {
        if (StringUtils.isNotBlank(parameters.submitState)) {
            stateSelections.add(new StateSubmission(null, parameters.submitState));
        } else if (StringUtils.isNotBlank(parameters.selectableStates)) {
            stateSelections.add(new StateSelection(null, MiscUtils.splitAndTrim(parameters.selectableStates)));
        }
    }

    @SuppressWarnings("unchecked")
    private class Parameters extends MacroParameters {
        /**
         * As a field initializer this runs after the superclass constructor and before the
         * constructor body, so name is already set when it is validated. Key "0" is the macro's
         * unnamed first parameter.
         */
        String name = get(new String[]{"name", "0"});
        String approvedState;
        String rejectedState;
        String updatedState;
        String expiredState;
        String completedState;
        boolean finalState;
        boolean endState;
        String description;
        String style;
        String className;
        String selectableStates;
        String submitState;
        boolean hideSelection;
        String dueDate;
        boolean assignable;
        boolean taskable;
        boolean hideFromPath;
        boolean changeDueDate;
        boolean versionsCompleted;
        String colour;
        String requiredParams;

        private Parameters(Map parameters, RenderContext renderContext) throws MacroException {
            super(parameters, renderContext);

            if (!State.isValidStateName(name)) {
                throw new MacroException("Invalid characters in state name " + name);
            }

            endState = getFlagWithDefault(new String[]{"end", "terminal", "close"}, false);
            approvedState = get(new String[]{"approved"});
            rejectedState = get(new String[]{"rejected"});
            updatedState = get(new String[]{"updated"});
            expiredState = get(new String[]{"expired"});
            completedState = get(new String[]{"completed"});
            selectableStates = get(new String[]{"select", "states"});
            hideSelection = getFlag(new String[]{"hideselection", "selection"});
            submitState = get(new String[]{"submit", "submitted", "submitstate"});
            description = get(new String[]{"description", "caption"});
            style = get(new String[]{"style", "cssstyle"});
            className = get(new String[]{"class", "classname", "cssclass"});
            finalState = getFlagWithDefault("final", false);
            versionsCompleted = getFlagWithDefault("versionscompleted", false);
            // Final states get a default CSS class only when none was supplied through class,
            // classname or cssclass.
            if (finalState && className == null) {
                className = "aprv-final";
            }
            dueDate = get(new String[]{"duedate", "dueDate"});
            changeDueDate = getFlagWithDefault(PARAM_CHANGE_DUE_DATE, false);
            assignable = getFlagWithDefault(new String[]{"assignable", "assign"}, false);
            taskable = getFlagWithDefault(new String[]{"taskable", "tasks"}, false);
            hideFromPath = getFlagWithDefault("hidefrompath", false);
            colour = get(new String[]{"colour", "color"});
            requiredParams = get(new String[]{"requiredparams"});
        }
    }

    /**
     * Any failure while cloning is reported as a MacroException, and the clone's page context is
     * what the nested macros render into.
     */
    private RenderContext createDummyRenderContext(AbstractPage page) throws MacroException {
        AbstractPage dummy;
        try {
            dummy = (AbstractPage) page.clone();
        } catch (Exception e) {
            throw new MacroException("Error cloning page");
        }
        return dummy.toPageContext();
    }

    @Override
    public boolean allowsAnonymousUser() {
        return false;
    }
}
