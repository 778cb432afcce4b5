package com.brineren.confluence.states.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.readack.model.ReadAck;
import com.brineren.confluence.tasks.model.Task;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.Condition;
import com.brineren.confluence.workflow.model.HasLabelCondition;
import com.brineren.confluence.workflowcontainer.model.Macroable;
import com.brineren.confluence.workflowcontainer.model.SerializableMacro;
import com.brineren.workflow.model.Workflow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A state of a workflow definition, as the state macro writes it: its flags, the states it moves to
 * on approval, rejection, update, expiry and task completion, and the approvals, selections,
 * timers, tasks and read confirmation it holds. The workflow's states container links the states
 * (transitions, preceding and succeeding states) when it is initialised.
 */
public class State extends DueDateWorkflowElement implements Workflow.State, Macroable {

    private static final long serialVersionUID = 1L;

    public static final String MACRO_NAME = "state";

    private String name;
    private boolean finalState;
    private String approvedStateName;
    private String rejectedStateName;
    private String updatedStateName;
    private String expiredStateName;
    private String completedStateName;

    private String description;
    private String colour;
    private boolean changeDueDate;
    private boolean taskable;
    private boolean assignable;
    private boolean endState;
    private boolean hideSelection;
    private boolean hideFromPath;
    private boolean versionsCompleted;
    private boolean adhocSelections;
    private String requiredParams;
    private ReadAck readAck;

    private List<Approval> approvals = new ArrayList<>();
    private List<StateSelection> stateSelections = new ArrayList<>();
    private final List<Task> tasks = new ArrayList<>();
    private final List<Transition> transitions = new ArrayList<>();
    private final Set<State> preceedingStates = new LinkedHashSet<>();
    private final Set<State> succeedingStates = new LinkedHashSet<>();

    public State(String name, boolean finalState, String approvedStateName, String rejectedStateName, String updatedStateName,
                 String expiredStateName, String completedStateName) {
        super(null);
        this.name = name;
        this.finalState = finalState;
        this.approvedStateName = StringUtils.trimToNull(approvedStateName);
        this.rejectedStateName = StringUtils.trimToNull(rejectedStateName);
        this.updatedStateName = StringUtils.trimToNull(updatedStateName);
        this.expiredStateName = StringUtils.trimToNull(expiredStateName);
        this.completedStateName = StringUtils.trimToNull(completedStateName);
    }

    public State(String name, boolean finalState) {
        this(name, finalState, null, null, null, null, null);
    }

