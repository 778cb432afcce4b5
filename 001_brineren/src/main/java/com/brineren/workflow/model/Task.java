/*
 * Describes a task as an Activity with a name, due date, outcome, and assignment and completion
 * histories.
 */
package com.brineren.workflow.model;

import java.util.Date;
import java.util.List;

public interface Task extends Activity {
    
    String getName();
    
    /**
     * The wildcard lets implementations return lists of their own Assignment subtypes.
     */
    List<? extends Assignment> getAssignments();
    
    List<? extends Completion> getCompletions();
    
    String getOutcome();

    boolean isCompleted();
    
    boolean canComplete();
    
    Completion getLastCompletion();

    Assignment getCurrentAssignment();
    
    Assignment getLastAssignment();

    Date getDueDate();
    
}
