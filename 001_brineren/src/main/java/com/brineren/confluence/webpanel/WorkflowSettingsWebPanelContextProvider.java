/*
 * Builds hidden HTML that a web panel places on Confluence screens so client scripts can read
 * workflow state and settings. getContextMap takes the current action from the context. For a page
 * it adds the page status and rendered workflow sections as hidden divs, plus read-confirmation
 * flags. For a space it adds space flags, and it always adds app, license, permission, format and
 * locale values. Each value becomes a hidden input whose id is its key, the output of uiXTemplates
 * is appended, and the result goes under workflowSettingsHtml. Spring must run
 * setApplicationContext and then afterPropertiesSet before the first render.
 */
package com.brineren.confluence.webpanel;

import com.atlassian.confluence.core.ConfluenceActionSupport;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.plugin.descriptor.web.WebInterfaceContext;
import com.atlassian.confluence.plugin.services.VelocityHelperService;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.readack.ReadAckException;
import com.brineren.confluence.readack.model.ReadAckConfig;
import com.brineren.confluence.readack.service.ReadAckConfigManager;
import com.brineren.confluence.timers.TimerUtils;
import com.brineren.confluence.workflow.PageSectionsManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.workflow.WorkflowHandler;
import com.brineren.workflow.model.PageStatus;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@SuppressWarnings("unchecked")
public class WorkflowSettingsWebPanelContextProvider implements ContextProvider, ApplicationContextAware, InitializingBean {
    private final static Logger log = LoggerFactory.getLogger(WorkflowSettingsWebPanelContextProvider.class);
    /**
     * These keys double as the ids of the hidden inputs written below, so client code looks values
     * up by these exact strings.
     */
    public static final String SPACE_WORKFLOW_ALLOWED = "cwSpaceWorkflowAllowed";
    final public static String WORKFLOWS_APP_AVAILABILITY = "isWorkflowsApp";
    final public static String APPROVALS_APP_AVAILABILITY = "isApprovalsApp";
    final public static String WORKFLOWS_LITE_APP_AVAILABILITY = "isWorkflowsLiteApp";
    final public static String IS_COMALA_APP_LICENSED = "isComalaAppLicensed";
    final public static String PLUGIN_KEY = "pluginKey";
    final public static String PAGE_HAS_WORKFLOW = "hasWorkflow";
    final public static String PAGE_HAS_READ_ACK = "hasReadAck";
    final public static String IS_PAGE_READ_ACK = "isPageReadAck";
    public static final String WORKFLOW_VERSION = "workflowVersion";
    final public static String CW_SPACE_ADMIN = "cwIsSpaceAdmin";
    final public static String CW_CONFLUENCE_ADMIN_GROUP = "cwIsConfluenceAdmin";
    final public static String CW_CONFLUENCE_DATE_FORMAT = "cwConfluenceDateFormat";
    final public static String CW_CONFLUENCE_TIME_FORMAT = "cwConfluenceTimeFormat";
    final public static String CW_CONFLUENCE_DATETIME_FORMAT = "cwConfluenceDateTimeFormat";
    final public static String CW_CONFLUENCE_LOCALE = "cwConfluenceLocale";
    final public static String CW_SHOW_WORKFLOW_TRANSLATOR = "cwShowWorkflowTranslator";
    final public static String DOC_ACTIONS_DASHBOARD_ENABLED = "isDocActionsEnabled";

    private final WorkflowConfigurationManager workflowConfigurationManager;
    private final WorkflowHandler workflowHandler;
    private final PageSectionsManager pageSectionsManager;
    private final WorkflowAccessor workflowAccessor;
    private final WorkflowPermissionManager workflowPermissionManager;
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final PluginLicenseManager pluginLicenseManager;
    /**
     * Not final and not a constructor argument: it is looked up from the application context in
     * afterPropertiesSet and stays null until then, so getContextMap must not run before that.
     */
    private ReadAckConfigManager readAckConfigManager;
    private final FormatSettingsManager formatSettingsManager;
    private final LocaleManager localeManager;
    private final ComalaI18nBean comalaI18nBean;
    private final VelocityHelperService velocityHelperService;
    private ApplicationContext applicationContext;

