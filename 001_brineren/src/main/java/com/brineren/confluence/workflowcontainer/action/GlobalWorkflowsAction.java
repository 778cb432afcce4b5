/*
 * Admin page action that lists the global workflow templates and shows usage counts. execute
 * requires the jQuery and AJS web resources, then fills the page and space counts from the search
 * service; the view reads them and the template list through the getters. Only application
 * administrators may use it.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.webresource.compat.WebResourceManagerCompat;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.service.ApprovalsSearchService;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalWorkflowsAction extends ConfluenceActionSupport 
{
	private static final Logger log = LoggerFactory.getLogger(GlobalWorkflowsAction.class);

    private String pagesWithWorkflow;
    private String spacesWithWithWorkflow;
	
	private AdhocWorkflowsLicenseManager licenseManager;
	private WorkflowContainerManager workflowContainerManager;
	
    @ComponentImport
	private WikiStyleRenderer wikiStyleRenderer;
	
	/*
	 * Used to require the jQuery and AJS web resources needed by the page.
	 */
	private WebResourceManagerCompat webResourceManagerCompat;

	@ComponentImport
	private SpaceManager spaceManager;
	
	private ApprovalsSearchService approvalsSearchService;

	private WorkflowStatisticsManager workflowStatisticsManager;

	private final String docoUrl = "https://docs.vendor.example/doc/globalworkflows";

	@Override
	public String execute() throws Exception {
		// jQuery and AJS requirements
		webResourceManagerCompat.requireResource("confluence.web.resources:jquery");
		webResourceManagerCompat.requireResource("confluence.web.resources:ajs");
		// Fills pagesWithWorkflow and spacesWithWithWorkflow before the view reads them.
		calculateUsageStats();
		return SUCCESS;
	}

    private void calculateUsageStats() {
        // Calculate number of pages with workflows
        int pagesCount = approvalsSearchService.getNumberOfPagesWithWorkflow();

        if (pagesCount > 0) {
            // Counts of 1000 or more show as "1000+" style text, so 1000 becomes "1000+" and 999
            // stays "999"; when the count is 0 both fields stay null and the space count is never
            // queried.
            pagesWithWorkflow = pagesCount >= 1000 ? pagesCount +"+" : String.valueOf(pagesCount);

            // Calculate number of spaces with workflows
            int spacesCount = approvalsSearchService.getNumberOfSpacesWithWorkflow();
            // Spaces use a lower threshold: 20 becomes "20+", 19 stays "19".
            spacesWithWithWorkflow = spacesCount >= 20 ? spacesCount +"+" : String.valueOf(spacesCount);
        }
    }

	public String render(String body) 
	{
		// A fresh page context is made for each call, so render works on a body with no page
		// behind it.
		PageContext context = new PageContext();
		context.pushRenderMode(RenderMode.suppress(1L));
		return wikiStyleRenderer.convertWikiToXHtml(context, body);
    }
	
	
	public void setWikiStyleRenderer(WikiStyleRenderer wikiStyleRenderer) 
	{
		this.wikiStyleRenderer = wikiStyleRenderer;
	}	

	public void setWorkflowContainerManager(WorkflowContainerManager workflowContainerManager) {
		this.workflowContainerManager = workflowContainerManager;
	}
	
	public void setWebResourceManagerCompat(WebResourceManagerCompat webResourceManagerCompat) {
		this.webResourceManagerCompat = webResourceManagerCompat;
	}

	public List<Workflow> getGlobalWorkflows()
	{
		return workflowContainerManager.getWorkflowTemplates(null);
	}

	public Space getSpace(String spaceKey)
	{
		return spaceManager.getSpace(spaceKey);
	}
	
	public String getWorkflowLicenseMessageHtml()
	{
		// The HTML comes straight from the license manager's current status for display in the
		// view.
		return licenseManager.getLicenseStatus().getMessageHtml();
	}
	
    public boolean isPermitted()
    {
        // Only application administrators pass; space administrators are not accepted here.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

	public void setSpaceManager(SpaceManager spaceManager) {
		this.spaceManager = spaceManager;
	}
	
    public String getPagesWithWorkflow()
    {
        return pagesWithWorkflow;
    }

    public String getSpacesWithWithWorkflow()
    {
        return spacesWithWithWorkflow;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
		this.workflowStatisticsManager = workflowStatisticsManager;
	}

    public WorkflowStatisticsManager getWorkflowStatisticsManager() {
        return workflowStatisticsManager;
    }

	public String getDocoUrl() {
		return docoUrl;
	}

	public void setApprovalsSearchService(ApprovalsSearchService approvalsSearchService) {
		this.approvalsSearchService = approvalsSearchService;
	}

	public WebResourceManagerCompat getWebResourceManagerCompat() {
		return webResourceManagerCompat;
	}

}
