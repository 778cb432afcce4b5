package com.brineren.workflow.model;

/**
 * STRICT and LENIENT differ only in which state's remaining tasks are checked: current versus
 * target.
 */
public enum TasksMode {
    /** Tasks are cleared on publish and updated by hand. */
    DEFAULT,
    /** Tasks are cleared on publish or on promote unless there are additional Tasks to complete in the current state or unless it is the final state. In that case the task is completed but only if no Tasks remain to be completed. */
    STRICT,
    /** Tasks are cleared on publish or on promote unless there are additional Tasks to complete in the target state or unless it is the final state. In that case the task is completed but only if no Tasks remain to be completed. */
    LENIENT
}
