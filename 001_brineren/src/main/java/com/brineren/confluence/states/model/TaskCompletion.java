/*
 * Records one user's completion of a task as an activity with an optional outcome, exposed through
 * Completion under the key "completion". Equality, hashing and the text form extend the inherited
 * activity behaviour with the outcome.
 */
package com.brineren.confluence.states.model;

import com.brineren.workflow.model.Completion;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A user completing a task, with the outcome, e.g. "completed", or the answer to a question task.
 */
public class TaskCompletion extends Activity implements Completion {

    /**
     * Label that toString uses in place of a missing outcome.
     */
    public static final String COMPLETED = "completed";

    private String outcome;

    public TaskCompletion() {
    }

    public TaskCompletion(String performer, Date date, String outcome) {
        super(performer, date);
        this.outcome = outcome;
    }

    public TaskCompletion(String performer, Date date, String outcome, String comment) {
        this(performer, date, outcome);
        setComment(comment);
    }

    @Override
    public String getOutcome() {
        return outcome;
    }

    @Override
    public String getActivityId() {
        return "";
    }

    @Override
    public String getActivityKey() {
        return "completion";
    }

    @Override
    public Map<String, String> getAttributes() {
        Map<String, String> map = new HashMap<>();
        // A null outcome is left out, so the map is then empty rather than holding a null value.
        if (outcome != null) {
            map.put("outcome", outcome);
        }
        return map;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        return Objects.equals(outcome, ((TaskCompletion) o).outcome);
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the outcome's, a null outcome counting as 0, so objects
        // that are equal under equals hash alike.
        return 31 * super.hashCode() + (outcome != null ? outcome.hashCode() : 0);
    }

    @Override
    public String toString() {
        // With a null outcome this prints "completed" followed by the activity's own text.
        return (outcome != null ? outcome : COMPLETED) + " " + Activity.toString(this);
    }
}
