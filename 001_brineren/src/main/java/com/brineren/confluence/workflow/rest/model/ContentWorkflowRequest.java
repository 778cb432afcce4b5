package com.brineren.confluence.workflow.rest.model;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;

/**
 * What the content expanders build a page's workflow status from: the page, the workflow actions of
 * the current user on it (with its page status) and whether the status is asked for as an
 * administrator.
 */
public class ContentWorkflowRequest {
    private final AbstractPage page;
    private final WorkflowAction workflowAction;
    private final boolean admin;

    public ContentWorkflowRequest(AbstractPage page, WorkflowAction workflowAction, boolean admin) {
        this.page = page;
        this.workflowAction = workflowAction;
        this.admin = admin;
    }

    public AbstractPage getPage() {
        return page;
    }

    public WorkflowAction getWorkflowAction() {
        return workflowAction;
    }

    public boolean isAdmin() {
        return admin;
    }
}
