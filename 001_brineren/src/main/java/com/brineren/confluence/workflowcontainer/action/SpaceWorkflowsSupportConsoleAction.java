/*
 * Backs the support console in space tools: view just shows the page, and a pageId parameter
 * selects one page whose debug data or support package can be produced. Every page lookup goes
 * through getSupportPage, which returns a page only when it belongs to the current space. For any
 * other page, the debug data is null and the download returns ERROR. The permission checks match
 * the space workflows action: space administration, plus global administration for
 * promoteSpaceWorkflow.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.brineren.confluence.workflow.supportconsole.SupportConsoleReportService;
import com.opensymphony.xwork2.ActionContext;

import java.io.IOException;

import org.apache.commons.text.StringEscapeUtils;

/**
 * The action for the support console in the space tools.
 */
public class SpaceWorkflowsSupportConsoleAction extends AbstractSpaceAction implements SpaceAware
{

    private final String docoUrl = "https://docs.example/cdmdc/doc/spacetoolssupportconsole/JlYHzO";

    public String view()
    {
        return SUCCESS;
    }

    @Override
    public boolean isSpaceRequired()
    {
        return true;
    }

    @Override
    public boolean isViewPermissionRequired()
    {
        return true;
    }

    @Override
    public boolean isPermitted()
    {
        return super.isPermitted() &&
                permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space) &&
                (!"promoteSpaceWorkflow".equals(ActionContext.getContext().getActionName()) || isConfluenceAdministrator());
    }

    private boolean isConfluenceAdministrator()
    {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    public String getDocoUrl()
    {
        return docoUrl;
    }

    // the support data of a page of the space
    private long pageId;
    /**
     * Set only by a successful downloadSupportPackage call and null before that, so the view
     * should read it only after that action has run.
     */
    private String supportPackagePath;
    private PageManager pageManager;
    private SupportConsoleReportService supportConsoleReportService;

    public void setPageId(long pageId)
    {
        this.pageId = pageId;
    }

    public long getPageId()
    {
        return pageId;
    }

    public void setPageManager(PageManager pageManager)
    {
        this.pageManager = pageManager;
    }

    public void setSupportConsoleReportService(SupportConsoleReportService supportConsoleReportService)
    {
        this.supportConsoleReportService = supportConsoleReportService;
    }

    /**
     * The page of pageId when it is in this space, else null.
     */
    public AbstractPage getSupportPage()
    {
        // A pageId of zero, the field's value when no parameter is bound, skips the lookup
        // entirely.
        AbstractPage page = pageId == 0 ? null : pageManager.getAbstractPage(pageId);
        // Example: a pageId of 42 for a page in space DOC, requested from space TEAM, compares DOC
        // with TEAM and gives null; a missing page or missing space also gives null.
        return page != null && space != null && space.getKey().equals(page.getSpaceKey()) ? page : null;
    }

    /**
     * The debug data of the page, HTML-escaped; null without a page of this space.
     */
    public String getPageDebugDataHtml()
    {
        AbstractPage page = getSupportPage();
        // The report text is escaped with HTML4 entities so it can be placed in markup without any
        // tags inside it taking effect.
        return page == null ? null : StringEscapeUtils.escapeHtml4(supportConsoleReportService.getPageDebugData(page));
    }

    /**
     * Writes the support package of the page; its download path is then the supportPackagePath.
     */
    public String downloadSupportPackage() throws IOException
    {
        AbstractPage page = getSupportPage();
        if (page == null)
        {
            return ERROR;
        }
        // The service returns the path that the view later reads through getSupportPackagePath.
        supportPackagePath = supportConsoleReportService.createSupportPackage(page);
        return SUCCESS;
    }

    public String getSupportPackagePath()
    {
        return supportPackagePath;
    }

}
