/*
 * Renders the published version of a page instead of its latest content. execute looks up the
 * page's final approval check and its published state. If the published content version differs
 * from the current one, it renders a clone that carries either the old body and version or an
 * error body when that version cannot be loaded. The rendered XHTML is kept in a field that the
 * view reads through getPageXHtmlContent, and the page type is returned as the result.
 * Collaborators arrive through setters and must be set before execute runs.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.util.RenderUtils;
import com.brineren.confluence.webresource.compat.WebResourceManagerCompat;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.helpers.WorkflowHelper;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;
import com.opensymphony.xwork2.ActionContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a published version of a page.
 */
public class ReleasedViewPageAction extends com.atlassian.confluence.pages.actions.ViewPageAction implements PageAware {
    private static final Logger log = LoggerFactory.getLogger(ReleasedViewPageAction.class);

    private static final String VIEW_PAGE_RESULT = "viewpage";
    public static final String NAME = "releaseview";


    private static final long serialVersionUID = 5061299016372036041L;

    private WebResourceManagerCompat webResourceManagerCompat;
    private WorkflowsFeatureManager workflowsFeatureManager;
    private ApprovalAccessor approvalAccessor;
    /**
     * Null until execute renders the page; the view reads it afterwards.
     */
    private String pageXHtmlContent;
    private StateService stateService;

    @Override
    public boolean isPermitted() {
        // Deleted pages are refused even when the base action would allow the view.
        return super.isPermitted() && !getPage().isDeleted();
    }

    private void initResources() {
        // Adds the plugin's published-view web resource; execute calls this only when it swaps in
        // an older version's body.
        final String pluginKey = workflowsFeatureManager.getPluginKey();
        webResourceManagerCompat.requireResource(pluginKey + ":workflow-published-view");
    }

    @Override
    public String execute() throws Exception {
        AbstractPage page = getPage();
        // Runs before any lookup, so it takes effect even when execute falls back to the plain
        // view result below.
        ViewPageCookieUtils.setViewPublished(getPage());
        // Stays 0 when there is no published state, and a value of 0 skips the version swap below.
        int publishedVersion = 0;
        try {
            final ApprovalCheck finalCheck = approvalAccessor.getFinalApprovalCheck(page);
            // A missing final check is raised as IllegalStateException so that it leaves through
            // the same catch as other lookup failures, which ends in the plain page view.
            if (finalCheck == null) {
                throw new IllegalStateException(
                        "Final approval check version requested but none exists in page with id: " + page.getIdAsString());
            }

            // Exposes the check id to the rest of the request under the workflow approval id
            // parameter, as a string.
            getCurrentRequest().setAttribute(WorkflowHelper.APPROVAL_ID_PARAM, Integer.toString(finalCheck.getId()));

            State publishedState = stateService.getPublishedState(page);
            if (publishedState != null) {
                publishedVersion = publishedState.getContentVersion();
            }
        } catch (IllegalArgumentException iae) {
            if (log.isDebugEnabled()) {
                log.debug(iae.getMessage());
            }
            return VIEW_PAGE_RESULT;
        } catch (IllegalStateException ise) {
            if (log.isDebugEnabled()) {
                log.debug(ise.getMessage());
            }
            return VIEW_PAGE_RESULT;
        }

        if (log.isDebugEnabled()) {
            log.debug("rendering published view for page: " + page + "  published version: " + publishedVersion + " currentVersion: " + page.getVersion());
        }
        // Swaps content only when the published version is positive and differs from the current
        // one. For example, published version 3 on a page now at version 5 renders version 3's
        // body.
        if (publishedVersion > 0 && publishedVersion != page.getVersion()) {
            AbstractPage oldPage = pageManager.getPageByVersion(page, publishedVersion);
            // From here the body and version are changed on the clone, not on the page object that
            // the action holds.
            page = (AbstractPage) page.clone();
            if (oldPage == null) {
                if (log.isDebugEnabled()) {
                    log.debug("page: " + page + " published version: " + publishedVersion + " not found, probably deleted.");
                }
                // Shows a localized error box that names the missing version number, in place of
                // the page body.
                String msg = getText("approvalsworkflow.approval.version.not.available", new Object[]{publishedVersion});
                page.setBodyAsString("<div class=\"aui-message error shadowed\">" +
                        "    <p class=\"title\">" +
                        "        <span class=\"aui-icon icon-error\">" +
                        "        </span>" +
                        "        <strong>" +
                        msg +
                        "        </strong>" +
                        "    </p>" +
                        "</div>");
            } else {
                initResources();
                // Copies the old body and version number onto the clone, so the rendered page
                // reports the published version.
                page.setBodyContent(oldPage.getBodyContent());
                page.setVersion(oldPage.getVersion());
            }
        }
        PageContext context = page.toPageContext();
        // Looks up the check on the page's latest version rather than the re-versioned clone, and
        // hands it to the renderer under the name releaseview.
        final ApprovalCheck approvalCheck = approvalAccessor.getFinalApprovalCheck(page.getLatestVersion());
        context.addParam(NAME, approvalCheck);
        ActionContext.getContext().withActionName(NAME);
        try {
            // Render failures are logged and then passed on, so no empty page is shown as a
            // successful view.
            pageXHtmlContent = RenderUtils.renderContent(page, context);
        } catch (WorkflowException e) {
            // The full stack trace is logged only at debug level; otherwise only the message is
            // logged. In both cases the exception is thrown again.
            if (log.isDebugEnabled()) {
                log.error("", e);
            } else {
                log.error(e.getMessage());
            }
            throw e;
        } catch (Exception e) {
            log.error("", e);
            throw e;
        }

        // The result name follows the content's type, so the view that is picked depends on the
        // kind of content rendered.
        return page.getType();
    }

    public String getViewPageActionUrl() {
        AbstractPage page = getPage();
        // Links back to the standard page view by page id.
        return "/pages/viewpage.action?pageId=" + page.getId();
    }

    @HtmlSafe
    public String getPageXHtmlContent() {
        return pageXHtmlContent;
    }

    public void setApprovalAccessor(ApprovalAccessor approvalAccessor) {
        this.approvalAccessor = approvalAccessor;
    }

    public void setWebResourceManagerCompat(WebResourceManagerCompat webResourceManagerCompat) {
        this.webResourceManagerCompat = webResourceManagerCompat;
    }

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }


    @Override
    public WebInterfaceContext getWebInterfaceContext() {
        DefaultWebInterfaceContext result = DefaultWebInterfaceContext.copyOf(super.getWebInterfaceContext());
        // Both flags are set only for this exact class, so subclasses get the copied base context
        // without them.
        if (this.getClass().equals(ReleasedViewPageAction.class)) {
            result.setParameter("releasedMode", Boolean.TRUE);
            result.setParameter("viewMode", Boolean.TRUE);
        }
        return result;
    }

    public void setStateService(StateService stateService) {
        this.stateService = stateService;
    }

    public WebResourceManagerCompat getWebResourceManagerCompat() {
        return webResourceManagerCompat;
    }
}