    /**
     * Names may not be blank nor hold the characters that break the markup (| { } ", line breaks
     * and a leading ' or >).
     */
    public static boolean isValidStateName(String name) {
        if (StringUtils.isBlank(name)) {
            return false;
        }
        if (name.startsWith("'") || name.startsWith(">")) {
            return false;
        }
        return StringUtils.containsNone(name, '|', '{', '}', '"', '\n', '\r');
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColour() {
        return colour;
    }

    public void setColour(String colour) {
        this.colour = colour;
    }

    @Override
    public boolean isFinalState() {
        return finalState;
    }

    public void setFinalState(boolean finalState) {
        this.finalState = finalState;
    }

    public String getApprovedStateName() {
        return approvedStateName;
    }

    public String getRejectedStateName() {
        return rejectedStateName;
    }

    public String getUpdatedStateName() {
        return updatedStateName;
    }

    public String getExpiredStateName() {
        return expiredStateName;
    }

    public String getCompletedStateName() {
        return completedStateName;
    }

    /**
     * The state an approval moves to, once the container is initialised; otherwise null.
     */
    public State getApprovedState() {
        return findSucceedingState(approvedStateName);
    }

    /**
     * The state a submission moves to: the next state of the first submission selection, or null.
     */
    public State getSubmitState() {
        for (StateSelection selection : stateSelections) {
            if (selection instanceof StateSubmission) {
                return ((StateSubmission) selection).getNextState();
            }
        }
        return null;
    }

    public boolean isChangeDueDate() {
        return changeDueDate;
    }

    public void setChangeDueDate(boolean changeDueDate) {
        this.changeDueDate = changeDueDate;
    }

    @Override
    public boolean isTaskable() {
        return taskable;
    }

    public void setTaskable(boolean taskable) {
        this.taskable = taskable;
    }

    @Override
    public boolean isAssignable() {
        return assignable;
    }

    public void setAssignable(boolean assignable) {
        this.assignable = assignable;
    }

    /**
     * An end state offers no next state.
     */
    public boolean isEndState() {
        return endState;
    }

    public void setEndState(boolean endState) {
        this.endState = endState;
    }

    public boolean isHideSelection() {
        return hideSelection;
    }

    public void setHideSelection(boolean hideSelection) {
        this.hideSelection = hideSelection;
    }

    public boolean isHideFromPath() {
        return hideFromPath;
    }

    public void setHideFromPath(boolean hideFromPath) {
        this.hideFromPath = hideFromPath;
    }

    @Override
    public boolean isVersionsCompleted() {
        return versionsCompleted;
    }

    public void setVersionsCompleted(boolean versionsCompleted) {
        this.versionsCompleted = versionsCompleted;
    }

    /**
     * Whether the state belongs to a page (ad hoc) workflow, whose selections users may change.
     */
    public boolean isAdhocSelections() {
        return adhocSelections;
    }

    public void setAdhocSelections(boolean adhocSelections) {
        this.adhocSelections = adhocSelections;
    }

    /**
     * Names of the workflow parameters that must have a value before the state is entered, comma
     * separated; null when none.
     */
    public String getRequiredParams() {
        return requiredParams;
    }

    public void setRequiredParams(String requiredParams) {
        this.requiredParams = requiredParams;
    }

    public ReadAck getReadAck() {
        return readAck;
    }

    public void setReadAck(ReadAck readAck) {
        this.readAck = readAck;
    }

    public List<Approval> getApprovals() {
        return approvals;
    }

    /**
     * The approvals that apply to the page: those whose label conditions ("haslabel") hold for the
     * page's labels. Other conditions choose approvers and do not limit the approval.
     */
    public List<Approval> getApprovals(AbstractPage page) {
        List<Approval> applicable = new ArrayList<>();
        for (Approval approval : approvals) {
            if (labelConditionsHold(approval, page)) {
                applicable.add(approval);
            }
        }
        return applicable;
    }

    public void setApprovals(List<Approval> approvals) {
        this.approvals = approvals != null ? approvals : new ArrayList<>();
    }

    public List<StateSelection> getStateSelections() {
        return stateSelections;
    }

    public void setStateSelections(List<StateSelection> stateSelections) {
        this.stateSelections = stateSelections != null ? stateSelections : new ArrayList<>();
    }

    /**
     * The implicit due date timer first, then the declared timers.
     */
    public List<Timer> getAllTimers() {
        List<Timer> all = new ArrayList<>();
        if (getDueDateTimer() != null) {
            all.add(getDueDateTimer());
        }
        all.addAll(getTimers());
        return all;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    /**
     * The task defined with this name, or null.
     */
    public Task getTask(String taskName) {
        for (Task task : tasks) {
            if (task.getName().equals(taskName)) {
                return task;
            }
        }
        return null;
    }

    public void addTask(Task task) {
        tasks.add(task);
    }

    public List<Transition> getTransitions() {
        return transitions;
    }

    public void addTransition(Transition transition) {
        transitions.add(transition);
    }

    public Set<State> getPreceedingStates() {
        return preceedingStates;
    }

    public void addPreceedingState(State state) {
        preceedingStates.add(state);
    }

    public Set<State> getSucceedingStates() {
        return succeedingStates;
    }

    public void addSucceedingState(State state) {
        succeedingStates.add(state);
    }

    /**
     * Follows a rename of another state: the names this state refers to and its selections use the
     * new name.
     */
    public void renameReferredStateName(String oldName, String newName) {
        if (oldName == null || oldName.equals(newName)) {
            return;
        }
        if (oldName.equals(approvedStateName)) approvedStateName = newName;
        if (oldName.equals(rejectedStateName)) rejectedStateName = newName;
        if (oldName.equals(updatedStateName)) updatedStateName = newName;
        if (oldName.equals(expiredStateName)) expiredStateName = newName;
        if (oldName.equals(completedStateName)) completedStateName = newName;
        for (StateSelection selection : stateSelections) {
            selection.renameState(oldName, newName);
        }
    }

    /**
     * Forgets a removed state: references to it are cleared and it is dropped from selections,
     * transitions and the preceding and succeeding states. Selections left without a state go.
     */
    public void removeStateReference(State removed) {
        String removedName = removed.getName();
        if (removedName.equals(approvedStateName)) approvedStateName = null;
        if (removedName.equals(rejectedStateName)) rejectedStateName = null;
        if (removedName.equals(updatedStateName)) updatedStateName = null;
        if (removedName.equals(expiredStateName)) expiredStateName = null;
        if (removedName.equals(completedStateName)) completedStateName = null;
        for (Iterator<StateSelection> iterator = stateSelections.iterator(); iterator.hasNext(); ) {
            StateSelection selection = iterator.next();
            selection.removeState(removed);
            if (selection.isEmpty()) {
                iterator.remove();
            }
        }
        transitions.removeIf(transition -> removed.equals(transition.getNextState()));
        preceedingStates.remove(removed);
        succeedingStates.remove(removed);
    }

    /**
     * The state as state macro markup, in the form StateMacro reads. Implicit selections and
     * selections with conditions are left out.
     */
    @Override
    public SerializableMacro toMacro() {
        SerializableMacro macro = new SerializableMacro(MACRO_NAME, true);
        macro.addParameter(name);
        if (finalState) macro.addParameter("final", true);
        if (endState) macro.addParameter("end", true);
        macro.addParameter("approved", approvedStateName);
        macro.addParameter("rejected", rejectedStateName);
        macro.addParameter("updated", updatedStateName);
        macro.addParameter("expired", expiredStateName);
        macro.addParameter("completed", completedStateName);
        macro.addParameter("description", description);
        macro.addParameter("colour", colour);
        macro.addParameter("duedate", getDueDate());
        if (changeDueDate) macro.addParameter("changeduedate", true);
        if (assignable) macro.addParameter("assignable", true);
        if (taskable) macro.addParameter("taskable", true);
        if (hideSelection) macro.addParameter("hideselection", true);
        if (hideFromPath) macro.addParameter("hidefrompath", true);
        if (versionsCompleted) macro.addParameter("versionscompleted", true);
        macro.addParameter("requiredparams", requiredParams);
        for (StateSelection selection : stateSelections) {
            // a submission is never explicit, yet it is written in the markup (submit=)
            boolean written = selection.isExplicit() || selection instanceof StateSubmission;
            if (!written || !selection.getConditions().isEmpty()) {
                continue;
            }
            if (selection instanceof StateSubmission) {
                macro.addParameter("submit", selection.getAllowedStateNamesAsString());
            } else {
                macro.addParameter("select", selection.getAllowedStateNamesAsString());
            }
        }
        for (Approval approval : approvals) {
            macro.addMacro(approval.toMacro());
        }
        for (Timer timer : getTimers()) {
            macro.addMacro(timer.toMacro());
        }
        for (Task task : tasks) {
            macro.addMacro(task.toMacro());
        }
        if (readAck != null) {
            macro.addMacro(readAck.toMacro());
        }
        return macro;
    }

    /**
     * States are equal by name: a workflow has one state of a name.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(name, ((State) o).name);
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "State{" + "name='" + name + "'" + (finalState ? ", final" : "") + '}';
    }

    private State findSucceedingState(String stateName) {
        if (stateName == null) {
            return null;
        }
        for (State state : succeedingStates) {
            if (stateName.equals(state.getName())) {
                return state;
            }
        }
        return null;
    }

    private static boolean labelConditionsHold(Approval approval, AbstractPage page) {
        for (Condition condition : approval.getConditions()) {
            if (!HasLabelCondition.TYPE.equals(condition.getType())) {
                continue;
            }
            if (HasLabelCondition.hasAnyLabel(page, condition.getValue()) == condition.isNegate()) {
                return false;
            }
        }
        return true;
    }
}
