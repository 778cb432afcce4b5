/*
 * Turns CommonWorkflowReportOptions into the fixed-key maps that the report presenters merge into
 * their output. propertiesForCql ANDs the space, parent and label conditions into one CQL group,
 * then adds either the custom query or the configured field filters. buildWorkflowCqlParams
 * appends the state and workflow conditions to that string. propertiesForLiveFiltering works on
 * its own and sends states and workflows as JSON pre-selections only for single-space reports.
 */
package com.brineren.confluence.workflowreports.model.presenter;

import com.brineren.confluence.workflowreports.model.CommonWorkflowReportOptions;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlGroup;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlOperators;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlParam;
import com.brineren.confluence.workflowreports.model.presenter.cql.CqlPrintable;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractReportOptionsCqlUtility {
    private final static Logger log = LoggerFactory.getLogger(AbstractReportOptionsCqlUtility.class);
    protected final CommonWorkflowReportOptions options;
    protected final ObjectMapper objectMapper;
    
    /**
     * Key of the single entry in every CQL map built here; subclasses merge that entry into their
     * output maps.
     */
    protected static final String CQL_KEY = "cqlQuery";
    private static final String SPACE_NAME = "space";
    private static final String PARENT_NAME = "parent";
    private static final String LABEL_NAME = "label";
    private static final String STATES_NAME = "state";
    private static final String WORKFLOW_NAME = "workflowname";

    protected static final String SHOW_LIVE_FILTERING_KEY = "showLiveFiltering";
    protected static final String PRE_SELECTED_STATES_KEY = "preSelectedStates";
    protected static final String PRE_SELECTED_WORKFLOWS_KEY = "preSelectedWorkflows";

    
    protected AbstractReportOptionsCqlUtility(final CommonWorkflowReportOptions options, final ObjectMapper objectMapper) {
        this.options = options;
        this.objectMapper = objectMapper;
    }

    /**
     * Live filtering is on only for a single-space report. Then states and workflows are
     * serialized as JSON pre-selections; otherwise both values are the empty string, because
     * toJson maps null to "".
     */
    Map<String, ?> propertiesForLiveFiltering() {
        HashMap<String, Object> propertiesMap = new HashMap<>();
    	boolean enableLiveFilter = this.options.isSingleSpace();
    	propertiesMap.put(SHOW_LIVE_FILTERING_KEY, 		enableLiveFilter);
    	propertiesMap.put(PRE_SELECTED_STATES_KEY, 		toJson(enableLiveFilter ? options.getStates() : null));
    	propertiesMap.put(PRE_SELECTED_WORKFLOWS_KEY, 	toJson(enableLiveFilter ? options.getWorkflows() : null));
    	return propertiesMap;
    }
    /**
     * Returns "" both for null input and, after logging the exception message, for a Jackson
     * failure, so callers cannot tell the two cases apart from the value.
     */
    private String toJson(Object parameter) {
        if (parameter==null)
        	return "";
    	try {
            return this.objectMapper.writeValueAsString(parameter);
        } catch (IOException e) {
            log.error(e.getMessage());
            return "";
        }
    }

    /**
     * A blank or empty space, parent or label option makes buildSimpleCqlParam return null, and
     * that null is still passed to addCqlElement.
     */
    Map<String, String> propertiesForCql() {
    	// START processing default CQL
		CqlGroup cqlGroup = new CqlGroup()
	        .joinOperator(CqlOperators.LogicalOperators.AND)
	        .addCqlElement(buildSimpleCqlParam(SPACE_NAME, options.getSpaceKeys()))
	        .addCqlElement(buildSimpleCqlParam(PARENT_NAME, options.getParentPageId()))
	        .addCqlElement(buildLabelsCqlParam());

        // START Processing custom CQL
		if (this.options.getCql()!=null) {

            // A non-null custom CQL takes precedence over the configured CQL filters, which the
            // early return skips. Example: a group rendering to A and a custom query B give "A AND
            // (B)". An empty group gives (B) alone, and an empty B gives A alone.
            String cql = options.getCql().isEmpty() ? "" : "(" + options.getCql() + ")";
            String result = cqlGroup.toCqlString();
            if (result.isEmpty()) {
            	result = cql;
            } else if (!cql.isEmpty()) {
                result += " AND " + cql;
            }
			return Collections.singletonMap(CQL_KEY, result);
        }
        // Reached only when no custom query is set. Each configured filter is ANDed into the same
        // group through buildSimpleCqlParam.
        if (options.getCqlFilters() != null) {
            options.getCqlFilters().forEach(field -> cqlGroup.addCqlElement(buildSimpleCqlParam(field.getName(), field.getValue())));
        }

        return Collections.singletonMap(CQL_KEY, cqlGroup.toCqlString());
    }

    /**
     * The Actions, Approvals and Tasks presenters use this. The state presenter runs the two steps
     * itself so it can skip the second one.
     */
    Map<String, String> getCqlParams() {
    	Map<String, String> cql = this.propertiesForCql();

		String cqlString = buildWorkflowCqlParams(cql.get(CQL_KEY));
		return Collections.singletonMap(CQL_KEY, cqlString);
    }
	/**
	 * Returns cql unchanged when no states and no workflows are set. Otherwise, with cql "A" and a
	 * state-and-workflow group rendering G, the result is "A AND G", or G alone when cql is empty.
	 * cql must not be null, since isEmpty is called on it.
	 */
	String buildWorkflowCqlParams(String cql) {
		if (options.getStates().isEmpty() && options.getWorkflows().isEmpty()) {
			return cql;
		}
        CqlGroup cqlGroup = new CqlGroup()
        		.joinOperator(CqlOperators.LogicalOperators.AND)
        		.addCqlElement(buildSimpleCqlParam( STATES_NAME, options.getStates()))
        		.addCqlElement(buildSimpleCqlParam( WORKFLOW_NAME, options.getWorkflows()));
        return cql.isEmpty() ? cqlGroup.toCqlString() : cql + " AND " + cqlGroup.toCqlString();
	}
    /**
     * With mandatory labels, each label becomes its own param inside a CqlGroup whose join
     * operator is not set here. Otherwise one param holds the whole list, so ["a","b"] gives
     * either two params or one two-value param.
     */
    protected CqlPrintable buildLabelsCqlParam() {
        CqlPrintable labelsCql;
        if (options.isAllLabelsMandatory()) {
            CqlGroup labelsGroup = new CqlGroup();
            for (String label : options.getLabels()) {
                labelsGroup.addCqlElement(buildSimpleCqlParam(LABEL_NAME, label));
            }
            labelsCql = labelsGroup;
        } else {
        	labelsCql = buildSimpleCqlParam(LABEL_NAME, options.getLabels());
        }
        return labelsCql;
    }

    /**
     * Returns null unless both name and value contain a non-whitespace character.
     */
    protected CqlPrintable buildSimpleCqlParam(String name, String value) {
        if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(value)) {
        	return new CqlParam(name, value);
        }
        return null;
    }

    /**
     * Blank entries are dropped first, so ["x", " ", ""] leaves ["x"]. A blank name, or no entry
     * left, gives null.
     */
    protected CqlPrintable buildSimpleCqlParam(String name, List<String> values) {
    	List<String> notEmptyValues = values.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        if (StringUtils.isNotBlank(name) && !notEmptyValues.isEmpty()) {
        	return new CqlParam(name, notEmptyValues);
        }
        return null;
    }

}
