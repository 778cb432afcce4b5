package com.brineren.workflow;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.workflow.model.PageStatus;

/**
 * Workflow status of a page as the page view and the REST resources show it.
 */
public interface WorkflowHandler
{
    /**
     * @param page          The page or blog post
     * @param publishedView Whether the published (released) view is shown rather than the draft
     * @param forRest       True when the REST resources serve the status, false when it is
     *                      rendered into the page's web panel
     * @return The page status, or null when the page has no workflow
     */
    PageStatus getPageStatus(AbstractPage page, boolean publishedView, boolean forRest);

    /**
     * @return The markup of the default approval workflow added to pages of the space
     */
    String getDefaultApprovalWorkflowMarkup(String spaceKey);
}
