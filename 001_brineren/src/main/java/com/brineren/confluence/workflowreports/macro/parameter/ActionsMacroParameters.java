/*
 * Turns the raw macro parameter map for the actions report into a WorkflowActionsReportOptions
 * object, all inside the constructor. The constructor works in a fixed order. It resolves the
 * latest version of the rendering page, if there is one, and extracts report parameters from the
 * map entries through ActionsReportParameters. It then runs every mapper over every parameter,
 * then runs every validator, and only then builds the options. A MacroException from any validator
 * aborts construction, so an options object exists only for parameters that passed validation.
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
import com.brineren.confluence.workflowreports.macro.parameter.model.ActionsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ItemsPerPageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParentPageParameterValidator;
import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActionsMacroParameters extends MacroParameters {

    /**
     * Assigned once, at the end of the constructor, from the mapped and validated parameter list.
     * It is never reassigned afterwards.
     */
    private final WorkflowActionsReportOptions options;
    /**
     * Used only to supply the plugin key handed to each validator.
     */
    private final WorkflowsFeatureManager workflowsFeatureManager;
    private final UserAccessor userAccessor;
    /**
     * Passed only to the parent-page mapper.
     */
    private final PageManager pageManager;

    public ActionsMacroParameters(Map parameters, RenderContext renderContext, WorkflowsFeatureManager workflowsFeatureManager, UserAccessor userAccessor, PageManager pageManager) throws MacroException {
        super(parameters, renderContext);

        this.workflowsFeatureManager = workflowsFeatureManager;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;

        AbstractPage page = null;
        // The page stays null unless the render context is a PageContext with a page attached. In
        // that case the space and parent-page mappers receive null.
        if (renderContext instanceof PageContext && this.getAbstractPage() !=  null) {
            page = this.getAbstractPage().getLatestVersion();
        }


        // The list built here is the one that is mapped, then validated, then handed to the
        // options constructor, so all three steps work on the same parameter objects.
        final List<ReportParameter> reportParameters = ActionsReportParameters.getFiltersFrom(parameters.entrySet());

        // Mapping must run before validation, because the validators and the options constructor
        // read the parameters only after every mapper has been applied.
        applyParameterMappers(reportParameters, page);

        applyParametersValidators(reportParameters);

        this.options = new WorkflowActionsReportOptions(reportParameters);
    }

    private void applyParametersValidators(final List<ReportParameter> reportParameters) throws MacroException {
        final List<ParameterValidator> validators = new ArrayList<>();

        // A fresh validator list is built on each construction. Both validators get the plugin
        // key, and the items-per-page validator also gets the fixed literals 1 and 500.
        validators.add(new ItemsPerPageParameterValidator(1, 500, workflowsFeatureManager.getPluginKey()));
        validators.add(new ParentPageParameterValidator(workflowsFeatureManager.getPluginKey()));

        // Loops parameter by parameter and, for each one, through the validators in list order.
        // The first MacroException stops both loops and propagates out of the constructor.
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

        // Mappers run in this list order for every parameter, so the defaults mapper always comes
        // before the space, columns, parent-page, field-list, string-list and username mappers.
        mappers.add(new DefaultValuesParameterMapper());
        mappers.add(new SpaceParameterMapper(page));
        mappers.add(new ColumnsParameterMapper());
        mappers.add(new ParentPageParameterMapper(pageManager, page));
        mappers.add(new FieldListParameterMapper());
        mappers.add(new StringListParameterMapper());
        mappers.add(new UsernameParameterMapper(userAccessor));

        for( ReportParameter param : reportParameters )
        {
            // Nothing returned from map is kept here, so any change a mapper makes has to be made
            // on the parameter object itself.
            mappers.forEach( (mapper) -> mapper.map( param ) );
        }
    }

    /**
     * Returns the instance built in the constructor, the same one on every call.
     */
    public WorkflowActionsReportOptions getWorkflowActionsReportOptions() {
        return this.options;
    }
}
