package com.brineren.confluence.states.model;

import com.brineren.confluence.tasks.model.Assignable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An activity that can be assigned to users and groups; it keeps its assignments oldest first, and
 * the last one is the current one.
 */
public abstract class AssignableActivity extends Activity implements Assignable {

    private List<Assignment> assignments = new ArrayList<>();

    public AssignableActivity() {
    }

    public AssignableActivity(String performer, Date date) {
        super(performer, date);
    }

    public abstract String getName();

    public List<Assignment> getAssignments() {
        return assignments;
    }

    /**
     * A null list is kept as an empty one.
     */
    public void setAssignments(List<Assignment> assignments) {
        this.assignments = assignments != null ? assignments : new ArrayList<>();
    }

    /**
     * The current assignment, or null when never assigned.
     */
    public Assignment getLastAssignment() {
        return assignments.isEmpty() ? null : assignments.get(assignments.size() - 1);
    }

    /**
     * Makes the assignment the current one. An assignment without a date is dated now.
     */
    @Override
    public void assign(Assignment assignment) {
        if (assignment.getDate() == null) {
            assignment.setDate(new Date());
        }
        assignments.add(assignment);
    }

    /**
     * Appends the assignment to the history as it is, e.g. when reading stored assignments.
     */
    @Override
    public void addAssignment(Assignment assignment) {
        assignments.add(assignment);
    }
}
