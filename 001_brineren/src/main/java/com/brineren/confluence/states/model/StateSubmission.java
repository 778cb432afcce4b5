/*
 * Represents a state selection with exactly one allowed target, built from the given conditions
 * and one next-state name, and reports itself as auto-selecting and not explicit.
 */
package com.brineren.confluence.states.model;

import java.util.List;

public class StateSubmission extends StateSelection
{
    private static final long serialVersionUID = -7126747247119621036L;

    public StateSubmission(List conditions, String nextState)
    {
        super(conditions, new String[] { nextState });
    }

    public State getNextState()
    {
        return getAllowedStates().size() > 0 ? getAllowedStates().get(0) : null;
    }

    public boolean isSelectDueDate()
    {
        State nextState = getNextState();
        // A due date is offered only when the target has a due-date timer without a fixed period,
        // which is what Timer.isSelectable checks.
        return (nextState.getDueDateTimer() != null && nextState.getDueDateTimer().isSelectable());
    }

    public boolean isAutoSelect()
    {
        return true;
    }

    public boolean isExplicit()
    {
        return false;
    }

    public String toString()
    {
        return "StateSubmission{" + "nextState=" + getNextState() + '}';
    }
}
