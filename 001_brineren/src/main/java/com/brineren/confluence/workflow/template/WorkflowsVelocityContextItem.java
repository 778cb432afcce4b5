/*
 * Exposes workflow lookups to Velocity templates. Given a page id as a number or numeric string,
 * it returns the page's workflow state, its workflow or its active workflows. Each lookup loads
 * the page through the page manager, checks that the current thread's user may view it, then
 * checks the license, and returns null if any step fails, so templates must handle null. String
 * overloads parse the id and delegate to the Long versions, while getters hand the feature
 * manager, configuration manager, plugin key and support address to templates.
 */
package com.brineren.confluence.workflow.template;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.WorkflowService;
import com.brineren.workflow.model.State;
import com.brineren.workflow.model.Workflow;

import java.util.List;

public class WorkflowsVelocityContextItem {
    private final PageManager pageManager;
    private final PermissionManager permissionManager;
    private final AdhocWorkflowsLicenseManager licenseManager;
    private final WorkflowService workflowService;
    private final StateService stateService;

    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final WorkflowConfigurationManager workflowConfigurationManager;

    private String supportUrl = "https://support.example/workflows";

    public WorkflowsVelocityContextItem(@ComponentImport PageManager pageManager,
                                        @ComponentImport PermissionManager permissionManager,
                                        AdhocWorkflowsLicenseManager licenseManager,
                                        WorkflowService workflowService,
                                        StateService stateService,
                                        WorkflowsFeatureManager workflowsFeatureManager,
                                        WorkflowConfigurationManager workflowConfigurationManager) {
        this.pageManager = pageManager;
        this.permissionManager = permissionManager;
        this.licenseManager = licenseManager;
        this.workflowService = workflowService;
        this.stateService = stateService;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    /**
     * Returns null when no page has that id, the user lacks view permission or the license check
     * fails; permission is checked before the license. With publishedOnly true it asks for the
     * published state, otherwise for the current state, and either may itself be null.
     */
    public State stateForPage(Long pageId, boolean publishedOnly) {
        AbstractPage page = pageManager.getAbstractPage(pageId);

        if (page != null && canView(page)) {
            if (licenseManager.isLicensed()) {
                if (publishedOnly) {
                    return stateService.getPublishedState(page);
                } else {
                    return stateService.getCurrentState(page);
                }
            }
        }
        return null;
    }

    public String getPluginKey() {
        return workflowsFeatureManager.getPluginKey();
    }

    /**
     * Defaults to the current state, not the published one.
     */
    public State stateForPage(Long pageId) {
        return this.stateForPage(pageId, false);
    }

    /**
     * Long.parseLong throws NumberFormatException for a null or non-numeric id such as "12a", so
     * bad template input fails with an exception rather than returning null.
     */
    public State stateForPage(String pageId, boolean publishedOnly) {
        return this.stateForPage(Long.parseLong(pageId), publishedOnly);
    }

    public State stateForPage(String pageId) {
        return this.stateForPage(Long.parseLong(pageId));
    }

    public Workflow workflowForPage(Long pageId) {
        AbstractPage page = pageManager.getAbstractPage(pageId);

        if (page != null && canView(page)) {
            if (licenseManager.isLicensed()) {
                return workflowService.getWorkflow(page);
            }
        }
        return null;
    }

    public Workflow workflowForPage(String pageId) {
        return this.workflowForPage(Long.parseLong(pageId));
    }

    /**
     * Applies the same not-found, permission and license gates as stateForPage and answers null,
     * not an empty list, when they fail.
     */
    public List<Workflow> activeWorkflowsForPage(Long pageId) {
        AbstractPage page = pageManager.getAbstractPage(pageId);

        if (page != null && canView(page)) {
            if (licenseManager.isLicensed()) {
                return workflowService.getActiveWorkflows(page);
            }
        }
        return null;
    }

    public List<Workflow> activeWorkflowsForPage(String pageId) {
        return this.activeWorkflowsForPage(Long.parseLong(pageId));
    }

    /**
     * Checks view permission for whichever user the current request thread has bound.
     */
    private boolean canView(AbstractPage page) {
        return permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.VIEW, page);
    }

    public WorkflowsFeatureManager getFeatureManager() {
        return workflowsFeatureManager;
    }

    public WorkflowConfigurationManager getConfigurationManager() {
        return workflowConfigurationManager;
    }

    public String getSupportUrl() {
        return supportUrl;
    }
}
