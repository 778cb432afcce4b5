package com.brineren.confluence.dataextractor.model;

/**
 * The workflows content property of a page: its workflow, current state and last final (published)
 * version. Flags are the strings "true" and "false"; times are epoch milliseconds. Fields left null
 * are not written.
 */
public class WorkflowsContentPropertyModel {

    public String workflowName;
    public String hasWorkflow;
    public String hasApprovals;
    public String hasTasks;
    public String isFinal;

    public String currentState;
    public String currentStateColour;
    public String currentStateStartedBy;
    public UserContentPropertyModel currentStateStartedByInfo;
    public String currentStateStartedByUserKey;
    public long currentStateStart;
    public Long dueDate;

    public Integer lastFinalVersionId;
    public String lastFinalVersionNumber;
    public Long lastFinalVersionDate;
}
