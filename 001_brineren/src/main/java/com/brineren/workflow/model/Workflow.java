/*
 * Describes a workflow definition: its markup, states given by name and as flagged State objects,
 * labels, parameters, and active status with an error message.
 */
package com.brineren.workflow.model;

import java.util.List;

public interface Workflow {
    
    /** State description */
    public static interface State {
        
        String getName();

        String getDescription();

        boolean isTaskable();

        boolean isFinalState();

        boolean isVersionsCompleted();

        boolean isAssignable();
        
    }

    String getName();

    String getWorkflowMarkup();

    List<String> getStateNames();

    List<State> getWorkflowStates();

    String getLabelName();

    List<String> getLabelNames();

    boolean isInvertLabels();

    boolean isActive();
    
    String getErrorMessage();
    
    String getDescription();
    
    /**
     * The wildcard return lets implementations supply lists of their own parameter subtypes.
     */
    List<? extends WorkflowParameter> getWorkflowParameters();
}
