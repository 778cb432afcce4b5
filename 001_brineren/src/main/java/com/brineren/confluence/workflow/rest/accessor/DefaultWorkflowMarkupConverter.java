/*
 * Turns workflow markup into a REST response by parsing it with the injected parser and running
 * the single registered expander for the "workflow" section. When the parser returns null, no
 * response is built and null is returned. A WorkflowException from the parser reaches the caller
 * unchanged.
 */
package com.brineren.confluence.workflow.rest.accessor;

import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.parser.WorkflowParser;
import com.brineren.confluence.workflow.rest.expander.AbstractExpandersHandler;
import com.brineren.confluence.workflow.rest.expander.markup.WorkflowMarkupExpander;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupRequest;
import com.brineren.confluence.workflow.rest.model.WorkflowMarkupResponse;
import com.brineren.workflow.WorkflowException;

import org.springframework.stereotype.Component;

/**
 * Allows for workflow markup to be converted into rest.
 */
@Component
@Deprecated
public class DefaultWorkflowMarkupConverter extends AbstractExpandersHandler<WorkflowMarkupRequest, WorkflowMarkupResponse> implements WorkflowMarkupConverter
{
    private final WorkflowParser workflowParser;

    public DefaultWorkflowMarkupConverter(WorkflowParser workflowParser)
    {
        this.workflowParser = workflowParser;
        // This is the only expander registered, so "workflow" is the only section expand() can
        // fill here.
        addExpander(new WorkflowMarkupExpander());
    }

    /**
     * Parses a workflow for the UI
     *
     * @param markup the mark up
     * @return the response
     */
    @Override
    public WorkflowMarkupResponse parseWorkflow(String markup) throws WorkflowException
    {
        Workflow workflow = workflowParser.parseWorkflow(markup);
        if (workflow == null)
        {
            return null;
        }
        final WorkflowMarkupResponse response = new WorkflowMarkupResponse();
        //always expand the workflow
        expand(response, new WorkflowMarkupRequest(workflow), "workflow");
        return response;
    }

}
