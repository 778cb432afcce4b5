package com.brineren.confluence.workflow.rest.accessor;

import com.brineren.confluence.workflow.rest.model.WorkflowMarkupResponse;
import com.brineren.workflow.WorkflowException;

/**
 * Parses workflow markup into a basic workflow mark up response
 */
@Deprecated
public interface WorkflowMarkupConverter
{
    /**
     * Parses markup into rest
     *
     * @param markup the markup to parse
     * @return the rest response
     */
    WorkflowMarkupResponse parseWorkflow(String markup) throws WorkflowException;
}
