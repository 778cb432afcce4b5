/*
 * Holds one parsed workflow macro and writes it back as markup. The macro's parameters other than
 * the name live in the properties map, and most getters read them case-insensitively through
 * getProperty rather than keeping separate fields. States, triggers, workflow parameters, create
 * instructions and a standalone read-ack are added while parsing. Label checks decide which
 * content the workflow applies to. validateWorkflow rejects unusable workflows, and toMacro
 * rebuilds the markup in a fixed order that getWorkflowMarkup falls back on when no source markup
 * was kept.
 */
package com.brineren.confluence.workflow;

import com.atlassian.confluence.labels.Label;
import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.states.StateException;
import com.brineren.confluence.states.model.StatesContainer;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflow.model.Instructions;
import com.brineren.confluence.workflow.model.Trigger;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.TasksMode;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * A parsed workflow: the {workflow} macro with the elements written inside it (states, triggers,
 * workflow parameters, instructions, a standalone read-ack). The workflow macro's own parameters
 * are kept as properties. toMacro() writes it back as markup.
 */
public class Workflow implements Macroable, com.brineren.workflow.model.Workflow {

    public static final String MACRO_NAME = "workflow";

    /**
     * Parameter names of the workflow macro; getProperty matches them without regard to case, and
     * setProperties strips PARAM_NAME because the name is kept in its own field.
     */
    public static final String PARAM_NAME = "name";
    public static final String PARAM_DESCRIPTION = "description";
    public static final String PARAM_LABEL = "label";
    public static final String PARAM_INVERT_LABEL = "invertlabel";
    public static final String PARAM_HIDE_STATES = "hideStates";
    public static final String PARAM_TASKS_MODE = "tasksMode";
    public static final String PARAM_PAGE_READ_CONFIRMATION = "isPageReadConfirmation";
    public static final String PARAM_BLUEPRINT = "blueprint";

    /**
     * Where a workflow is kept, which is part of its handle.
     */
    public enum WorkflowType {
        SPACE_TEMPLATE
    }

    private String name;
    private String key;
    /**
     * A new workflow counts as active until setActive(false) is called.
     */
    private boolean active = true;
    private boolean adhoc;
    private String errorMessage;
    /**
     * Null until the parsed source markup is set; getWorkflowMarkup then regenerates markup on
     * each call.
     */
    private String workflowMarkup;
    /**
     * A LinkedHashMap keeps the parameters in the order they were given, which is the order
     * toMacro writes them back. getProperties hands out this live map, so changes made through it
     * change the workflow.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();
    /**
     * Starts empty, and setStatesContainer replaces null with an empty container, so methods such
     * as getStateNames and toMacro can call it without a null check.
     */
    private StatesContainer statesContainer = new StatesContainer();
    private final List<Trigger> triggers = new ArrayList<>();
    private final List<WorkflowParameter> workflowParameters = new ArrayList<>();
    private Instructions createInstructions;
    private ReadAck readAck;

    public Workflow() {
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAdhoc() {
        return adhoc;
    }

    public void setAdhoc(boolean adhoc) {
        this.adhoc = adhoc;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * The markup the workflow was read from, or else its markup as written by toMacro().
     */
    @Override
    public String getWorkflowMarkup() {
        // Without source markup this rebuilds the whole macro tree each time it is called.
        return workflowMarkup != null ? workflowMarkup : toMacro().toString();
    }

    public void setWorkflowMarkup(String workflowMarkup) {
        this.workflowMarkup = workflowMarkup;
    }

    /**
     * The parameters of the workflow macro other than its name, e.g. "updatestatus".
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        // The map is final, so the new parameters are copied into it rather than replacing it.
        this.properties.clear();
        if (properties != null) {
            this.properties.putAll(properties);
        }
        // Removed so that toMacro takes the name only from the name field, which it writes as a
        // separate parameter.
        this.properties.remove(PARAM_NAME);
    }

    /**
     * The value of the workflow macro parameter, its name matched without regard to case.
     */
    String getProperty(String property) {
        // A linear scan, so when two keys differ only in case, e.g. "hideStates" and "hidestates",
        // the one inserted first wins.
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(property)) {
                return entry.getValue();
            }
        }
        return null;
    }

