/*
 * Backs the space-tools page for importing workflows from a repository and hands most of the work
 * to a RepositoryActionHelper. Request parameters such as category, section, workflow id and
 * reload go straight into the helper. Both execute and install first call init, so the helper
 * knows the current space key. execute also captures the license status HTML for the view, while
 * install returns whatever result the helper produces.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.api.service.accessmode.ReadOnlyAccessBlocked;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

public class SpaceWorkflowsRepositoryAction extends AbstractSpaceAction implements SpaceAware
{
    private RepositoryActionHelper repositoryActionHelper;
    private WorkflowConfigurationManager workflowConfigurationManager;
    private AdhocWorkflowsLicenseManager licenseManager;
    private String licenseStatusMessage;

    private String docoUrl = "https://docs.example/cdmdc/doc/spaceimportworkflow/8jyxoF";

    public String execute() throws Exception
    {
        init();
        licenseStatusMessage = licenseManager.getLicenseStatus().getMessageHtml();
        return SUCCESS;
    }

    /**
     * Refused while read-only access mode is on; init runs first so the helper acts on this space.
     */
    @ReadOnlyAccessBlocked
    public String install() throws Exception
    {
        init();
        return repositoryActionHelper.install();
    }

    private boolean isConfluenceAdministrator() {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    // GETTERS AND SETTERS

    @ParameterSafe
    public void setCategory(String category)
    {
        // Each parameter setter writes into the helper, so the helper must be injected before
        // parameters are bound, or these calls dereference a null field.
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

    @ParameterSafe
    public void setSection(String section)
    {
        repositoryActionHelper.setSection(section);
    }

    public String getSection()
    {
        return repositoryActionHelper.getSection();
    }

    /**
     * Copies this action's space key into the helper; any helper call that depends on the space
     * has to come after it.
     */
    public void init()
    {
        repositoryActionHelper.setSpaceKey(getSpaceKey());
    }

    public RepositoryActionHelper getRepositoryActionHelper()
    {
        return repositoryActionHelper;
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
        // Precedence matters here: a global administrator passes the first group even when the
        // base checks fail, while anyone else needs both the base checks and space administration.
        // Either way canImportWorkflows must also allow the user, so even a global administrator
        // it rejects is refused.
        return (super.isPermitted() && permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space)
                || isConfluenceAdministrator())
                && workflowConfigurationManager.canImportWorkflows(getAuthenticatedUser());
    }

    public void setWorkflowConfigurationManager(final WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    public void setRepositoryActionHelper(final RepositoryActionHelper repositoryActionHelper)
    {
        this.repositoryActionHelper = repositoryActionHelper;
    }

    @HtmlSafe
    public String getLicenseStatusMessage()
    {
        return licenseStatusMessage;
    }

    public String getDocoUrl()
    {
        return docoUrl;
    }
}
