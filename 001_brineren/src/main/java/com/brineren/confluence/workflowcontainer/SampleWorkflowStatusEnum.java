/*
 * Enum of three states for a sample workflow: enabled, disabled, removed.
 */
package com.brineren.confluence.workflowcontainer;

public enum SampleWorkflowStatusEnum {
    ENABLED,
    DISABLED,
    REMOVED;
}
