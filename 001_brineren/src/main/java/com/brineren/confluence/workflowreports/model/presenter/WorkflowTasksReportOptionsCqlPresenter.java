/*
 * Presents a tasks report's options as one flat map: page size, assignee, the live-filtering
 * properties, and the CQL query, to which getCqlParams appends state and workflow conditions. The
 * constructor also passes the options to the base class, so both options fields refer to the same
 * object.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.WorkflowTasksReportOptions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowTasksReportOptionsCqlPresenter extends AbstractReportOptionsCqlUtility implements MacroParametersPresenter {
    private final static Logger log = LoggerFactory.getLogger(WorkflowTasksReportOptionsCqlPresenter.class);
    

    private static final String ITEMS_PER_PAGE_KEY = "numberOfItems";
    private static final String ASSIGNEE_KEY = "assignee";

    private final WorkflowTasksReportOptions options;


    public WorkflowTasksReportOptionsCqlPresenter(WorkflowTasksReportOptions options, ObjectMapper objectMapper) {
    	super(options,objectMapper);
        this.options = options;
    }

    @Override
    public Map<String, Object> present() {
    	Map<String, Object> propertiesMap = new HashMap<>();
        // These keys differ from the live-filtering and CQL keys, so neither putAll call replaces
        // them.
        propertiesMap.put(ITEMS_PER_PAGE_KEY, 	this.options.getNumberOfItemsPerPage());
        propertiesMap.put(ASSIGNEE_KEY, 		this.options.getAssignee());
        propertiesMap.putAll(propertiesForLiveFiltering());
        propertiesMap.putAll(getCqlParams());
        return propertiesMap;
    }


}
