package com.brineren.confluence.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.states.model.State;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.workflow.model.Approval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * The workflows that apply to one page, in the order the accessor resolved them (linked
 * templates, then space workflows, or else the page's own workflow), with the page's value store.
 * The states of the page come from the first workflow that has states.
 */
public class PageWorkflows {

    /**
     * The workflow markup parameter that asks for the page's status macro to follow the state.
     */
    static final String UPDATE_STATUS_PARAMETER = "updatestatus";

    private final ValueStore valueStore;
    private final List<Workflow> workflows;
    private final boolean pageWorkflow;
    private boolean strictTasks;

    public PageWorkflows(ValueStore valueStore, List<Workflow> workflows, boolean isPageWorkflow) {
        this.valueStore = valueStore;
        this.workflows = workflows == null ? new ArrayList<>() : new ArrayList<>(workflows);
        this.pageWorkflow = isPageWorkflow;
        if (valueStore != null) {
            valueStore.setPageWorkflows(this);
        }
    }

    public ValueStore getValueStore() {
        return valueStore;
    }

    public AbstractPage getPage() {
        return valueStore == null ? null : valueStore.getPage();
    }

    public List<Workflow> getWorkflows() {
        return Collections.unmodifiableList(workflows);
    }

    public Stream<Workflow> stream() {
        return workflows.stream();
    }

    public boolean isEmpty() {
        return workflows.isEmpty();
    }

    /**
     * True when the workflows are the page's own (ad hoc) workflow rather than space workflows.
     */
    public boolean isPageWorkflow() {
        return pageWorkflow;
    }

    public boolean isStrictTasks() {
        return strictTasks;
    }

    public void setStrictTasks(boolean strictTasks) {
        this.strictTasks = strictTasks;
    }

    /**
     * The first workflow whose states container holds at least one state, or null.
     */
    public Workflow getFirstWorkflowWithStates() {
        for (Workflow workflow : workflows) {
            StatesContainer statesContainer = workflow.getStatesContainer();
            if (statesContainer != null && statesContainer.size() > 0) {
                return workflow;
            }
        }
        return null;
    }

    /**
     * The states of the first workflow with states, or null when no workflow has states.
     */
    public StatesContainer getStatesContainer() {
        Workflow workflow = getFirstWorkflowWithStates();
        return workflow == null ? null : workflow.getStatesContainer();
    }

    public State getState(String stateName) {
        StatesContainer statesContainer = getStatesContainer();
        return statesContainer == null || stateName == null ? null : statesContainer.getState(stateName);
    }

    public State getInitialState() {
        StatesContainer statesContainer = getStatesContainer();
        return statesContainer == null ? null : statesContainer.getInitialState();
    }

    /**
     * The approvals of the definition state that the page state is in; empty when the state is not
     * defined by these workflows.
     */
    public List<Approval> getApprovals(PageState pageState) {
        StatesContainer statesContainer = getStatesContainer();
        if (statesContainer == null || pageState == null) {
            return new ArrayList<>();
        }
        State state = statesContainer.getState(pageState);
        if (state == null) {
            return new ArrayList<>();
        }
        return state.getApprovals(getPage());
    }

    /**
     * True when the workflow with states has a final (published) state.
     */
    public boolean isRequiresFinalApproval() {
        StatesContainer statesContainer = getStatesContainer();
        return statesContainer != null && statesContainer.isRequiresFinalApproval();
    }

    /**
     * The workflow-level read confirmation of the first workflow that has one, or null.
     */
    public ReadAck getReadAck() {
        for (Workflow workflow : workflows) {
            if (workflow.getReadAck() != null) {
                return workflow.getReadAck();
            }
        }
        return null;
    }

    /**
     * A read confirmation that stands outside the states: a workflow-level {read-ack}.
     */
    public boolean isStandAloneReadAck() {
        return getReadAck() != null;
    }

    /**
     * True when one of the workflows is a page read confirmation workflow.
     */
    public boolean isPageReadConfirmation() {
        for (Workflow workflow : workflows) {
            if (workflow.isPageReadConfirmation()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the workflow with states asks for the page's status macro to show the state.
     */
    public boolean isUpdateStatus() {
        Workflow workflow = getFirstWorkflowWithStates();
        if (workflow == null || workflow.getProperties() == null) {
            return false;
        }
        Object value = workflow.getProperties().get(UPDATE_STATUS_PARAMETER);
        return value != null && Boolean.parseBoolean(value.toString().trim());
    }

    /**
     * A status macro showing the page's current state in the state's colour (by default green for
     * a final state, yellow for the others). Null when the page has no state.
     */
    public MacroDefinition getStateAsStatusMacro() {
        PageState pageState = valueStore == null ? null : valueStore.getPageState();
        if (pageState == null) {
            return null;
        }
        StatesContainer statesContainer = getStatesContainer();
        State state = statesContainer == null ? null : statesContainer.getState(pageState);
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("title", pageState.getName());
        String colour = pageState.getColour();
        if (StringUtils.isBlank(colour)) {
            colour = state != null && state.isFinalState() ? "Green" : "Yellow";
        }
        parameters.put("colour", colour);
        MacroDefinition macroDefinition = new MacroDefinition();
        macroDefinition.setName("status");
        macroDefinition.setTypedParameters(parameters);
        return macroDefinition;
    }

    @Override
    public String toString() {
        StringBuilder names = new StringBuilder();
        for (Workflow workflow : workflows) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(workflow.getName());
        }
        return "PageWorkflows[" + names + (pageWorkflow ? " (page workflow)" : "") + "]";
    }
}
