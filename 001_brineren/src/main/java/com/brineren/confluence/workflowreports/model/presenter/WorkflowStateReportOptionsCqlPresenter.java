/*
 * Presents a state report's options as one flat map: page size, columns to show, sort field and
 * sort order, the live-filtering properties and the CQL query. Unlike the other option presenters,
 * it calls propertiesForCql and buildWorkflowCqlParams separately, so it can leave the state and
 * workflow conditions out of the query.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.WorkflowStatesReportOptions;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowStateReportOptionsCqlPresenter extends AbstractReportOptionsCqlUtility implements MacroParametersPresenter {
    private final static Logger log = LoggerFactory.getLogger(WorkflowStateReportOptionsCqlPresenter.class);

    protected static final String ITEMS_PER_PAGE_KEY = "numberOfItems";
    protected static final String COLUMNS_TO_SHOW_KEY = "columnsToShow";
    protected static final String SORT_KEY = "sort";
    protected static final String SORT_ORDER_KEY = "sortOrder";

    private final WorkflowStatesReportOptions options;


    
    public WorkflowStateReportOptionsCqlPresenter(WorkflowStatesReportOptions options, ObjectMapper objectMapper) {
    	super(options, objectMapper);
        this.options = options;
    }

    @Override
    public Map<String, Object> present() {
   	 	Map<String, Object> propertiesMap = new HashMap<>();
        propertiesMap.put(ITEMS_PER_PAGE_KEY, 	  this.options.getNumberOfItemsPerPage());
        propertiesMap.put(COLUMNS_TO_SHOW_KEY, 	  this.options.getColumnsToShow());
        propertiesMap.put(SORT_KEY, 			  this.options.getSort());
        propertiesMap.put(SORT_ORDER_KEY, 		  this.options.getSortOrder());
        propertiesMap.putAll(propertiesForLiveFiltering());

        // NOTE State Macro needs to add workflow filters only in case of multispace query
        Map<String, String> cql = this.propertiesForCql();
        // This mirrors propertiesForLiveFiltering. A single-space report gets showLiveFiltering
        // true, states and workflows as JSON pre-selections, and a query without them. A
        // multi-space report gets empty pre-selections and the conditions inside the query
        // instead.
        if (!this.options.isSingleSpace()) {
	        String cqlString = buildWorkflowCqlParams(cql.get(CQL_KEY));
	        cql = Collections.singletonMap(CQL_KEY, cqlString);
        }
        propertiesMap.putAll(cql);
        
        return propertiesMap;
    }
    

}
