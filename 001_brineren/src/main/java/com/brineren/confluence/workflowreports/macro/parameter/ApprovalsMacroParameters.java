/*
 * Builds a WorkflowApprovalsReportOptions from the approvals report macro's parameter map while
 * the object is being constructed. ApprovalsReportParameters first turns the map entries into a
 * list of report parameters. A chain of mappers then runs over every parameter, using the latest
 * version of the current page when one is available. Three validators then check every parameter.
 * Only when no validator throws a MacroException are the options created, and they are exposed
 * read-only through the getter.
 */
package com.brineren.confluence.workflowreports.macro.parameter;

import com.atlassian.confluence.pages.AbstractPage;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.renderer.PageContext;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.license.WorkflowsFeatureManager;
import com.brineren.confluence.workflow.macros.templates.MacroParameters;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.ColumnsParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.DefaultValuesParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.FieldListParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.ParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.ParentPageParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SpaceParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.StringListParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.UsernameParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ApprovalsReportColumnsValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ItemsPerPageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParentPageParameterValidator;
import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ApprovalsMacroParameters extends MacroParameters {
    /**
     * Set exactly once, as the last step of the constructor. It exists only if every validator
     * accepted the mapped parameters.
     */
    private final WorkflowApprovalsReportOptions options;
    /**
     * Used only for its plugin key, which is passed to each validator.
     */
    private final WorkflowsFeatureManager workflowsFeatureManager;
    /**
     * Passed only to the username mapper.
     */
    private final UserAccessor userAccessor;
    /**
     * Passed only to the parent-page mapper.
     */
    private final PageManager pageManager;

    public ApprovalsMacroParameters(Map parameters, RenderContext renderContext, WorkflowsFeatureManager workflowsFeatureManager, UserAccessor userAccessor, PageManager pageManager) throws MacroException {
        super(parameters, renderContext);

        this.workflowsFeatureManager = workflowsFeatureManager;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;

        AbstractPage page = null;
        // A page is resolved only for a PageContext that has a page. Any other context leaves page
        // null for the space and parent-page mappers.
        if (renderContext instanceof PageContext && this.getAbstractPage() !=  null) {
            // Takes the latest version of the page, so mappers work against the current page even
            // if another version of it is being rendered.
            page = this.getAbstractPage().getLatestVersion();
        }


        // The same list objects flow through mapping, validation and the options constructor.
        // Nothing is copied between the steps.
        final List<ReportParameter> reportParameters = ApprovalsReportParameters.getFiltersFrom(parameters.entrySet());

        applyParameterMappers(reportParameters, page);

        // Validation runs after mapping, so the validators check the mapped values rather than the
        // raw strings from the macro map.
        applyParametersValidators(reportParameters);

        this.options = new WorkflowApprovalsReportOptions(reportParameters);
    }

    private void applyParametersValidators(final List<ReportParameter> reportParameters) throws MacroException {
        final List<ParameterValidator> validators = new ArrayList<>();

        // Unlike the actions report, the approvals report adds a columns validator between the
        // items-per-page and parent-page checks. Each validator receives the plugin key, and the
        // items-per-page validator also receives the literals 1 and 500.
        validators.add(new ItemsPerPageParameterValidator(1, 500, workflowsFeatureManager.getPluginKey()));
        validators.add(new ApprovalsReportColumnsValidator(workflowsFeatureManager.getPluginKey()));
        validators.add(new ParentPageParameterValidator(workflowsFeatureManager.getPluginKey()));

        // The outer loop is over parameters and the inner loop over validators. The first
        // validator to throw ends everything, and the MacroException leaves the constructor.
        for (ReportParameter parameter : reportParameters)
        {
            for( ParameterValidator validator : validators )
            {
                validator.validate(parameter);
            }
        }
    }

    private void applyParameterMappers(final List<ReportParameter> reportParameters, AbstractPage page) {
        final List<ParameterMapper> mappers = new ArrayList<>();

        // The list order is the order in which mappers are applied to each parameter, starting
        // with the defaults mapper and ending with the username mapper.
        mappers.add(new DefaultValuesParameterMapper());
        mappers.add(new SpaceParameterMapper(page));
        mappers.add(new ColumnsParameterMapper());
        mappers.add(new ParentPageParameterMapper(pageManager, page));
        mappers.add(new FieldListParameterMapper());
        mappers.add(new StringListParameterMapper());
        mappers.add(new UsernameParameterMapper(userAccessor));

        for( ReportParameter param : reportParameters )
        {
            // The mappers are applied one parameter at a time. Because map's outcome is not stored
            // here, a mapper can only take effect by changing the parameter it is given.
            mappers.forEach( (mapper) -> mapper.map( param ) );
        }
    }

    /**
     * Returns the options object created in the constructor; no new object is built per call.
     */
    public WorkflowApprovalsReportOptions getWorkflowApprovalsReportOptions() {
        return this.options;
    }
}
