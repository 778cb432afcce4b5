/*
 * Holds a workflow's states both in a name-keyed map for lookup and in an ordered list that sets
 * display order, and keeps the two in step across add, rename, move and remove. The head of the
 * list is the initial state; the first addState sets it, and it is recomputed after every move or
 * removal. Once all states are added, initialize must run to turn each state's approved, rejected,
 * updated, expired and completed target names into implicit transitions, record the single final
 * and versions-completed states, and give default selections to states that lack them. Lookups by
 * name or PageState then resolve against the map.
 */
package com.brineren.confluence.states.model;

import com.atlassian.confluence.event.events.content.blogpost.BlogPostUpdateEvent;
import com.atlassian.confluence.event.events.content.page.PageUpdateEvent;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageUpdateTrigger;
import com.brineren.confluence.states.StateException;
import com.brineren.confluence.states.event.DummyStateSelectEvent;
import com.brineren.confluence.states.event.StateExpireEvent;
import com.brineren.confluence.tasks.event.blogpost.AllBlogPostTasksCompleteEvent;
import com.brineren.confluence.tasks.event.page.AllPageTasksCompleteEvent;
import com.brineren.confluence.workflow.events.AbstractPageAllApproveEvent;
import com.brineren.confluence.workflow.events.AbstractPageAllRejectEvent;
import com.brineren.confluence.workflow.model.Approval;
import com.brineren.confluence.workflow.model.PageInInvalidStateCondition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class StatesContainer {

    public static final StatesContainer EMPTY = new StatesContainer();

    /**
     * Lookup by state name; keys must stay equal to State.getName, which renameState maintains.
     */
    private final Map<String /*name*/, State> states = new HashMap<String, State>();
    /**
     * Same states as the map, in the order used for the initial state, getStates and
     * getVisibleStates.
     */
    private final List<State> statesList = new ArrayList<State>();

    private State initialState;
    private State finalState;
    private State versionsCompletedState;

    /**
     * Rejects a name already in the map, then inserts the new state right after currentState in
     * the list. Example: with [A, B, C], currentState A gives [A, new, B, C]; currentState C, null
     * or an unknown state appends it, giving [A, B, C, new].
     */
    public void addState(final State currentState, final State state) throws StateException {
        if (states.get(state.getName()) != null) {
            throw new StateException("Duplicate state name " + state.getName());
        }
        // Only the very first state added becomes initial here; later moves or removals recompute
        // it from the list head.
        if (states.size() == 0) {
            initialState = state;
        }
        int ix = statesList.indexOf(currentState);
        if (ix >= 0 && ix != statesList.size() - 1) {
            statesList.add(ix + 1, state);
        } else {
            statesList.add(state);
        }
        states.put(state.getName(), state);
    }

    public void setFinalState(State finalState) {
        this.finalState = finalState;
    }

    /**
     * oldName must name an existing state. The map key is swapped first, then every state,
     * including the renamed one, updates its references while the state still carries the old
     * name, which is why setName comes last.
     */
    public State renameState(final String oldName, final String newName) {
        State state = states.remove(oldName);
        states.put(newName, state);
        for (State otherState : statesList) {
            otherState.renameReferredStateName(state.getName(), newName);
        }
        state.setName(newName);
        return state;
    }

    /**
     * Swaps the named state with its neighbour above or below; an unknown name, a state already at
     * that edge, or a list of one or fewer states leaves the order unchanged.
     */
    public void moveState(final String name, boolean up) {
        int l = statesList.size();
        if (l <= 1) return;
        int i = 0;
        for (ListIterator<State> iterator = statesList.listIterator(); iterator.hasNext(); ) {
            State state = iterator.next();
            if (!state.getName().equals(name)) {
                ++i;
                continue;
            }
            // Example moving B up in [A, B, C]: remove leaves [A, C] with the cursor at index 1,
            // previous steps back over A, and add inserts B before it, giving [B, A, C].
            if (up) {
                if (i > 0) {
                    iterator.remove();
                    iterator.previous();
                    iterator.add(state);
                }
            } else {
                // Moving down, next steps over the following element so add places the state after
                // it: B in [A, B, C] becomes [A, C, B].
                if (i < l - 1) {
                    iterator.remove();
                    iterator.next();
                    iterator.add(state);
                }
            }
            break;
        }
        // A move may change which state heads the list, so the initial state is recomputed.
        setInitialState();
    }

    private void setInitialState() {
        if (statesList.size() > 0) {
            initialState = statesList.get(0);
        } else {
            initialState = null;
        }
    }


    /**
     * Drops the named state from list and map, removes references to it from every other state,
     * and clears the final and versions-completed markers if they pointed to it; an unknown name
     * does nothing.
     */
    public void removeState(String name) {
        State removedState = getState(name);
        if (removedState == null) return;
        for (ListIterator<State> iterator = statesList.listIterator(); iterator.hasNext(); ) {
            State state = iterator.next();
            if (state.equals(removedState)) {
                iterator.remove(); // remove state
                states.remove(state.getName());
            } else {
                state.removeStateReference(removedState);
            }
            if (removedState.equals(finalState)) {
                finalState = null;
            }
            if (removedState.equals(versionsCompletedState)) {
                versionsCompletedState = null;
            }
        }
        setInitialState();
    }


    /**
     * Each referenced target name must exist or a StateException is thrown. States are walked in
     * HashSet order, so when two states are marked final, which one the error names is not fixed.
     * adhoc is passed to every state before its selections are validated against this container.
     */
    public void initialize(boolean adhoc) throws StateException {

        HashSet<State> allStates = new HashSet<State>();
        // The final state is found afresh on each call, so it is cleared before the scan.
        finalState = null;
        allStates.addAll(states.values());
        for (State state : allStates) {

            // Set when the state has an updated, expired or completed target; such a state gets a
            // default selection below even if it already has transitions.
            boolean eventTransition = false;

            // set implicit transition for approved state
            if (state.getApprovedStateName() != null) {
                // An all-approve event leads to the approved state, and the two states are linked
                // as succeeding and preceding; the rejected case below does the same.
                State approvedState = getReferredState(state.getApprovedStateName());
                state.addTransition(
                        new Transition(new AbstractPageAllApproveEvent(StatesContainer.this), null,
                                state, approvedState, true));
                state.addSucceedingState(approvedState);
                approvedState.addPreceedingState(state);
            }

            // set implicit transition for rejected state
            if (state.getRejectedStateName() != null) {
                State rejectedState = getReferredState(state.getRejectedStateName());
                state.addTransition(
                        new Transition(new AbstractPageAllRejectEvent(StatesContainer.this), null,
                                state, rejectedState, true));
                state.addSucceedingState(rejectedState);
                rejectedState.addPreceedingState(state);
            }

            // set implicit transition for updated state
            if (state.getUpdatedStateName() != null) {
                eventTransition = true;
                State updatedState = getReferredState(state.getUpdatedStateName());
                state.addTransition(
                        new Transition(new PageUpdateEvent(StatesContainer.this, new Page(), null, false, PageUpdateTrigger.UNKNOWN), null,
                                state, updatedState, true));
                state.addTransition(
                        new Transition(new BlogPostUpdateEvent(StatesContainer.this, new BlogPost(), null), null,
                                state, updatedState, true));
            }

            // set implicit transition for expired state
            if (state.getExpiredStateName() != null) {
                eventTransition = true;
                State expiredState = getReferredState(state.getExpiredStateName());
                state.addTransition(
                        new Transition(new StateExpireEvent(StatesContainer.this, null, new PageState(state.getName()), null), null,
                                state, expiredState, true));
            }

            // set implicit transition for completed state
            if (state.getCompletedStateName() != null) {
                eventTransition = true;
                State completedState = getReferredState(state.getCompletedStateName());
                // Task completion gets one page and one blog post transition, each carrying a
                // PageState for this state's name.
                state.addTransition(
                        new Transition(new AllPageTasksCompleteEvent(StatesContainer.this, new Page(), new PageState(state.getName())), null,
                                state, completedState, true));
                state.addTransition(
                        new Transition(new AllBlogPostTasksCompleteEvent(StatesContainer.this, new BlogPost(), new PageState(state.getName())), null,
                                state, completedState, true));
            }

            // set final state
            if (state.isFinalState()) {
                // At most one state may be final and at most one versions-completed; a second one
                // aborts initialization with a StateException.
                if (finalState != null) {
                    throw new StateException("State " + state.getName() + " cannot be final because " + finalState + " is already marked as final");
                }
                finalState = state;
            }

            // set versionsCompleted state
            if (state.isVersionsCompleted()) {
                if (versionsCompletedState != null) {
                    throw new StateException("State " + state.getName() + " cannot be marked as versionscompleted because " + versionsCompletedState + " is already marked as versionscompleted");
                }
                versionsCompletedState = state;
            }

            // set implicit state options
            if (!state.isEndState() && !state.isHideSelection() &&
                    ((state.getStateSelections().size() == 0 && eventTransition) || (state.getTransitions().size() == 0 && state.getStateSelections().size() == 0))
                ) {

                // set implicit selection
                StateSelection selection = new DefaultStateSelection(getAllStatesButThisOne(state));
                // Reached only for a state that is not an end state, not hidden and has no
                // selections, and that either has an updated, expired or completed target or has
                // no transitions at all; it gets one default selection offering every other state
                // in list order.
                List<StateSelection> selectionsList = new ArrayList<StateSelection>();
                selectionsList.add(selection);
                state.setStateSelections(selectionsList);
            }

            // initial state gets a transition guarded by the invalid-state condition
            if (state.equals(initialState)) {
                // With no source or next state, the Transition adds no state guard, so this
                // transition on the initial state is guarded only by PageInInvalidStateCondition.
                Transition trans = new Transition(new DummyStateSelectEvent(StatesContainer.this), Collections.singletonList(new PageInInvalidStateCondition()), null, null, true);
                state.addTransition(trans);
            }
            state.setAdhocSelections(adhoc);
            List<StateSelection> stateSelections = state.getStateSelections();
            for (StateSelection selection : stateSelections) {
                selection.validateAllowedStateNames(this);
            }
        }
    }


    private State getReferredState(String stateName) throws StateException {
        State referredState = getState(stateName);
        if (referredState == null) throw new StateException("State " + stateName + " does not exist");
        return referredState;
    }

    private List<State> getAllStatesButThisOne(State exludedState) {
        List<State> states = new ArrayList<State>(statesList.size() - 1);
        for (State state : statesList) {
            if (!state.getName().equals(exludedState.getName())) {
                states.add(state);
            }
        }
        return states;
    }

    public State getState(String stateName) {
        return states.get(stateName);
    }

    /**
     * A null PageState maps to the initial state; otherwise the lookup is by its state name.
     */
    public State getState(PageState pageState) {
        if(pageState==null)
            return initialState;
        return getState(pageState.getState());
    }

    public State getInitialState() {
        return initialState;
    }

    public State getFinalState() {
        return finalState;
    }

    public State getVersionsCompletedState() {
        return versionsCompletedState;
    }

    /**
     * Returns the internal list itself, so changes made through it bypass the name map.
     */
    public List<State> getStates() {
        return statesList;
    }

    public List<State> getVisibleStates() {
        List<State> visible = new ArrayList<State>(statesList.size());
        for (State state : statesList) {
            if (!state.isHideFromPath()) {
                visible.add(state);
            }
        }
        return visible;
    }

    /**
     * Collects approvals across states in list order, keeping only the first approval seen for
     * each name.
     */
    public List<Approval> getAllApprovals() {
        List<Approval> approvals = new ArrayList<Approval>();
        HashSet<String> names = new HashSet<String>();
        for (State state : statesList) {
            for (Approval approval : state.getApprovals()) {
                if (!names.contains(approval.getName())) {
                    approvals.add(approval);
                    names.add(approval.getName());
                }
            }
        }
        return approvals;
    }

    public int size() {
        return states.size();
    }

    /**
     * True only when a final state was recorded and that state still reports itself final.
     */
    public boolean isRequiresFinalApproval() {
        return finalState != null && finalState.isFinalState();
    }

    public boolean hasVersionsCompletedState() {
        return versionsCompletedState != null && versionsCompletedState.isVersionsCompleted();
    }

    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).
                append("initialState", initialState).
                append("finalState", finalState).
                append("states", states.values()).toString();
    }
}
