package com.brineren.confluence.dataextractor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Everything the workflows extractor reads from a page, one field per JSON content property: the
 * workflows property, the approvals, the names of the approved, pending and rejected approvals, and
 * the user keys of the pending, finished and last final version approvers. Every field starts
 * empty, so the extractor only adds to them.
 */
public class FullWorklfowsContentPropertyModel {

    public WorkflowsContentPropertyModel workflowsContentPropertyModel;

    public List<ApprovalContentPropertyModel> approvals = new ArrayList<>();

    public ApprovalNameListContentProperty approvedApprovals = new ApprovalNameListContentProperty();
    public ApprovalNameListContentProperty pendingApprovals = new ApprovalNameListContentProperty();
    public ApprovalNameListContentProperty rejectedApprovals = new ApprovalNameListContentProperty();

    public UserKeyListContentProperty pendingApprovers = UserKeyListContentProperty.empty();
    public UserKeyListContentProperty finishedApprovers = UserKeyListContentProperty.empty();
    public UserKeyListContentProperty lastFinalVersionApprovers = UserKeyListContentProperty.empty();
}
