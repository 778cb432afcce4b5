package com.brineren.confluence.workflow.parser;

import com.atlassian.confluence.pages.Page;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.RenderContext;
import com.atlassian.renderer.WikiStyleRenderer;
import com.brineren.confluence.workflow.Workflow;
import com.brineren.confluence.workflow.WorkflowException;
import com.brineren.confluence.workflow.macros.WorkflowMacro;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Reads a workflow from its wiki markup. Parsing is rendering: the {workflow} macro and the
 * element macros inside it build the model while the markup renders (against a blank page), and
 * the pre-processor then finishes it. A workflow with faults is returned with its error message
 * set; markup without a {workflow} macro fails.
 */
@Component
public class WorkflowParser {
    private static final Logger log = LoggerFactory.getLogger(WorkflowParser.class);

    private final WikiStyleRenderer wikiStyleRenderer;
    private final WorkflowPreProcessor workflowPreProcessor;

    public WorkflowParser(@ComponentImport WikiStyleRenderer wikiStyleRenderer, WorkflowPreProcessor workflowPreProcessor) {
        this.wikiStyleRenderer = wikiStyleRenderer;
        this.workflowPreProcessor = workflowPreProcessor;
    }

    public Workflow parseWorkflow(String markup) throws WorkflowException {
        if (StringUtils.isBlank(markup)) {
            throw new WorkflowException("No workflow markup");
        }
        RenderContext renderContext = new Page().toPageContext();
        wikiStyleRenderer.convertWikiToXHtml(renderContext, markup);
        List<Workflow> workflows = WorkflowMacro.getWorkflows(renderContext);
        if (workflows.isEmpty()) {
            throw new WorkflowException("The markup holds no workflow macro");
        }
        Workflow workflow = workflows.get(0);
        workflow.setWorkflowMarkup(markup);
        if (workflow.getErrorMessage() == null) {
            try {
                workflowPreProcessor.process(workflow);
            } catch (WorkflowException e) {
                // kept as the workflow's error message by the pre-processor
                log.debug("workflow {}: {}", workflow.getName(), e.getMessage());
            }
        }
        return workflow;
    }
}
