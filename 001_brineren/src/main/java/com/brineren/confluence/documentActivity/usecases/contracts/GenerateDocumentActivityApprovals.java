package com.brineren.confluence.documentActivity.usecases.contracts;

import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;

import java.util.List;

/**
 * Builds the document activity of the stored approval checks made in one state: votes, outcomes
 * and assignment changes.
 */
public interface GenerateDocumentActivityApprovals {
    List<Activity> generate(PageState state, List<ApprovalCheck> approvalChecks) throws Exception;
}
