/*
 * Backs the space-level page for configuring workflows. execute loads the jQuery and AJS web
 * resources, then copies the welcome flag, welcome URL, license status HTML and workflow version
 * number and name from the stored configuration into fields that the view reads through getters.
 * Access is limited to space administrators, and the promoteSpaceWorkflow action also needs global
 * administration. An error message is held per thread and cleared once read, and render turns wiki
 * markup into XHTML in the context of the current space.
 */
package com.brineren.confluence.workflowcontainer.action;

import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.spaces.actions.AbstractSpaceAction;
import com.atlassian.confluence.spaces.actions.SpaceAware;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.WikiStyleRenderer;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.webresource.compat.WebResourceManagerCompat;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.opensymphony.xwork2.ActionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The action for configuring page statuses (ie. workflows) on a space level.
 */
public class SpaceWorkflowsAction extends AbstractSpaceAction implements SpaceAware
{
    private static final Logger log = LoggerFactory.getLogger(SpaceWorkflowsAction.class);
    private WorkflowConfigurationManager workflowConfigurationManager;
    @ComponentImport
    private WikiStyleRenderer wikiStyleRenderer;
    private WebResourceManagerCompat webResourceManagerCompat;
    private AdhocWorkflowsLicenseManager licenseManager;
    private String workflowName;

    private boolean showWelcome;

    private String welcomeUrl;

    private String licenseStatusMessage;

    private String workflowsVersionNumber;
    private String workflowsVersionName;

    /**
     * Per-thread slot for an error message; getErrorMessage clears it on read, so a message shows
     * once and does not linger into later work on the same thread.
     */
    private static final ThreadLocal<String> errorMessageThreadLocal = new ThreadLocal<>();

    private final String docoUrl = "https://docs.example/cdmdc/doc/documentmanagementdash/qe9E5b";

    @Override
    public String execute() throws Exception
    {
        // Requested here so both resources are included in the page rendered for SUCCESS.
        webResourceManagerCompat.requireResource("confluence.web.resources:jquery");
        webResourceManagerCompat.requireResource("confluence.web.resources:ajs");

        // Each value is copied into a field once per request; the getters below only return these
        // copies, so they hold null or false until execute has run.
        showWelcome = workflowConfigurationManager.getConfiguration().isShowWelcome();
        welcomeUrl = workflowConfigurationManager.getConfiguration().getWelcomeUrl();
        // HTML from the license manager, later exposed unescaped through the HtmlSafe getter.
        licenseStatusMessage = licenseManager.getLicenseStatus().getMessageHtml();

        workflowsVersionNumber = workflowConfigurationManager.getConfiguration().getWorkflowVersionNumber();
        workflowsVersionName = workflowConfigurationManager.getConfiguration().getWorkflowVersionName();
        return SUCCESS;
    }

    /**
     * True only for a user with administer permission on the whole application, not just on this
     * space.
     */
    private boolean isConfluenceAdministrator()
    {
        return permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION);
    }

    private void clearErrorMessage()
    {
        errorMessageThreadLocal.remove();
    }

    /**
     * Returns the pending message for this thread and removes it, so a second call returns null
     * until another message is stored.
     */
    public String getErrorMessage()
    {
        final String message = errorMessageThreadLocal.get();
        clearErrorMessage();
        return message;
    }

    public void setWorkflowConfigurationManager(final WorkflowConfigurationManager workflowConfigurationManager)
    {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setWebResourceManagerCompat(WebResourceManagerCompat webResourceManagerCompat)
    {
        this.webResourceManagerCompat = webResourceManagerCompat;
    }

    /**
     * Converts wiki markup to XHTML with a page context keyed on this space, after pushing a
     * suppressing render mode built from the flag 0x01.
     */
    public String render(String body)
    {
        PageContext context = new PageContext(getSpaceKey());
        context.pushRenderMode(RenderMode.suppress(0x01));
        return this.wikiStyleRenderer.convertWikiToXHtml(context, body);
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

    public boolean isShowWelcome()
    {
        return showWelcome;
    }

    public String getWelcomeUrl()
    {
        return welcomeUrl;
    }

    public String getWorkflowsVersionNumber()
    {
        return workflowsVersionNumber;
    }

    public String getWorkflowsVersionName()
    {
        return workflowsVersionName;
    }

    @Override
    public boolean isPermitted()
    {
        // All three checks must pass: the base space action rules, administer permission on this
        // space, and global administration, which is needed only when the current action name is
        // promoteSpaceWorkflow. For example, a space administrator without global rights is
        // allowed for any other action name but refused for promoteSpaceWorkflow.
        return super.isPermitted() &&
                permissionManager.hasPermission(getAuthenticatedUser(), Permission.ADMINISTER, space) &&
                (!"promoteSpaceWorkflow".equals(ActionContext.getContext().getActionName()) || isConfluenceAdministrator());
    }

    public String getWorkflowName()
    {
        return workflowName;
    }

    public void setWorkflowName(final String workflowName)
    {
        this.workflowName = workflowName;
    }

    public void setWikiStyleRenderer(final WikiStyleRenderer wikiStyleRenderer)
    {
        this.wikiStyleRenderer = wikiStyleRenderer;
    }

    public WorkflowConfigurationManager getWorkflowConfigurationManager()
    {
        return workflowConfigurationManager;
    }

    /**
     * HtmlSafe stops Velocity from escaping the license message, so its markup renders as HTML.
     */
    @HtmlSafe
    public String getLicenseStatusMessage()
    {
        return licenseStatusMessage;
    }

    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager)
    {
        this.licenseManager = licenseManager;
    }

    public String getDocoUrl()
    {
        return docoUrl;
    }

    public WebResourceManagerCompat getWebResourceManagerCompat()
    {
        return webResourceManagerCompat;
    }

}
