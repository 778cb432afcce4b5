/*
 * Copies a page's workflow content property into a document report. The JSON is bound to the
 * workflow property model. Its name, flags, current state details, due date and last final version
 * fields are then set on the report one by one. Other keys are ignored.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.dataextractor.model.WorkflowsContentPropertyModel;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The workflow property: workflow name, flags, current state (with colour, start and who started it), due date and
 * the last final version.
 */
public class WorkflowsMapper implements DocumentReportJsonPropertyMapper {
    private static final Logger log = LoggerFactory.getLogger(WorkflowsMapper.class);

    /**
     * Unknown fields are ignored, so stored JSON with more fields than the model still binds.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Override
    public void map(String key, String json, WorkflowsReportData data) {
        if (!JsonContentPropertiesKeys.WORKFLOWS_CONTENT_PROPERTY_KEY.equals(key)) {
            return;
        }
        WorkflowsContentPropertyModel model;
        try {
            model = objectMapper.readValue(json, WorkflowsContentPropertyModel.class);
        } catch (Exception e) {
            // On unreadable JSON nothing is set, and the report keeps whatever workflow fields it
            // already had.
            log.warn("Cannot map the workflow property {}", json, e);
            return;
        }
        // Each model field is passed on as is. A field absent from the JSON arrives as whatever
        // the model holds by default.
        data.setWorkflowName(model.workflowName);
        data.setHasWorkflow(model.hasWorkflow);
        data.setHasApprovals(model.hasApprovals);
        data.setHasTasks(model.hasTasks);
        data.setIsFinal(model.isFinal);
        data.setCurrentState(model.currentState);
        data.setCurrentStateColour(model.currentStateColour);
        data.setCurrentStateStartedBy(model.currentStateStartedBy);
        data.setCurrentStateStartedByInfo(model.currentStateStartedByInfo);
        data.setCurrentStateStart(model.currentStateStart);
        data.setDueDate(model.dueDate);
        data.setLastFinalVersionId(model.lastFinalVersionId);
        data.setLastFinalVersionNumber(model.lastFinalVersionNumber);
        data.setLastFinalVersionDate(model.lastFinalVersionDate);
    }
}
