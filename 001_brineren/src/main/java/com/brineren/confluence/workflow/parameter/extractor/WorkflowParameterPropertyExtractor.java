/*
 * Produces two JSON strings for the data extractor. getJsonOf asks the workflow accessor for the
 * page's workflows, gets their parameters from the parameter manager, and maps each parameter's
 * name to its value. getCurrentWorkflowParameterModelVersionJson serializes the current model
 * version. Both go through serialize, which turns any failure into a log entry and an empty
 * string.
 */
package com.brineren.confluence.workflow.parameter.extractor;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.dataextractor.model.version.WorkflowParameterContentPropertyModelVersion;
import com.brineren.confluence.workflow.InternalWorkflowParameterManager;
import com.brineren.confluence.workflow.WorkflowAccessor;
import com.brineren.workflow.model.WorkflowParameter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Builds the JSON for a page's workflow parameters: one member per parameter of the page's
 * workflows, named after the parameter, holding its value on the page (null when it has none).
 */
@Component
public class WorkflowParameterPropertyExtractor {

    private static final Logger log = LoggerFactory.getLogger(WorkflowParameterPropertyExtractor.class);

    private final WorkflowAccessor workflowAccessor;
    private final InternalWorkflowParameterManager workflowParameterManager;
    private final ObjectMapper mapper = new ObjectMapper();

    public WorkflowParameterPropertyExtractor(WorkflowAccessor workflowAccessor, InternalWorkflowParameterManager workflowParameterManager) {
        this.workflowAccessor = workflowAccessor;
        this.workflowParameterManager = workflowParameterManager;
    }

    public String getJsonOf(AbstractPage page) {
        // LinkedHashMap keeps the manager's order. If two parameters share a name, the later value
        // wins but keeps the first one's position.
        Map<String, String> parameters = new LinkedHashMap<>();
        for (WorkflowParameter parameter : workflowParameterManager.getPageWorkflowParameters(workflowAccessor.getPageWorkflows(page))) {
            parameters.put(parameter.getName(), parameter.getValue());
        }
        return serialize(parameters);
    }

    public String getCurrentWorkflowParameterModelVersionJson() {
        // Same serialization path as getJsonOf, with the same empty-string result on failure.
        return serialize(WorkflowParameterContentPropertyModelVersion.getCurrentVersion());
    }

    /**
     * A serialization failure is logged and gives an empty string.
     */
    private <T> String serialize(T data) {
        try {
            return mapper.writeValueAsString(data);
        } catch (Exception e) {
            // Logs only the data's simple class name. The result is "", not "{}", so callers get a
            // string that is not valid JSON.
            log.error("{} could not be serialized", data == null ? "" : data.getClass().getSimpleName(), e);
            return "";
        }
    }
}
