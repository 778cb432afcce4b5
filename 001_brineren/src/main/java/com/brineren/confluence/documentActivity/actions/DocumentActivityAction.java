/*
 * Page report action for document activity. On execution it records whether the page still has an
 * upgrade pending, and isPermitted depends on whether the page's space finished its upgrade. Edit
 * permission is required only when the space's history visibility is CONTRIBUTORS, and space admin
 * permission never is. The upgrade service arrives through its setter and must be set before
 * doExecuteInternal or isPermitted runs.
 */
package com.brineren.confluence.documentActivity.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.documentActivity.upgrade.service.DocumentActivityUpgradeService;
import com.brineren.confluence.workflowcontainer.model.WorkflowVisibilityInternal;
import com.brineren.confluence.workflowreports.action.PageReportCommand;

public class DocumentActivityAction extends PageReportCommand
{
    private DocumentActivityUpgradeService documentActivityUpgradeService;
    private boolean flaggedAsUpgradePending;

    @Override
    public void doExecuteInternal(AbstractPage page)
    {
        // Check if page has been upgraded
        flaggedAsUpgradePending = documentActivityUpgradeService.isPageUpgradePending(page);
    }

    public boolean isPermitted()
    {
        return documentActivityUpgradeService.isSpaceStatusUpgradeSuccess(getPage());
    }

    @Override
    public boolean requiresEditPermission()
    {
        WorkflowVisibilityInternal visibility = workflowConfigurationManager.getHistoryVisibility(getPage().getSpaceKey());
        // Any other visibility, including a null one, gives false because the equals call is made
        // on the constant.
        return WorkflowVisibilityInternal.CONTRIBUTORS.equals(visibility);
    }

    @Override
    public boolean requiresSpaceAdminPermission()
    {
        return false;
    }

    public void setDocumentActivityUpgradeService(DocumentActivityUpgradeService documentActivityUpgradeService)
    {
        this.documentActivityUpgradeService = documentActivityUpgradeService;
    }

    public boolean isFlaggedAsUpgradePending()
    {
        return flaggedAsUpgradePending;
    }

    public String getPageIdAsString()
    {
        // Renders the page id as its decimal string.
        return Long.valueOf(getPageId()).toString();
    }
}