    private boolean getFlag(String property) {
        // A missing parameter gives false. Trimming lets " TRUE " count as true, while "yes" is
        // false.
        return Boolean.parseBoolean(StringUtils.trim(getProperty(property)));
    }

    @Override
    public String getDescription() {
        return getProperty(PARAM_DESCRIPTION);
    }

    public String getBlueprintKey() {
        return getProperty(PARAM_BLUEPRINT);
    }

    public boolean isHideStates() {
        return getFlag(PARAM_HIDE_STATES);
    }

    /**
     * "strict" or "lenient"; anything else is the space's default.
     */
    public TasksMode getTasksMode() {
        String mode = getProperty(PARAM_TASKS_MODE);
        if (StringUtils.isBlank(mode)) {
            return TasksMode.DEFAULT;
        }
        try {
            // The value is trimmed and upper-cased with Locale.ROOT, so the platform locale's
            // casing rules cannot change the constant name being looked up.
            return TasksMode.valueOf(mode.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            // Any value that names no constant falls back to DEFAULT instead of failing.
            return TasksMode.DEFAULT;
        }
    }

    public boolean isPageReadConfirmation() {
        return getFlag(PARAM_PAGE_READ_CONFIRMATION);
    }

    public StatesContainer getStatesContainer() {
        return statesContainer;
    }

    public void setStatesContainer(StatesContainer statesContainer) {
        this.statesContainer = statesContainer == null ? new StatesContainer() : statesContainer;
    }

    /**
     * Adds the state right after currentState (at the end when currentState is null).
     */
    public void addState(com.brineren.confluence.states.model.State currentState, com.brineren.confluence.states.model.State state) throws WorkflowException {
        try {
            statesContainer.addState(currentState, state);
        } catch (StateException e) {
            // Only the message of the StateException is carried over to the WorkflowException.
            throw new WorkflowException(e.getMessage());
        }
    }

    public List<Trigger> getTriggers() {
        return triggers;
    }

    public void addTrigger(Trigger trigger) {
        triggers.add(trigger);
    }

    @Override
    public List<WorkflowParameter> getWorkflowParameters() {
        return workflowParameters;
    }

    public void addWorkflowParameter(WorkflowParameter parameter) {
        workflowParameters.add(parameter);
    }

    public Instructions getCreateInstructions() {
        return createInstructions;
    }

    public void setCreateInstructions(Instructions createInstructions) {
        this.createInstructions = createInstructions;
    }

    /**
     * The standalone read confirmation of the workflow, or else the one of its final state.
     */
    public ReadAck getReadAck() {
        // An explicit read-ack wins. Otherwise the final state's read-ack is returned, so
        // PageWorkflows.isStandAloneReadAck also turns true for a workflow whose final state
        // carries a read-ack.
        if (readAck != null) {
            return readAck;
        }
        com.brineren.confluence.states.model.State finalState = statesContainer.getFinalState();
        return finalState == null ? null : finalState.getReadAck();
    }

    /**
     * True when one of the workflow's states is final.
     */
    public boolean hasFinalState() {
        return statesContainer != null && statesContainer.getFinalState() != null;
    }

    public void setReadAck(ReadAck readAck) {
        this.readAck = readAck;
    }

    @Override
    public List<String> getStateNames() {
        return statesContainer.getStates().stream().map(com.brineren.confluence.states.model.State::getName).collect(Collectors.toList());
    }

    @Override
    public List<com.brineren.workflow.model.Workflow.State> getWorkflowStates() {
        // A new list, so adding to or removing from it leaves the container's states unchanged.
        return new ArrayList<>(statesContainer.getStates());
    }

    /**
     * The labels that make the workflow apply (its "label" parameter, comma separated).
     */
    @Override
    public List<String> getLabelNames() {
        // Copied into an ArrayList so that callers get a list they can modify.
        return new ArrayList<>(Arrays.asList(MiscUtils.splitAndTrim(getProperty(PARAM_LABEL))));
    }

    @Override
    @Deprecated
    public String getLabelName() {
        // Only the first of several labels is returned.
        List<String> labelNames = getLabelNames();
        return labelNames.isEmpty() ? null : labelNames.get(0);
    }

    @Override
    public boolean isInvertLabels() {
        return getFlag(PARAM_INVERT_LABEL);
    }

    /**
     * A workflow without labels applies to all content; one with labels to content with one of
     * them, or, inverted, to content with none of them.
     */
    public boolean isActiveForLabels(List<Label> labels) {
        List<String> labelNames = getLabelNames();
        if (labelNames.isEmpty()) {
            return true;
        }
        // Null labels count as no labels.
        boolean hasLabel = labels != null && labels.stream().anyMatch(label -> label != null && labelNames.contains(label.getName()));
        // Acts as an exclusive or. With label "draft" on a page that has "draft": true != false
        // gives true, but inverted true != true gives false. On a page without it, inverted false
        // != true gives true.
        return hasLabel != isInvertLabels();
    }

    public boolean isActiveForLabel(String labelName) {
        List<Label> labels = new ArrayList<>();
        // Wraps a single label name so the same matching rule applies.
        labels.add(new Label(labelName));
        return isActiveForLabels(labels);
    }

    public boolean isActiveForAbstractPage(AbstractPage page) {
        // A null page never matches, even for a workflow without labels.
        return page != null && isActiveForLabels(page.getLabels());
    }

    /**
     * Fails on a workflow that could not be read or that lacks a name or states.
     */
    public void validateWorkflow() throws WorkflowException {
        // A parse error is reported before the name and content checks, so its message is the one
        // the caller sees.
        if (StringUtils.isNotEmpty(errorMessage)) {
            throw new WorkflowException(errorMessage);
        }
        if (StringUtils.isBlank(name)) {
            throw new WorkflowException("The workflow has no name");
        }
        // A workflow passes with only a standalone read-ack or only triggers, even though it has
        // no states.
        if (readAck == null && statesContainer.size() == 0 && triggers.isEmpty()) {
            throw new WorkflowException("The workflow " + name + " has no states");
        }
    }

    @Override
    public SerializableMacro toMacro() {
        SerializableMacro macro = new SerializableMacro(MACRO_NAME, true);
        macro.addParameter(PARAM_NAME, name);
        // Properties follow the name in their insertion order.
        macro.addParameters(properties);
        for (WorkflowParameter parameter : workflowParameters) {
            // Workflow parameters that are not Macroable are not written back to the markup.
            if (parameter instanceof Macroable) {
                macro.addMacro(((Macroable) parameter).toMacro());
            }
        }
        if (createInstructions != null) {
            macro.addMacro(createInstructions.toMacro());
        }
        // Worked out once and passed to each state, so every state writes its markup knowing
        // whether the workflow has a final state.
        boolean hasFinalState = statesContainer.getFinalState() != null;
        for (com.brineren.confluence.states.model.State state : statesContainer.getStates()) {
            macro.addMacro(state.toMacro(hasFinalState));
        }
        for (Trigger trigger : triggers) {
            macro.addMacro(trigger.toMacro());
        }
        // Only the standalone read-ack is written here, not the final state's read-ack that
        // getReadAck falls back on.
        if (readAck != null) {
            macro.addMacro(readAck.toMacro());
        }
        return macro;
    }

    @Override
    public String toString() {
        return "Workflow{" + name + ", states=" + getStateNames() + "}";
    }
}
