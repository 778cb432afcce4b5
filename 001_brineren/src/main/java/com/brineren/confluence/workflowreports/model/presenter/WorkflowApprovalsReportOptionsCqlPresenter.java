/*
 * Presents an approvals report's options as one flat map: page size, columns to show, assignee,
 * approval name and approval status. The live-filtering properties and the CQL query with state
 * and workflow conditions follow. Option values go into the map exactly as the getters return
 * them, null included, since HashMap accepts null values.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.WorkflowApprovalsReportOptions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowApprovalsReportOptionsCqlPresenter extends AbstractReportOptionsCqlUtility implements MacroParametersPresenter {
    private final static Logger log = LoggerFactory.getLogger(WorkflowApprovalsReportOptionsCqlPresenter.class);
    

    private static final String ITEMS_PER_PAGE_KEY = "numberOfItems";
    private static final String COLUMNS_TO_SHOW_KEY = "columnsToShow";
    private static final String ASSIGNEE_KEY = "assignee";
    /**
     * These two are map keys written directly by present, not CQL field names passed to
     * buildSimpleCqlParam.
     */
    private static final String APPROVAL_NAME = "approvalName";
    private static final String APPROVAL_STATUS = "approvalStatus";

    private final WorkflowApprovalsReportOptions options;


    public WorkflowApprovalsReportOptionsCqlPresenter(WorkflowApprovalsReportOptions options, ObjectMapper objectMapper) {
    	super(options, objectMapper);
        this.options = options;
    }

    @Override
    public Map<String, Object> present() {
    	Map<String, Object> propertiesMap = new HashMap<>();
    	propertiesMap.put(ITEMS_PER_PAGE_KEY, 	this.options.getNumberOfItemsPerPage());
    	propertiesMap.put(COLUMNS_TO_SHOW_KEY, 	this.options.getColumnsToShow());
        propertiesMap.put(ASSIGNEE_KEY, 		this.options.getAssignee());
        propertiesMap.put(APPROVAL_NAME,        this.options.getApprovalName());
        propertiesMap.put(APPROVAL_STATUS,      this.options.getApprovalStatus());
        propertiesMap.putAll(propertiesForLiveFiltering());
        // The state and workflow conditions are appended whenever either option list is non-empty,
        // whether or not the report covers one space.
        Map<String, String> cql = this.getCqlParams();
        propertiesMap.putAll(cql);
        return propertiesMap;
    }


}
