package com.brineren.confluence.workflow.tasks.model;

/**
 * The data of a job kept in the persistent queue until a handler runs it. It is stored as the JSON of
 * its bean getters and read back through its setters, so implementations are beans with a no-argument
 * constructor. The class of a job type's model is named after the type: "WorkflowAction" is
 * WorkflowActionModel.
 */
public interface QueuedJobModel {
}
