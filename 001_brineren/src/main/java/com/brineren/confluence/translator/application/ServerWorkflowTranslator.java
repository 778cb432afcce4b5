/*
 * Spring component that translates a command's server workflow by wrapping its map in a
 * ServerWorkflow and returning that object's toCloud result. It holds no state of its own, and the
 * map is handed on as is, so transition maps inside it may be edited.
 */
package com.brineren.confluence.translator.application;

import com.brineren.confluence.translator.domain.CloudTranslation;
import com.brineren.confluence.translator.domain.ServerWorkflow;
import com.brineren.confluence.translator.domain.WorkflowTranslator;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ServerWorkflowTranslator implements WorkflowTranslator {

    @Override
    public CloudTranslation handle(ServerWorkflowCommand command) {
        return ServerWorkflow.builder().workflow(command.getWorkflow()).build().toCloud();
    }
}
