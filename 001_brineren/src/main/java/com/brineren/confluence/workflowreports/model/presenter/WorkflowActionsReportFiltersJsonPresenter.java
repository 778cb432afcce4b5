/*
 * Serializes the state names and the space workflows of a WorkflowReportFilters into two JSON
 * strings for the actions report. present reads both values on every call and maps them to fixed
 * keys. A null value or a serialization failure yields the empty string instead of an exception;
 * the failure is logged by message only.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.WorkflowReportFilters;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowActionsReportFiltersJsonPresenter implements MacroParametersPresenter {
    private final static Logger log = LoggerFactory.getLogger(WorkflowActionsReportFiltersJsonPresenter.class);
    public static final String ACTIONS_FILTER_KEY = "reportActionsFilter";
    /**
     * Same key value as the workflow key of the other filter presenters, so that entry is read the
     * same way for every report.
     */
    public static final String WORKFLOW_FILTER_KEY = "reportWorkflowFilter";

    private final WorkflowReportFilters filters;
    private final ObjectMapper objectMapper;

    public WorkflowActionsReportFiltersJsonPresenter(WorkflowReportFilters filters, ObjectMapper objectMapper) {
        this.filters = filters;
        this.objectMapper = objectMapper;
    }

    @Override
    public Map<String, Object> present() {
        Map<String, Object> propertiesMap = new HashMap<>();
        propertiesMap.put(ACTIONS_FILTER_KEY, toJson(this.filters.getStateNames()));
        propertiesMap.put(WORKFLOW_FILTER_KEY, toJson(this.filters.getSpaceWorkflows()));
        return propertiesMap;
    }

    private String toJson(Object parameter) {
        if (parameter!=null) {
            try {
                return objectMapper.writeValueAsString(parameter);
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
        return "";
    }


}
