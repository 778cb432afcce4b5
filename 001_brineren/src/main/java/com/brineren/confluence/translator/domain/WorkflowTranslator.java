/*
 * Defines the contract for turning a server workflow command into a cloud translation.
 */
package com.brineren.confluence.translator.domain;

import com.brineren.confluence.translator.application.ServerWorkflowCommand;

public interface WorkflowTranslator {

    CloudTranslation handle(ServerWorkflowCommand command);
}
