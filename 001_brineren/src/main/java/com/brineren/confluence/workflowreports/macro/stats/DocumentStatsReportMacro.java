/*
 * Renders a document statistics report as an inline macro without a body. Both execute entry
 * points build a Parameters object, which parses the raw macro map into report parameters.
 * Parameters then runs those through value mappers and then the parent-page validator, and wraps
 * the result in report options. The stats report manager builds the report from those options, and
 * a Velocity template renders it with the license status message. The managers come in through
 * setters and must be set before execute is called.
 */
package com.brineren.confluence.workflowreports.macro.stats;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.RenderMode;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.license.AdhocWorkflowsLicenseManager;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflow.macros.templates.NoBodyBaseMacro;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.DefaultValuesParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.ParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.ParentPageParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SpaceParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.StringListParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.stats.StatsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParentPageParameterValidator;
import com.brineren.confluence.workflowreports.manager.stats.DocumentStatsReportManager;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReport;
import com.brineren.confluence.workflowreports.model.stats.DocumentStatsReportOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentStatsReportMacro extends NoBodyBaseMacro implements Macro {

    private final static Logger log = LoggerFactory.getLogger(DocumentStatsReportMacro.class);

    private AdhocWorkflowsLicenseManager licenseManager;
    private WorkflowsFeatureManager workflowsFeatureManager;
    private DocumentStatsReportManager documentStatsReportManager;
    /**
     * The page manager is passed to the parent-page mapper, so it must be available before any
     * report parameters are built.
     */
    @ComponentImport
    private PageManager pageManager;

    private static final String STATS_TEMPLATE = "/templates/reports/document-stats-report.vm";

    @Override
    public String execute(Map<String, String> parameters, String body, ConversionContext conversionContext) throws MacroExecutionException {
        try {
            // The newer macro entry point reuses the older one by passing its page context. A
            // MacroException is rewrapped with its message and cause, because this signature
            // allows only MacroExecutionException.
            return execute(parameters, conversionContext.getPageContext());
        } catch (MacroException e) {
            throw new MacroExecutionException(e.getMessage(), e);
        }
    }

    @Override
    public String execute(Map params, RenderContext renderContext) throws MacroException {
        // Parsing, mapping and validation all happen inside this constructor, so an invalid
        // parameter throws here before any report is built.
        Parameters options = new DocumentStatsReportMacro.Parameters(params, renderContext);
        // Starts from Confluence's default Velocity context, then adds the report and the license
        // message under the names the template uses.
        Map<String, Object> contextMap = MacroUtils.defaultVelocityContext();

        DocumentStatsReport documentStatsReport = this.documentStatsReportManager.createReport(options.getDocumentStatsReportOptions());

        contextMap.put("documentStatsReport", documentStatsReport);
        contextMap.put("workflowLicenseMessageHtml", getWorkflowLicenseMessageHtml());
        return super.renderTemplate(contextMap, STATS_TEMPLATE);
    }

    /**
     * Needs the license manager to have been set through its setter before rendering.
     */
    public String getWorkflowLicenseMessageHtml() {
        return licenseManager.getLicenseStatus().getMessageHtml();
    }


    public void setLicenseManager(AdhocWorkflowsLicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    public void setDocumentStatsReportManager(DocumentStatsReportManager documentStatsReportManager) {
        this.documentStatsReportManager = documentStatsReportManager;
    }

    public void setPageManager(PageManager pageManager) {
        this.pageManager = pageManager;
    }

    public void setWorkflowsFeatureManager(WorkflowsFeatureManager workflowsFeatureManager) {
        this.workflowsFeatureManager = workflowsFeatureManager;
    }

    /**
     * The old-style flags and the newer body and output types agree: no body and inline output.
     */
    @Override
    public boolean hasBody() {
        return false;
    }

    @Override
    public RenderMode getBodyRenderMode() {
        return RenderMode.NO_RENDER;
    }

    @Override
    public boolean isInline() {
        return true;
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.INLINE;
    }

    /**
     * An inner class, so it can reach the enclosing macro's page manager and feature manager when
     * it builds mappers and validators.
     */
    protected class Parameters extends MacroParameters {

        private final DocumentStatsReportOptions documentStatsReportOptions;

        public DocumentStatsReportOptions getDocumentStatsReportOptions() {
            return this.documentStatsReportOptions;
        }

        public Parameters(Map parameters, RenderContext renderContext) throws MacroException {
            super(parameters, renderContext);

            // The page stays null outside a page context or when no page is attached. Otherwise
            // the latest version is used, so mappers start from the current page.
            AbstractPage page = null;
            if (renderContext instanceof PageContext && getAbstractPage() != null)
                page = getAbstractPage().getLatestVersion();

            // Parse to Report Parameters
            List<ReportParameter> reportParameters = StatsReportParameters.getFiltersFrom(parameters.entrySet());

            // Mapping runs before validation, so validators check values as the mappers left them.
            applyParameterMappers(reportParameters, page);
            applyParametersValidators(reportParameters);

            // The options wrap the same list the mappers changed in place and the validators then
            // accepted.
            this.documentStatsReportOptions = new DocumentStatsReportOptions(reportParameters);
        }

        private void applyParameterMappers(List<ReportParameter> reportParameters, AbstractPage originalPage) {
            List<ParameterMapper> mappers = new ArrayList<>();

            mappers.add(new DefaultValuesParameterMapper());
            mappers.add(new SpaceParameterMapper(originalPage));
            mappers.add(new ParentPageParameterMapper(pageManager, originalPage));
            mappers.add(new StringListParameterMapper());

            // For each parameter, the mappers run in the order they were added: defaults, space,
            // parent page, then string list. A later mapper therefore sees any change made by an
            // earlier one.
            for (ReportParameter param : reportParameters) {
                mappers.forEach(mapper -> mapper.map(param));
            }
        }

        private void applyParametersValidators(List<ReportParameter> reportParameters) throws MacroException {
            List<ParameterValidator> validators = new ArrayList<>();
            // Only the parent-page validator is registered, so other parameters are not range- or
            // column-checked here.
            validators.add(new ParentPageParameterValidator(workflowsFeatureManager.getPluginKey()));
            for (ReportParameter parameter : reportParameters) {
                for (ParameterValidator validator : validators) {
                    // The boolean result is ignored because a failing validator throws. The first
                    // invalid parameter stops the loop and aborts rendering.
                    validator.validate(parameter);
                }
            }
        }

    }
}
