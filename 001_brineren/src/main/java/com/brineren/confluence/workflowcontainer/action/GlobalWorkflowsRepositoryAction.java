/*
 * Admin action for browsing and installing global workflows from a repository, handing all of the
 * work to a RepositoryActionHelper. Request parameters go through the setters into the helper, and
 * install returns the helper's result. The helper must be injected before afterPropertiesSet
 * autowires it and before any parameter setter runs.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.workflow.stats.WorkflowStatisticsManager;

import org.springframework.beans.factory.InitializingBean;

public class GlobalWorkflowsRepositoryAction extends ConfluenceActionSupport implements InitializingBean
{
	private RepositoryActionHelper repositoryActionHelper;

    private AdhocWorkflowsLicenseManager licenseManager;

    private WorkflowStatisticsManager workflowStatisticsManager;

	private String docoUrl = "https://docs.vendor.example/doc/importglobalworkflows";
	
	@Override
	public String execute() throws Exception
	{
		return SUCCESS;
	}
	
	public String install() throws Exception
	{
		// The view result is whatever the helper returns, so the outcome of the install is decided
		// there.
		return repositoryActionHelper.install();
	}

    public String getWorkflowLicenseMessageHtml()
    {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }

	@SuppressWarnings("unused")
	private boolean isConfluenceAdministrator()
	{
		return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
				PermissionManager.TARGET_APPLICATION);
	}

	@ParameterSafe
	public void setCategory(String category)
	{
		// Nothing is stored on the action; category, reload and workflowId all live only in the
		// helper.
		repositoryActionHelper.setCategory(category);
	}
	
	@ParameterSafe
	public void setReload(boolean reload)
	{
		repositoryActionHelper.setReload(reload);
	}
	
	@ParameterSafe
	public void setWorkflowId(String workflowId)
	{
		repositoryActionHelper.setWorkflowId(workflowId);
	}
	
	@Override
	public void afterPropertiesSet() throws Exception
	{
		// Wires the helper's own dependencies after this action's properties are set, so the
		// helper can work when install is called.
		PluginContainerManager.autowireComponent(repositoryActionHelper);
	}
	
	public RepositoryActionHelper getRepositoryActionHelper()
	{
		return repositoryActionHelper;
	}

    public boolean isPermitted()
    {
        // Only application administrators may browse or install.
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER,
                PermissionManager.TARGET_APPLICATION);
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setWorkflowStatisticsManager(WorkflowStatisticsManager workflowStatisticsManager) {
        this.workflowStatisticsManager = workflowStatisticsManager;
    }

	public void setRepositoryActionHelper(RepositoryActionHelper repositoryActionHelper) {
		this.repositoryActionHelper = repositoryActionHelper;
	}

	public String getDocoUrl() {
		return docoUrl;
	}

	public WorkflowStatisticsManager getWorkflowStatisticsManager() {
		return workflowStatisticsManager;
	}

}
