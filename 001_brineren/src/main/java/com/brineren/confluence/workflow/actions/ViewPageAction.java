/*
 * Wraps the standard page view with workflow rules. isPermitted decides whether a page under a
 * workflow may be seen and may replace the body with an error message; it also sets
 * subjectToWorkflow, which execute reads, so isPermitted must run before execute. execute then
 * shows the draft, returns the released-view result when a published state exists, or falls back
 * to the normal view. Helpers build the released-view URL and carry the current request parameters
 * over to it.
 */
package com.brineren.confluence.workflow.actions;

import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.BlogPost;
import com.atlassian.confluence.pages.actions.PageAware;
import com.atlassian.confluence.plugin.descriptor.web.DefaultWebInterfaceContext;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.xwork.ParameterSafe;
import com.brineren.confluence.util.PluginContainerManager;
import com.brineren.confluence.webresource.compat.WebResourceManagerCompat;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.model.ApprovalCheck;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;
import com.opensymphony.xwork2.ActionContext;

import java.util.Arrays;
import java.util.Map;

import org.apache.struts2.dispatcher.Parameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ViewPageAction extends com.atlassian.confluence.pages.actions.ViewPageAction implements PageAware {
    private static final Logger log = LoggerFactory.getLogger(ViewPageAction.class);

    /**
     * Result name returned when a user who may not see the draft is sent to the published version.
     */
    private static final String VIEW_RELEASED_RESULT = "viewreleased";
    /**
     * Must stay in sorted order because getActionParameters looks names up with binary search.
     */
    private static final String[] EXCLUDED_PARAMS = new String[]{"pageId", "spaceKey", "title"};

    private ApprovalAccessor approvalAccessor;
    private WorkflowAccessor workflowAccessor;
    private WorkflowConfigurationManager workflowConfigurationManager;
    private WebResourceManagerCompat webResourceManagerCompat;
    private WorkflowPermissionManager workflowPermissionManager;
    private StateService stateService;
    /**
     * Cached by getApprovalCheck; isPermitted checks whether a value is already loaded to pick its
     * branch.
     */
    private ApprovalCheck approvalCheck;
    /**
     * Set by isPermitted when the page has workflows; execute reads it to add resources and choose
     * between draft and published views.
     */
    private boolean subjectToWorkflow = false;
    private boolean draft;
    public static final String NO_DRAFT_VIEW_PERMITTED_ERROR_I18N = "approvalsworkflow.approval.page.not.permitted";
    private ReportDateFormatter dateFormatter;


    private ApprovalCheck getApprovalCheck() {
        // Fetches the final check again on every call and caches the result in the field.
        this.approvalCheck = approvalAccessor.getFinalApprovalCheck(getPage());
        return approvalCheck;
    }

    public String getActionParameters() {
        return getActionParameters("&");
    }

    public ReportDateFormatter getReportDateFormatter() {
        // Creates the formatter on first use and reuses it afterwards.
        if (dateFormatter == null) {
            this.dateFormatter = new ReportDateFormatter(getLocaleManager());
        }
        return dateFormatter;
    }

    /**
     * Rebuilds a query string from the current request parameters, leaving out pageId, spaceKey
     * and title and URL-encoding each value. The first pair gets firstSeparator and later pairs
     * get &. For example, the parameters pageId=5 and draft=true with separator ? give
     * ?draft=true. The result is an empty string when nothing is left.
     */
    public String getActionParameters(String firstSeparator) {
        @SuppressWarnings(value = "unchecked")
        Map<String, Parameter> actionParams = ActionContext.getContext().getParameters();
        StringBuilder sb = new StringBuilder();
        String separator = firstSeparator;
        for (Object name : actionParams.keySet()) {
            if (Arrays.binarySearch(EXCLUDED_PARAMS, name) >= 0) {
                continue;
            }
            Parameter value = actionParams.get(name);
            sb.append(separator).append(name).append('=').append(HtmlUtil.urlEncode(value.getValue()));
            separator = "&";
        }
        return sb.toString();
    }

    public String getReleasedViewUrl() {
        AbstractPage page = getPage();
        String path = makePrettyReleasedUrlPath(page);
        // Joins the parameters with & when the path already holds a query string, and with ?
        // otherwise.
        return path + getActionParameters(path.contains("?") ? "&" : "?");
    }

    public static String makePrettyReleasedUrlPath(AbstractPage page) {
        // Non-blog pages whose path starts with /display/ get /display/public/, so
        // /display/DOC/Home becomes /display/public/DOC/Home. Every other page uses the
        // releaseview action with the page id.
        String path = page.getUrlPath();
        if (!(page instanceof BlogPost) && path.startsWith("/display/")) {
            path = path.replaceAll("/display/", "/display/public/");
        } else {
            path = "/pages/" + ReleasedViewPageAction.NAME + ".action?pageId=" + page.getIdAsString();
        }
        return path;
    }

    @Override
    public boolean isPermitted() {
        if (!super.isPermitted()) {
            return false;
        }

        AbstractPage page = getPage();
        // Workflows are looked up on the latest version; with none, the base permission check
        // alone decides.
        PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page.getLatestVersion());

        if (pageWorkflows == null) {
            return true;
        }

        // Remembered so that execute applies the workflow handling.
        subjectToWorkflow = true;

        if (approvalCheck == null) {
            // Taken when no check has been cached yet. Users who can see drafts pass at once if
            // the space shows drafts by default.
            final boolean viewDraftByDefault = workflowConfigurationManager.isViewDraftByDefault(page.getSpace());
            final boolean canViewDraft = isPermitted(page);
            if (viewDraftByDefault && canViewDraft) {
                return true;
            }

            // An approved final check lets anyone who passed the base check see the page;
            // getApprovalCheck also caches the check here.
            if (getApprovalCheck() != null && approvalCheck.isApproved()) {
                return true;
            }
            // Users who cannot see drafts still pass when the workflow needs no final approval.
            // Otherwise the body is replaced by an error message and true is still returned, so
            // the user sees that message rather than a denial.
            boolean isPermitted = canViewDraft || !(pageWorkflows.isRequiresFinalApproval());
            if (!isPermitted) {
                try {
                    // The error body goes on a clone; if cloning fails, the action's own page
                    // object gets the error body instead.
                    page = (AbstractPage) page.clone();
                } catch (Exception e) {
                    log.error("could not clone page " + page.getDisplayTitle(), e);
                }
                String msg = getText(NO_DRAFT_VIEW_PERMITTED_ERROR_I18N);
                page.setBodyAsString(renderErrorBody(msg));
                setPage(page);
            }
            return true;
        }

        // With a check already cached, it is reloaded: no check lets only draft viewers pass, and
        // an approved one lets everyone pass.
        if (getApprovalCheck() == null) {
            return isPermitted(page);
        }

        return approvalCheck.isApproved() || isPermitted(page);
    }

    public static String renderErrorBody(String msg) {
        return "<div id=\"workflow_page_not_permitted\" class=\"aui-message error shadowed\">" +
                "    <p class=\"title\">" +
                "        <span class=\"aui-icon icon-error\">" +
                "        </span>" +
                "        <strong>" +
                msg +
                "        </strong>" +
                "    </p>" +
                "</div>";
    }

    private boolean isPermitted(AbstractPage page) {
        ConfluenceUser user = getAuthenticatedUser();
        // Asks the workflow permission manager whether the current user may see drafts of this
        // page.
        return workflowPermissionManager.canViewDrafts(page, user);
    }

    public boolean isViewDraft() {
        // The draft view is chosen by the draft request flag, by the stored view choice for the
        // page, or by the space default.
        return draft || ViewPageCookieUtils.isViewDraft(getPage()) || workflowConfigurationManager.isViewDraftByDefault(getSpace());
    }

    @Override
    public String execute() throws Exception {
        // Only workflow pages get the extra resources and the draft-or-published choice; other
        // pages go straight to the base view.
        if (subjectToWorkflow) {
            webResourceManagerCompat.requireResource("confluence.web.resources:jquery");
            webResourceManagerCompat.requireResource("confluence.web.resources:ajs");
            webResourceManagerCompat.requireResource("com.brineren.workflow:workflowResources");
            // Drafts are shown only when asked for and permitted. Otherwise a published state
            // sends the user to the released view, and without one the current page is shown with
            // the published-view choice stored.
            if (isViewDraft() && isPermitted(getPage()))  {
                ViewPageCookieUtils.setViewDraft(getPage());
            } else {
                State publishedState = stateService.getPublishedState(getPage());
                if (log.isDebugEnabled()) {
                    log.debug("user: " + getAuthenticatedUser() + " does not have permission to see draft page: " + getPage() + "   final approval is: " + approvalCheck + "  published state is: " + publishedState);
                }

                if (publishedState != null) {
                    return VIEW_RELEASED_RESULT;
                }

                ViewPageCookieUtils.setViewPublished(getPage());
            }
        }
        return super.execute();
    }

    @ParameterSafe
    public void setDraft(boolean draft) {
        this.draft = draft;
    }

    public void setApprovalAccessor(ApprovalAccessor approvalAccessor) {
        this.approvalAccessor = approvalAccessor;
    }

    public void setWorkflowAccessor(WorkflowAccessor workflowAccessor) {
        this.workflowAccessor = workflowAccessor;
    }

    public void setWebResourceManagerCompat(WebResourceManagerCompat webResourceManagerCompat) {
        this.webResourceManagerCompat = webResourceManagerCompat;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    public void setWorkflowPermissionManager(WorkflowPermissionManager workflowPermissionManager) {
        this.workflowPermissionManager = workflowPermissionManager;
    }

    public void setStateService(StateService stateService) {
        this.stateService = stateService;
    }

    @Override
    public WebInterfaceContext getWebInterfaceContext() {
        DefaultWebInterfaceContext result = DefaultWebInterfaceContext.copyOf(super.getWebInterfaceContext());
        // viewMode is added only for this exact class, not for subclasses.
        if (this.getClass().equals(ViewPageAction.class)) {
            result.setParameter("viewMode", Boolean.TRUE);
        }
        return result;
    }

    public LocaleManager getLocaleManager() {
        // Looked up from the plugin container on each call rather than injected by a setter.
        return PluginContainerManager.getComponent(LocaleManager.class);
    }

    public WebResourceManagerCompat getWebResourceManagerCompat() {
        return webResourceManagerCompat;
    }
}
