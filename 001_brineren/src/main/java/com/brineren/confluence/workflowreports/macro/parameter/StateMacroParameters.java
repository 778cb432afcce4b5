/*
 * Converts the state report macro's parameter map into a WorkflowStatesReportOptions object during
 * construction. StateReportParameters extracts the report parameters from the raw map entries. The
 * longest mapper chain of the report parameter classes, including sort and sort-order mappers,
 * then runs over each parameter, with the latest version of the current page when one exists.
 * Next, items-per-page, state columns and parent-page validators check each parameter. Only after
 * all checks pass is the options object created, and construction fails with a MacroException
 * otherwise.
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
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SortOrderParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SortParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.SpaceParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.StringListParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.mappers.UsernameParameterMapper;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ItemsPerPageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.ParentPageParameterValidator;
import com.brineren.confluence.workflowreports.macro.parameter.validators.StatesReportColumnsValidator;
import com.brineren.confluence.workflowreports.model.WorkflowStatesReportOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StateMacroParameters extends MacroParameters {
    
    /**
     * Final, and assigned only after mapping and validation both complete without an exception.
     */
    private final WorkflowStatesReportOptions options;
    /**
     * Its only use is providing the plugin key to each validator.
     */
    private final WorkflowsFeatureManager workflowsFeatureManager;
    /**
     * Given only to the username mapper.
     */
    private final UserAccessor userAccessor;
    /**
     * Given only to the parent-page mapper.
     */
    private final PageManager pageManager;

    public StateMacroParameters(Map parameters, RenderContext renderContext, WorkflowsFeatureManager workflowsFeatureManager, UserAccessor userAccessor, PageManager pageManager) throws MacroException {
        super(parameters, renderContext);

        this.workflowsFeatureManager = workflowsFeatureManager;
        this.userAccessor = userAccessor;
        this.pageManager = pageManager;

        AbstractPage page = null;
        // Both conditions must hold. If the context is not a PageContext, or it has no page, the
        // space and parent-page mappers are handed null.
        if (renderContext instanceof PageContext && this.getAbstractPage() !=  null) {
            page = this.getAbstractPage().getLatestVersion();
        }


        // Parameters come from the map's entry set. This one list is mapped, validated and finally
        // passed to the options constructor.
        final List<ReportParameter> reportParameters = StateReportParameters.getFiltersFrom(parameters.entrySet());

        applyParameterMappers(reportParameters, page);

        // Runs only after the mappers, so validators see values that have already been mapped,
        // including those from the sort and sort-order mappers.
        applyParametersValidators(reportParameters);

        this.options = new WorkflowStatesReportOptions(reportParameters);
    }

    private void applyParametersValidators(final List<ReportParameter> reportParameters) throws MacroException {
        final List<ParameterValidator> validators = new ArrayList<>();

        // The three validators share the plugin key. The items-per-page validator additionally
        // gets the fixed values 1 and 500, the same literals the other report parameter classes
        // pass.
        validators.add(new ItemsPerPageParameterValidator(1, 500, workflowsFeatureManager.getPluginKey()));
        validators.add(new StatesReportColumnsValidator(workflowsFeatureManager.getPluginKey()));
        validators.add(new ParentPageParameterValidator(workflowsFeatureManager.getPluginKey()));

        // Each parameter is checked by every validator in order. A MacroException from any check
        // ends both loops at once and makes the constructor throw.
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

        // Every parameter passes through these mappers in exactly this order. The sort mapper runs
        // before the sort-order mapper, and both run after the columns mapper and before the
        // parent-page mapper.
        mappers.add(new DefaultValuesParameterMapper());
        mappers.add(new SpaceParameterMapper(page));
        mappers.add(new ColumnsParameterMapper());
        mappers.add(new SortParameterMapper());
        mappers.add(new SortOrderParameterMapper());
        mappers.add(new ParentPageParameterMapper(pageManager, page));
        mappers.add(new FieldListParameterMapper());
        mappers.add(new StringListParameterMapper());
        mappers.add(new UsernameParameterMapper(userAccessor));

        for( ReportParameter param : reportParameters )
        {
            // Whatever map returns is discarded, so a mapper's work has to show up on the
            // parameter object itself.
            mappers.forEach( (mapper) -> mapper.map( param ) );
        }
    }

    /**
     * Hands back the single options instance built in the constructor.
     */
    public WorkflowStatesReportOptions getWorkflowStatesReportOptions() {
        return this.options;
    }
}