    public WorkflowSettingsWebPanelContextProvider(WorkflowConfigurationManager workflowConfigurationManager, WorkflowHandler workflowHandler, PageSectionsManager pageSectionsManager, WorkflowAccessor workflowAccessor, WorkflowPermissionManager workflowPermissionManager, WorkflowsFeatureManager workflowsFeatureManager, PluginLicenseManager pluginLicenseManager, FormatSettingsManager formatSettingsManager, LocaleManager localeManager, ComalaI18nBean comalaI18nBean, VelocityHelperService velocityHelperService) {
        this.workflowConfigurationManager = workflowConfigurationManager;
        this.workflowHandler = workflowHandler;
        this.pageSectionsManager = pageSectionsManager;
        this.workflowAccessor = workflowAccessor;
        this.workflowPermissionManager = workflowPermissionManager;
        this.workflowsFeatureManager = workflowsFeatureManager;
        this.pluginLicenseManager = pluginLicenseManager;
        this.formatSettingsManager = formatSettingsManager;
        this.localeManager = localeManager;
        this.comalaI18nBean = comalaI18nBean;
        this.velocityHelperService = velocityHelperService;
    }

    /**
     * Spring calls this after setApplicationContext, so applicationContext is already set. The
     * read-confirmation manager is fetched by type, and getBean throws if no single bean of that
     * type exists.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        readAckConfigManager = applicationContext.getBean(ReadAckConfigManager.class);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    /**
     * Returns the same map it was given, changed in place with workflowSettingsHtml added.
     */
    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {

        StringBuilder html = new StringBuilder();

        Map<String, String> fields = new HashMap<>();

        ConfluenceActionSupport action = (ConfluenceActionSupport) context.get("action");

        // Without an action there is no web interface context to read, so the panel gets an empty
        // string instead of failing.
        if (action == null) {
            context.put("workflowSettingsHtml", "");
            return context;
        }

        WebInterfaceContext webInterfaceContext = action.getWebInterfaceContext();
        Space space = webInterfaceContext.getSpace();
        AbstractPage page = webInterfaceContext.getPage();
        if (page != null){
            fields.put("approvalsLabel", comalaI18nBean.getText("approvalsworkflow.approvals.name"));
            fields.put("statesLabel", comalaI18nBean.getText("approvalsworkflow.state.name"));
            fields.put("parametersLabel", comalaI18nBean.getText("brineren.awp.parameters.parameters.name"));
            fields.put("tasksLabel", comalaI18nBean.getText("adhoctasks.tasks.label"));
            // The published view is chosen by the mere presence of the releasedMode parameter; any
            // value counts as published.
            boolean published = webInterfaceContext.getParameter("releasedMode") != null;

            PageStatus pageStatus = this.workflowHandler.getPageStatus(page, published, false);
            if (pageStatus != null){
                // The status goes into a hidden div as the string from toAjsParams for scripts to
                // parse; a null status leaves the div out.
                html.append("<div id='workflow-page-status' style='display: none;'>").append(pageStatus.toAjsParams()).append("</div>\n");
            }

            // Workflows are looked up on the latest version of the page rather than on the page
            // object itself.
            PageWorkflows pageWorkflows = this.workflowAccessor.getPageWorkflows(page.getLatestVersion());
            // Sections are withheld only when all three hold: the page needs final approval, the
            // view is a draft, and the current user cannot see drafts. For example, a draft view
            // of such a page by a user without draft rights renders nothing, while its published
            // view still renders the sections.
            if (pageWorkflows != null && !(pageWorkflows.isRequiresFinalApproval() && !published &&
                    !workflowPermissionManager.canViewDrafts(page, AuthenticatedUserThreadLocal.get()))) {
                PageSectionsManager.PageSections pageSections = this.pageSectionsManager.renderPageSections(pageWorkflows, null, published);
                html.append("<div style='display: none;'>");
                html.append(pageSections.getHeader());
                html.append(pageSections.getFooter());
                html.append(pageSections.getTrialMessage());
                html.append("</div>");
            }

            // Set before the read-confirmation block, so this key is present even if that block
            // fails.
            fields.put(PAGE_HAS_WORKFLOW, Boolean.toString(workflowAccessor.hasWorkflowsOrApprovals(page)));

            try {
                // If loading throws ReadAckException, both read-confirmation keys are left out of
                // the fields and the error is only logged, so the panel still renders.
                ReadAckConfig config = readAckConfigManager.loadReadAckConfig(page, true);

                // True only when there is a config and a status whose state is final, whose view
                // is published, or which has no state name. For example, a config with a draft
                // view in a non-final state named Review gives "false".
                fields.put(PAGE_HAS_READ_ACK, Boolean.toString(config != null
                        && pageStatus != null && (pageStatus.isFinalState() || pageStatus.isPublishedView()
                || pageStatus.getStateName() == null)));
                // Unlike the flag above, this one ignores the status and instead needs the page's
                // workflows to be marked for read confirmation.
                fields.put(IS_PAGE_READ_ACK, Boolean.toString(config != null && pageWorkflows != null &&
                        pageWorkflows.isPageReadConfirmation()));
            } catch (ReadAckException e) {
                log.error("Couldn't retrieve Read Ack config from the page", e);
            }
        }

        // Both space keys are written only when the context has a space; otherwise those two
        // inputs are absent.
        if (space != null) {
            fields.put(SPACE_WORKFLOW_ALLOWED, Boolean.valueOf(workflowConfigurationManager.getConfiguration().isSpaceWorkflowsAllowed(space.getKey())).toString());
            fields.put(WORKFLOW_VERSION, workflowConfigurationManager.getWorkflowVersionNumber());
        }

        fields.put(DOC_ACTIONS_DASHBOARD_ENABLED, Boolean.toString(workflowConfigurationManager.isDocumentActionsDashboardEnabled()));
        fields.put(WORKFLOWS_APP_AVAILABILITY, Boolean.toString(workflowsFeatureManager.isWorkflowsApp()));
        fields.put(APPROVALS_APP_AVAILABILITY, Boolean.toString(workflowsFeatureManager.isApprovalsApp()));
        fields.put(WORKFLOWS_LITE_APP_AVAILABILITY, Boolean.toString(workflowsFeatureManager.isWorkflowsLiteApp()));

        // The license is an Option: with none installed, or with one whose isValid returns false,
        // the flag is "false".
        Option<PluginLicense> pluginLicense = pluginLicenseManager.getLicense();
        fields.put(IS_COMALA_APP_LICENSED, pluginLicense.isDefined()
                ? Boolean.toString(pluginLicense.get().isValid())
                : Boolean.toString(false));
        fields.put(PLUGIN_KEY, pluginLicenseManager.getPluginKey());

        fields.put(CW_SPACE_ADMIN, Boolean.toString(workflowPermissionManager.canAdministerSpace(
                space, AuthenticatedUserThreadLocal.get())));
        fields.put(CW_CONFLUENCE_ADMIN_GROUP, Boolean.toString(workflowPermissionManager.canAdministerConfluence(
                AuthenticatedUserThreadLocal.get())));
        fields.put(CW_CONFLUENCE_DATE_FORMAT, formatSettingsManager.getDateFormat());
        fields.put(CW_CONFLUENCE_TIME_FORMAT, formatSettingsManager.getTimeFormat());
        fields.put(CW_CONFLUENCE_DATETIME_FORMAT, formatSettingsManager.getDateTimeFormat());
        // Only the language part of the locale is kept, so a German locale for Austria yields
        // "de".
        fields.put(CW_CONFLUENCE_LOCALE, TimerUtils.getLocale(localeManager).getLanguage());
        fields.put(CW_SHOW_WORKFLOW_TRANSLATOR, Boolean.toString(workflowConfigurationManager
                .isWorkflowTranslatorEnabled()));

        // Each field becomes one hidden input. HashMap iteration order is unspecified, so the
        // inputs come out in no fixed order and must be found by id.
        if (fields.size() > 0) {
            html.append("<fieldset class=\"parameters hidden\">\n");
            for (String fieldName : fields.keySet())
                html.append("<input type=\"hidden\" id=\"").append(fieldName).append("\" value=\"").append(fields.get(fieldName)).append("\"/>\n");
            html.append("</fieldset>");
        }

        // Template output goes last, after the fieldset; if rendering fails it adds nothing.
        html.append(uiXTemplates());

        context.put("workflowSettingsHtml", html.toString());

        return context;
    }

    /**
     * Renders the ad hoc workflows Velocity template with the default macro context plus
     * workflowConfigurationManager, so the template can call that manager. Any exception,
     * including template errors the helper does not swallow, is logged and becomes an empty
     * string, so a broken template never stops the panel from rendering.
     */
    public String uiXTemplates() {
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();
        contextMap.put("workflowConfigurationManager", workflowConfigurationManager);

        try {
            return velocityHelperService.getRenderedTemplateWithoutSwallowingErrors("templates/adhocworkflows/vm/adhocworkflows.vm", contextMap);
        } catch (Exception e) {
            log.error("", e);
        }
        return "";
    }
}
