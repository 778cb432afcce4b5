/*
 * Turns a page state and its approval checks into one flat list of Activity entries. The
 * constructor builds an ApprovalsMapper from the page manager and an ActorUtils made from the two
 * user accessors. generate asks the mapper for each check's activities and appends them in the
 * order of the checks. It always returns a new modifiable list, which is empty when the state is
 * null or the check list is null or empty.
 */
package com.brineren.confluence.documentActivity.usecases;

import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.documentActivity.domain.entities.Activity;
import com.brineren.confluence.documentActivity.mapper.approval.ApprovalsMapper;
import com.brineren.confluence.documentActivity.usecases.contracts.GenerateDocumentActivityApprovals;
import com.brineren.confluence.documentActivity.util.ActorUtils;
import com.brineren.confluence.states.model.PageState;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.user.WorkflowUserAccessor;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class GenerateDocumentActivityApprovalUseCase implements GenerateDocumentActivityApprovals {
    private final ApprovalsMapper approvalsMapper;

    public GenerateDocumentActivityApprovalUseCase(
            @ComponentImport UserAccessor userAccessor,
            @ComponentImport PageManager pageManager,
            WorkflowUserAccessor workflowUserAccessor) {
        // The mapper is created once per instance, and every generate call reuses it.
        this.approvalsMapper = new ApprovalsMapper(pageManager, new ActorUtils(userAccessor, workflowUserAccessor));
    }

    @Override
    public List<Activity> generate(PageState state, List<ApprovalCheck> approvalChecks) throws Exception {
        List<Activity> activities = new ArrayList<>();
        // Returning an empty list here means the mapper is never called without both a state and
        // at least one check.
        if (state != null && approvalChecks != null && !approvalChecks.isEmpty()) {
            for (ApprovalCheck approvalCheck: approvalChecks) {
                // Each check can add zero or more activities, so the result size need not equal
                // the number of checks.
                activities.addAll(this.approvalsMapper.buildApprovalActivities(state, approvalCheck));
            }
        }
        return activities;
    }
}
