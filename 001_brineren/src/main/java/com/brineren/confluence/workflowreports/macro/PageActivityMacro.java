/*
 * Renders the workflow activity report of a page, with separate switches to hide edits, comments,
 * states and tasks. ReportOptions parses the parameters and render context into flags, a template
 * choice and an entry limit, then yields the ActivityReportOptions that the activity manager uses
 * to build the entry list. The page being reported on must resolve; otherwise a localized error
 * box is returned instead. Entries, options and configuration values go into a Velocity context,
 * which is rendered with either the page template or the shorter email template.
 */
package com.brineren.confluence.workflowreports.macro;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.macros.actions.SendEmailMacro;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.macros.templates.NoBodyBaseMacro;
import com.brineren.confluence.workflowreports.ActivityManager;
import com.brineren.confluence.workflowreports.ReportDateFormatter;
import com.brineren.confluence.workflowreports.model.ActivityReportEntry;
import com.brineren.confluence.workflowreports.model.ActivityReportOptions;
import com.opensymphony.xwork2.ActionContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageActivityMacro extends NoBodyBaseMacro implements Macro {
    private static final Logger log = LoggerFactory.getLogger(PageActivityMacro.class);
    private ActivityManager activityManager;

    private WorkflowConfigurationManager workflowConfigurationManager;
    private ReportDateFormatter dateFormatter;
    private WorkflowsFeatureManager workflowsFeatureManager;
    private ComalaI18nBean comalaI18nBean;
    private BootstrapManager bootstrapManager;

    /**
     * Chosen per render in ReportOptions: email output gets EMAIL_TEMPLATE, and every other output
     * gets this default.
     */
    private static final String DEFAULT_TEMPLATE = "templates/reports/activity/activity.vm";
    private static final String EMAIL_TEMPLATE = "templates/reports/activity/activityemail.vm";

    public PageActivityMacro() {
    }

    public String execute(Map<String, String> parameters, String body, ConversionContext context) throws MacroExecutionException {
        try {
            // Copies the conversion context's release-view marker into the parameters so
            // ReportOptions can detect the published view from the parameters; this writes into
            // the caller's map.
            if (context.getProperty("releaseview") != null) {
                parameters.put("releaseview", context.getPropertyAsString("releaseview"));
            }
            return execute(parameters, context.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e);
        }
    }

    public Macro.BodyType getBodyType() {
        return Macro.BodyType.NONE;
    }

    public Macro.OutputType getOutputType() {
        return Macro.OutputType.BLOCK;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public String execute(Map parameters, RenderContext renderContext) throws MacroException {
        ReportOptions options = new ReportOptions(parameters, renderContext);
        ActivityReportOptions reportOptions = options.getReportOptions();
        AbstractPage page = options.getAbstractPage();
        // Without a resolved page no report can be built, so a heading and message looked up under
        // the plugin key are rendered as an error box.
        if (page == null) {
            return renderErrorMessage(comalaI18nBean.getText(workflowsFeatureManager.getPluginKey() + ".pageactivity.error.heading"),
                    comalaI18nBean.getText(workflowsFeatureManager.getPluginKey() + ".pageactivity.error.params.noPage"));
        }
        // reportOptions carries ordering, the hidden entry kinds and the entry limit into the
        // activity manager.
        List<ActivityReportEntry> report = activityManager.getActivityReport(options.getAbstractPage(), reportOptions);
        Map<String, Object> context = new HashMap<>();
        context.put("activityReportEntries", report);
        context.put("bootstrapManager", bootstrapManager);
        context.put("page", getAbstractPage(renderContext));
        context.put("options", reportOptions);
        context.put("pdf", options.pdf);
        // The display selector is always hidden for this macro.
        context.put("hideDisplaySelector", true);
        context.put("reportDateFormatter", dateFormatter);
        context.put("workflowLogo", workflowConfigurationManager.getConfiguration().getWorkflowLogo());
        context.put("workflowAuthor", workflowConfigurationManager.getConfiguration().getWorkflowAuthor());
        return renderTemplate(context, options.template);
    }

    protected String renderErrorMessage(String header, String message) {
        // The message is HTML-escaped before it is placed in the AUI error markup.
        return "<div class=\"aui-message aui-message-error\">\n    <p class=\"title\">\n        <strong>" + header + "</strong>\n    </p>\n    <p>" + StringEscapeUtils.escapeHtml4(message) + "</p>\n</div>\n";
    }

    /**
     * Field initializers run after the MacroParameters constructor, so getFlag already sees the
     * parsed parameters. Each flag accepts both lower-case and camel-case parameter names.
     */
    public class ReportOptions extends MacroParameters {
        boolean ascending = getFlag(new String[]{"ascending"});
        boolean hideEdits = getFlag(new String[]{"hideedits", "hideEdits"});
        boolean hideComments = getFlag(new String[]{"hidecomments", "hideComments"});
        boolean hideStates = getFlag(new String[]{"hidestates", "hideStates"});
        boolean hideTasks = getFlag(new String[]{"hidetasks", "hideTasks"});
        boolean email;
        boolean pdf;
        String template;
        int maxEntries;

        boolean publishedView;

        /**
         * "hideheader" is accepted as a third spelling.
         */
        boolean hideHeading = getFlag(new String[]{"hideheading", "hideHeading", "hideheader"});

        private ReportOptions(Map parameters, RenderContext renderContext) throws MacroException {
            super(parameters, renderContext);
            // Email mode is forced either by an explicit flag or when the macro renders inside a
            // send-email body.
            email = getFlag(new String[]{"email", "eMail"}) || SendEmailMacro.isEmailBody(renderContext);
            final String outputType = renderContext.getOutputType();
            // A null or blank output type counts as non-PDF; the comparison ignores case, so "PDF"
            // also matches.
            pdf = StringUtils.isNotBlank(outputType) ? outputType.equalsIgnoreCase("pdf") : false;
            if (email) {
                template = EMAIL_TEMPLATE;
            } else {
                template = DEFAULT_TEMPLATE;
            }
            // For example, an email report with no max parameter shows at most 3 entries, while a
            // page view is effectively unlimited at Integer.MAX_VALUE. Any of the four max
            // parameter names overrides either default.
            final int defaultMax = email ? 3 : Integer.MAX_VALUE; // limit entries on email reports
            maxEntries = getInt(new String[]{"max", "maxentries", "entries", "maxEntries"}, defaultMax);
            // Published view holds if the current action is releaseview, if the action context
            // carries a releaseview value, or if the parameters do (as copied in the
            // ConversionContext execute).
            publishedView = "releaseview".equals(ActionContext.getContext().getActionName()) ||  ActionContext.getContext().get("releaseview") != null || parameters.get("releaseview") != null;
        }

        /**
         * The PDF flag and template stay on ReportOptions. Only ordering, the hide flags, the
         * heading flag, the entry limit and the published-view flag reach the report options.
         */
        public ActivityReportOptions getReportOptions() {
            ActivityReportOptions options = new ActivityReportOptions(ascending, hideEdits, hideComments, hideStates,
                    hideTasks, hideHeading, maxEntries);
            options.setPublishView(publishedView);
            return options;
        }
    }

    public void setActivityManager(ActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    public void setWorkflowConfigurationManager(WorkflowConfigurationManager workflowConfigurationManager) {
        this.workflowConfigurationManager = workflowConfigurationManager;
    }

    /**
     * Builds the date formatter on the first call only; any locale manager passed later is
     * ignored.
     */
    public void setLocaleManager(LocaleManager localeManager)
    {
        if (dateFormatter==null)
        {
            dateFormatter = new ReportDateFormatter(localeManager);
        }
    }
    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    public void setComalaI18nBean(ComalaI18nBean comalaI18nBean) {
        this.comalaI18nBean = comalaI18nBean;
    }

    public void setBootstrapManager(BootstrapManager bootstrapManager) {
        this.bootstrapManager = bootstrapManager;
    }

}
