/*
 * Shows the item only when a page carries an ad hoc workflow with at least one parameter editable
 * at page level. shouldDisplay walks a chain: the page is present, adhocWorkflowManager reports a
 * workflow, the accessor returns the page's workflows, and the parameter manager builds their
 * parameters. A final scan then looks for a page-editable flag. A failed step or a
 * WorkflowException along the way hides the item.
 */
package com.brineren.confluence.adhoc.action.condition;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.adhoc.AdhocWorkflowManager;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.PageWorkflows;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.confluence.workflow.WorkflowConfigurationManager;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.model.PageWorkflowParameters;
import com.brineren.confluence.workflow.permissions.WorkflowPermissionManager;
import com.brineren.confluence.workflowcontainer.WorkflowContainerManager;
import com.brineren.workflow.model.WorkflowParameter;

import java.util.Map;

public class HasPageEditableWorkflowParametersCondition extends AbstractPageWorkflowCondition {
    private final WorkflowAccessor workflowAccessor;
    private final InternalWorkflowParameterManager workflowParameterManager;

    public HasPageEditableWorkflowParametersCondition(WorkflowContainerManager workflowContainerManager,
                                            AdhocWorkflowManager adhocWorkflowManager,
                                            WorkflowConfigurationManager workflowConfigurationManager,
                                            WorkflowPermissionManager workflowPermissionManager,
                                            WorkflowAccessor workflowAccessor,
                                            InternalWorkflowParameterManager workflowParameterManager) {
        super(workflowContainerManager, adhocWorkflowManager, workflowConfigurationManager, workflowPermissionManager);
        this.workflowAccessor = workflowAccessor;
        this.workflowParameterManager = workflowParameterManager;
    }

    @Override
    public boolean shouldDisplay(Map<String, Object> context) {
        final AbstractPage page = getPage(context);
        if (page == null) {
            return false;
        }

        // Without an ad hoc workflow, the accessor and parameter lookups are skipped entirely.
        if (!adhocWorkflowManager.hasWorkflow(page)) {
            return false;
        }

        try {
            PageWorkflows pageWorkflows = workflowAccessor.getWorkflows(page);
            if (pageWorkflows == null) {
                return false;
            }

            // Parameters are derived from the workflows just fetched, so both lookups sit inside
            // the same try.
            PageWorkflowParameters workflowParameters = workflowParameterManager.getPageWorkflowParameters(pageWorkflows);
            return isAnyWorkflowParamPageEditable(workflowParameters);

        } catch (WorkflowException ignored) {
            // A WorkflowException from either lookup is swallowed and read as no editable
            // parameter, so the item is hidden instead of the exception propagating.
            return false;
        }
    }

    /**
     * Stops at the first page-editable parameter. For example, parameters [not editable, editable,
     * not editable] return true after two checks, and an empty set returns false.
     */
    private boolean isAnyWorkflowParamPageEditable(PageWorkflowParameters workflowParameters) {
        for (WorkflowParameter workflowParameter : workflowParameters) {
            if (workflowParameter.isPageEditable()) {
                return true;
            }
        }
        return false;
    }
}
