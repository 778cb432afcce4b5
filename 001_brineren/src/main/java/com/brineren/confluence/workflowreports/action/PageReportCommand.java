/*
 * Base class for page-scoped report actions. createCommand wraps each request in an inner service
 * command whose authorisation and execution call the subclass through three abstract hooks. The
 * page is loaded lazily from the pageId parameter and cached, so every check and doExecuteInternal
 * see the same object. Authorisation first requires a page, then lets application administrators
 * through, then requires view permission, and only then applies the subclass's space-admin or edit
 * requirement. Exceptions thrown by the subclass become an action error instead of propagating.
 */
package com.brineren.confluence.workflowreports.action;

import com.atlassian.confluence.api.service.accessmode.AccessModeService;
import com.atlassian.confluence.core.service.AbstractServiceCommand;
import com.atlassian.confluence.core.service.ServiceCommand;
import com.atlassian.confluence.core.service.ServiceCommandValidator;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.actions.AbstractCommandAction;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.GlobalSettingsManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.states.StateAccessor;
import com.brineren.confluence.workflow.ApprovalManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PageReportCommand extends AbstractCommandAction implements PageAware
{
    private final static Logger log = LoggerFactory.getLogger(PageReportCommand.class);
    private long pageId;
    private AbstractPage page;

    @ComponentImport
    private PageManager pageManager;
    @ComponentImport
    private PermissionManager permissionManager;
    
    /**
     * Injected services shared with subclasses, which use the configuration, locale and settings
     * managers directly.
     */
    protected StateAccessor stateAccessor;	
    protected ApprovalManager approvalManager;
    protected WorkflowConfigurationManager workflowConfigurationManager;
    @ComponentImport
    protected AccessModeService accessModeService;
    protected GlobalSettingsManager settingsManager;
    protected LocaleManager localeManager;

    /**
     * Subclass hooks: the report work itself, and whether edit or space-admin permission is needed
     * on top of view permission. Space admin is checked first and decides the result when both
     * return true.
     */
    public abstract void doExecuteInternal(AbstractPage page);

    public abstract boolean requiresEditPermission();

    public abstract boolean requiresSpaceAdminPermission();

    @Override
    protected ServiceCommand createCommand()
    {
        return new PageReportServiceCommand();
    }

    public AbstractPage getPage()
    {
        // The page is loaded only once, so calling setPageId after the first getPage has no
        // effect. An id with no page leaves the field null, and the lookup repeats on every call.
        if (page == null)
        {
            page = pageManager.getAbstractPage(pageId);
        }
        return page;
    }

    public long getPageId()
    {
        return pageId;
    }

    /**
     * Set the page id from the 'pageId' parameter
     *
     * @param pageId
     */
    @ParameterSafe
    public void setPageId(long pageId)
    {
        this.pageId = pageId;
    }

    private class PageReportServiceCommand extends AbstractServiceCommand
    {
        protected void validateInternal(ServiceCommandValidator validator)
        {
            // default - do nothing
        }

        /**
         * Called to determine if the user is authorized to execute this command.
         */
        @Override
        protected boolean isAuthorizedInternal()
        {
            ConfluenceUser user = AuthenticatedUserThreadLocal.get();

            // A missing page denies access before any permission lookup.
            if (getPage() == null)
            {
                return false;
            }

            // Application administrators pass even without view permission on the page and without
            // meeting the subclass requirement.
            if (permissionManager.hasPermission(user, Permission.ADMINISTER, PermissionManager.TARGET_APPLICATION))
            {
                return true;
            }
            else if (!permissionManager.hasPermission(user, Permission.VIEW, getPage()))
            {
                return false;
            }
            else if (requiresSpaceAdminPermission())
            {
                // Space admin means ADMINISTER on the page's space. When it is required, the edit
                // rule is never consulted.
                return permissionManager.hasPermission(user, Permission.ADMINISTER, getPage().getSpace());
            }
            else if (requiresEditPermission())
            {
                return canEdit(user, getPage());
            }
            return true;
        }

        protected boolean canEdit(ConfluenceUser user, AbstractPage page)
        {
            // The edit lookup runs under the access mode service's read-only exemption, as
            // isPermitted does in the space report action.
            return accessModeService.withReadOnlyAccessExemption(
                    () -> permissionManager.hasPermission(user, Permission.EDIT, page)
            );
        }

        protected void executeInternal()
        {
            try
            {
                doExecuteInternal(getPage());
            }
            catch (Exception e)
            {
                // The failure becomes an action error carrying the exception message and is logged
                // with the page; executeInternal itself returns normally.
                addActionError("approvalsworkflow.workflow.error", new String[] {e.getMessage()} );
                log.error("error on page " + getPage(), e);
            }
        }
    }


	/**
	 * Presets the cached page, so getPage skips the lookup by id.
	 */
	public void setPage(AbstractPage page) {
		this.page = page;
	}

    public boolean isPageRequired() {
        return true;
    }

    /**
     * These flags require the page to be resolved, to be its latest version and to be viewable.
     */
    public boolean isLatestVersionRequired() {
        return true;
    }

    public boolean isViewPermissionRequired() {
        return true;
    }


    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setPermissionManager(PermissionManager permissionManager) {
        this.permissionManager = permissionManager;
    }

    public void setStateAccessor(StateAccessor stateAccessor) {
		this.stateAccessor = stateAccessor;
	}

    public void setApprovalManager(ApprovalManager approvalManager) {
        this.approvalManager = approvalManager;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }
    
    public void setAccessModeService(AccessModeService accessModeService) {
		this.accessModeService = accessModeService;
	}

    public void setLocaleManager(LocaleManager localeManager) {
        this.localeManager = localeManager;
    }

    public void setSettingsManager(GlobalSettingsManager settingsManager) {
        this.settingsManager = settingsManager;
    }
}
