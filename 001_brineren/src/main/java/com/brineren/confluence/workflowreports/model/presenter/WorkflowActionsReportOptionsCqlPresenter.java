/*
 * Presents an actions report's options as one flat map: page size, assignee, the live-filtering
 * properties, and the CQL query, to which getCqlParams appends state and workflow conditions. The
 * constructor also hands the options to the base class, so its options field and this one refer to
 * the same object.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.WorkflowActionsReportOptions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowActionsReportOptionsCqlPresenter extends AbstractReportOptionsCqlUtility implements MacroParametersPresenter {
    private final static Logger log = LoggerFactory.getLogger(WorkflowActionsReportOptionsCqlPresenter.class);

    private final WorkflowActionsReportOptions options;
    protected static final String ITEMS_PER_PAGE_KEY = "numberOfItems";

    private static final String ASSIGNEE_KEY = "assignee";

    public WorkflowActionsReportOptionsCqlPresenter(WorkflowActionsReportOptions options, ObjectMapper objectMapper) {
    	super(options, objectMapper);
        this.options = options;
    }

    @Override
    public Map<String, Object> present() {
   	 	Map<String, Object> propertiesMap = new HashMap<>();
        // These keys differ from the live-filtering and CQL keys, so the putAll calls below
        // overwrite nothing.
        propertiesMap.put(ITEMS_PER_PAGE_KEY, 	options.getNumberOfItemsPerPage());
        propertiesMap.put(ASSIGNEE_KEY, 		options.getAssignee());
        propertiesMap.putAll(propertiesForLiveFiltering());
        propertiesMap.putAll(getCqlParams());
        return propertiesMap;
    }
    
    

}
