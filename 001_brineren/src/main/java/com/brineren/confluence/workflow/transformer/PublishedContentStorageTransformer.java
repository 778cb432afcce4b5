/*
 * Rewrites a page's storage-format body during PDF and Word exports so that pages under a workflow
 * requiring final approval are exported at their published version. shouldApply admits only the
 * current body of a current page. transform then swaps in the body of the published version,
 * replaces the body with an error message, or prefixes a draft status macro. Along the way it
 * records the workflowPage and releaseview markers in the conversion context and, when one exists,
 * in the Struts action context map, so later rendering steps can read them. A skip flag, read from
 * the context or the request, can suppress parts of this.
 */
package com.brineren.confluence.workflow.transformer;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.core.BodyType;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.core.filters.ServletContextThreadLocal;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.ApprovalAccessor;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.actions.ViewPageAction;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.StateService;
import com.brineren.workflow.model.State;
import com.opensymphony.xwork2.ActionContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.struts2.ServletActionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublishedContentStorageTransformer extends AbstractTransformer {
    private static final Logger log = LoggerFactory.getLogger(PublishedContentStorageTransformer.class);

    public static final String RENDER_WORKFLOW_PAGE = "workflowPage";
    /**
     * Key looked up first among the conversion context's properties and then among the current
     * request's attributes; see getIsSkipTransformAttribute.
     */
    protected static final String SKIP_TRANSFORM_PARAM = "com.comala.workflows:skip-transform-to-published";
    /**
     * Request parameter name; only the value "false", in any case, selects the draft view.
     */
    protected static final String PUBLISHED_VIEW_GET_PARAM = "publishedView";
    /**
     * Storage-format markup for a page status macro, prepended to a draft body so the export shows
     * it is not the published version.
     */
    public static final String LOZENGE_DRAFT_TEMPLATE = "<div><ac:structured-macro ac:name=\"pagestatus\" ac:schema-version=\"1\"/></div>\n";

    protected final StateService stateService;
    protected final PageManager pageManager;
    protected final WorkflowAccessor workflowAccessor;
    protected final ApprovalAccessor approvalAccessor;
    protected final WorkflowPermissionManager workflowPermissionManager;
    protected final XhtmlContent xhtmlContent;
    protected final WorkflowsFeatureManager workflowsFeatureManager;

    private final ComalaI18nBean comalaI18nBean;

    public PublishedContentStorageTransformer(final StateService stateService,
                                              final PageManager pageManager,
                                              final WorkflowAccessor workflowAccessor,
                                              final ApprovalAccessor approvalAccessor,
                                              final WorkflowPermissionManager workflowPermissionManager,
                                              final XhtmlContent xhtmlContent,
                                              final WorkflowsFeatureManager workflowsFeatureManager,
                                              final ComalaI18nBean comalaI18nBean) {
        this.stateService = stateService;
        this.pageManager = pageManager;
        this.workflowAccessor = workflowAccessor;
        this.approvalAccessor = approvalAccessor;
        this.workflowPermissionManager = workflowPermissionManager;
        this.xhtmlContent = xhtmlContent;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.comalaI18nBean = comalaI18nBean;
    }

    @Override
    public boolean shouldApply(String content, ConversionContext conversionContext) {
        // The skip flag short-circuits here only when the feature manager reports the workflows
        // app; otherwise it is ignored at this stage.
        if(workflowsFeatureManager.isWorkflowsApp() && isSkipTransform(conversionContext)){
            return false;
        }
        String outputType = conversionContext.getOutputType();

        // Any output type other than pdf or word, compared case-insensitively, leaves the content
        // untouched.
        if (!(outputType.equalsIgnoreCase("pdf") || outputType.equalsIgnoreCase("word"))) {
            return false;
        }

        // we only want to transform current content body, not comments
        ContentEntityObject ceo = conversionContext.getEntity();
        // Comparing the incoming text with the entity's stored body keeps comments and other
        // fragments rendered in the same context from being replaced, since only the page's own
        // body matches.
        if (ceo instanceof AbstractPage &&
                ceo.isCurrent() &&
                ceo.getBodyContent().getBody().equals(content)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String transform(String content, ConversionContext conversionContext) {
        // The page is the entity of the context that shouldApply accepted.
        final AbstractPage page = (AbstractPage) conversionContext.getEntity();
        // Pages with no workflow data, or whose workflow does not require final approval, fall
        // through and only get the workflowPage marker.
        final PageWorkflows pageWorkflows = workflowAccessor.getPageWorkflows(page);
        if (pageWorkflows != null && pageWorkflows.isRequiresFinalApproval()) {
            final State publishedState = stateService.getPublishedState(page);
            final State currentState = stateService.getCurrentState(page);

            // With no published state and the skip flag set, the content is left as it was viewed.
            if (publishedState != null || !isSkipTransform(conversionContext)) {
                // Renders the published version when one exists and either no draft view was asked
                // for or the current state is itself published, and takes this branch whenever the
                // user may not view drafts. Example: a published state exists, the request has
                // publishedView=false, the current state is unpublished and the user can view
                // drafts, so the lozenge branch runs instead.
                if ((publishedState != null && (!isDraftViewParam() || currentState.isPublished())) ||
                        !canCurrentUserViewDrafts(page)) {
                    // if there is a current published version
                    // we want to render that instead of what is being viewed
                    if (publishedState != null) {
                        if (log.isDebugEnabled()) {
                            log.debug("found published page version for page: " + page);
                        }

                        // Set as a plain true first, then overwritten with the published State
                        // object by setRenderingPublishedWorkflowPageIndicators below.
                        conversionContext.setProperty("releaseview", true);

                        // Example: a page at version 7 with published content version 5 loads
                        // version 5 and exports its body. When the two versions are equal, the
                        // incoming content is already the published body and is kept.
                        if (publishedState.getContentVersion() != page.getVersion()) {
                            if (log.isDebugEnabled()) {
                                log.debug("Page current version: " +  page.getVersion() + "  published Version: " +  publishedState.getContentVersion() + " will transform content");
                            }

                            AbstractPage oldVersion = pageManager.getPageByVersion(page, publishedState.getContentVersion());

                            // A missing historical version replaces the body with a localized
                            // error naming the version number, so the export still completes.
                            if (oldVersion == null) {
                                log.error("Cannot access published version (deleted?) for " + page);
                                String msg = comalaI18nBean.getText("approvalsworkflow.approval.version.not.available", new String[] {"" + publishedState.getContentVersion()});
                                content = ViewPageAction.renderErrorBody(msg);
                            } else {
                                // if this is an unmigrated page, oldVersion will be wiki markup, and we need to convert it to storage format
                                if (oldVersion.getBodyContent().getBodyType().equals(BodyType.WIKI)) {
                                    if (log.isDebugEnabled()) {
                                        log.debug("transforming previous published version that is unmigrated wiki markup");
                                    }
                                    // Historical versions still stored as wiki markup are
                                    // converted to storage format, so the rest of the export
                                    // receives the same format as the current body.
                                    AbstractPage convertedPage = (AbstractPage) xhtmlContent.convertWikiBodyToStorage(oldVersion);
                                    content = convertedPage.getBodyContent().getBody();

                                    if (log.isDebugEnabled()) {
                                        log.debug("wiki transformation complete");
                                    }
                                } else {
                                    content = oldVersion.getBodyContent().getBody();
                                }
                            }
                        }
                        setRenderingPublishedWorkflowPageIndicators(conversionContext, publishedState);
                    } else if (!canCurrentUserViewDrafts(page)) {
                        String msg = comalaI18nBean.getText("approvalsworkflow.approval.page.not.permitted");
                        return ViewPageAction.renderErrorBody(msg);
                    }
                } else {
                    // render a lozenge to differentiate that this is not a published page
                    content = LOZENGE_DRAFT_TEMPLATE + content;
                }
            }
        }
        // Every path that does not return early marks the render as a workflow page, including
        // pages this transform left unchanged.
        setRenderingWorkflowPageIndicators(conversionContext);
        return content;
    }

    /**
     * Any non-null value is turned into text and read by BooleanUtils.toBoolean, so values such as
     * "true", "yes" or "on" in any case count as set. Anything else, including a missing key, does
     * not.
     */
    protected boolean isSkipTransform(final ConversionContext conversionContext) {
        final Object property = getIsSkipTransformAttribute(conversionContext);
        if (property != null) {
            return BooleanUtils.toBoolean(String.valueOf(property));
        }
        return false;
    }

    /**
     * get the is skip transform attribute from context or request
     */
    private Object getIsSkipTransformAttribute(ConversionContext conversionContext) {
        // check conversionContext first
        if (conversionContext != null && conversionContext.hasProperty(SKIP_TRANSFORM_PARAM)) {
            // A context property wins over the request even when its value is false, because the
            // request is consulted only when the context lacks the key.
            return conversionContext.getProperty(SKIP_TRANSFORM_PARAM);
        }
        // check request
        HttpServletRequest req = ServletContextThreadLocal.getRequest();
        if (req != null) {
            return req.getAttribute(SKIP_TRANSFORM_PARAM);
        }
        return null;
    }

    /* Returns true when the draft version of the page is going to be viewed instead of the published version */
    protected boolean isDraftViewParam() {
        // Without a request this answers false, so the published version is preferred.
        final HttpServletRequest request = getHttpContextRequest();

        if (request != null) {
            final String publishedView = request.getParameter(PUBLISHED_VIEW_GET_PARAM);
            if (publishedView != null && publishedView.equalsIgnoreCase("false")) {
                return true;
            }
        }
        return false;
    }

    private boolean canCurrentUserViewDrafts(AbstractPage page) {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // The decision belongs to WorkflowPermissionManager for the thread's current user, which
        // is null for anonymous access.
        return workflowPermissionManager.canViewDrafts(page, user);
    }

    protected void setRenderingWorkflowPageIndicators(ConversionContext conversionContext){
        setRenderingIndicators(conversionContext, RENDER_WORKFLOW_PAGE, Boolean.TRUE);
    }

    protected void setRenderingPublishedWorkflowPageIndicators(ConversionContext conversionContext, State publishedState){
        setRenderingIndicators(conversionContext, "releaseview", publishedState);
    }

    /**
     * Writes the marker to the conversion context and mirrors it into the Struts action context
     * map when one is available, so code reading either place sees the same value.
     */
    protected void setRenderingIndicators(ConversionContext conversionContext, final String property, final Object propertyValue){
        conversionContext.setProperty(property, propertyValue);

        final Map contextMap = getActionContextMap();
        // The map is only used to test whether an action context exists; the write itself goes
        // through setActionContextParam, which looks the context up again.
        if(contextMap != null){
            setActionContextParam(property, propertyValue);
        }
    }

    /**
     * Any failure reading the action context is logged at debug level and treated as absent.
     */
    private Map getActionContextMap() {
        try {
            if (ActionContext.getContext() != null) {
                return ActionContext.getContext().getContextMap();
            } else {
                log.debug("Action context is null");
            }
        } catch (Exception e) {
            // swallow
            log.debug("There was an error trying to retrieve the contextMap", e);
        }
        return null;
    }

    private void setActionContextParam(String key, Object value) {
        try {
            if (ActionContext.getContext() != null) {
                ActionContext.getContext().getContextMap().put(key, value);
            } else {
                log.debug("Action context is null");
            }
        } catch (Exception e) {
            // swallow
            log.debug("There was an error setting "+key+" : "+value+" into actionContext", e);
        }
    }

    /**
     * ServletActionContext.getRequest may fail outside a Struts action; the exception is logged at
     * debug level and null is returned.
     */
    private HttpServletRequest getHttpContextRequest() {
        try {
            return ServletActionContext.getRequest();
        } catch (Exception exception) {
            if (log.isDebugEnabled()) {
                log.debug("Exception trying to retrieve request", exception);
            }
        }
        return null;
    }
}
