package com.brineren.workflow.model;

/**
 * Who may view a workflow; DEFAULT follows space access.
 */
public enum WorkflowVisibility {
    /** Any user with space access can view the workflow. */
    DEFAULT, 
    /** Only contributors and higher. */
    CONTRIBUTORS, 
    /** Any viewer. */
    ANY
}
