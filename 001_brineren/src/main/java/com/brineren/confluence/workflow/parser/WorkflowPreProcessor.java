package com.brineren.confluence.workflow.parser;

import com.brineren.confluence.states.StateException;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Finishes a workflow once its elements are in place: derives the implicit transitions and state
 * selections of its states and checks that every state they refer to exists. A fault is kept as
 * the workflow's error message and thrown.
 */
@Component
public class WorkflowPreProcessor {
    private static final Logger log = LoggerFactory.getLogger(WorkflowPreProcessor.class);

    public void process(Workflow workflow) throws WorkflowException {
        try {
            workflow.getStatesContainer().initialize(workflow.isAdhoc());
        } catch (StateException | RuntimeException e) {
            log.debug("workflow {} is not valid: {}", workflow.getName(), e.getMessage());
            String message = e.getMessage() == null ? e.toString() : e.getMessage();
            workflow.setErrorMessage(workflow.getErrorMessage() == null ? message : workflow.getErrorMessage() + "\n" + message);
            throw new WorkflowException(message);
        }
    }
}
