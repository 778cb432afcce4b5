/*
 * Declares the one operation that builds the REST view of a page's workflow from the page, its
 * workflow action, an admin flag and a comma-separated expand list.
 */
package com.brineren.confluence.workflow.rest.accessor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhocworkflows.rest.model.WorkflowAction;
import com.brineren.confluence.workflow.rest.model.ContentWorkflowResponse;

public interface ContentWorkflowAccessor
{

    ContentWorkflowResponse makeContentWorkflowResponse(AbstractPage page, WorkflowAction workflowAction, boolean admin, String expand)  ;
}
