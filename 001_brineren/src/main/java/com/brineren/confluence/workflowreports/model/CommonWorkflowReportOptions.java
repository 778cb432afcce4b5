/*
 * Turns a list of report macro parameters into typed options shared by workflow reports: space
 * keys, parent page, page size, labels, states, workflows and a CQL filter. The constructor first
 * indexes the parameters by key and then reads each option through two helpers. The helpers return
 * null for an absent string and an empty list for an absent list. Labels get extra handling for an
 * "&" prefix. The CQL filter is kept either as a field list or as a raw string, depending on the
 * class of its value.
 */
package com.brineren.confluence.workflowreports.model;

import com.brineren.confluence.workflowreports.macro.parameter.FieldListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.ReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class CommonWorkflowReportOptions {

    private final List<String> spaceKeys;
    private final String parentPageId;
    private final String numberOfItemsPerPage;
    private final List<String> labels;
    private final List<String> states;
    private final List<String> workflows;


    private List<Field> cqlFilters = null;
    private String cql = null;
    /**
     * Keyed by parameter key; protected so subclasses can read parameters this class does not
     * extract.
     */
    protected Map<String, ReportParameterValue> paramValues;
    private final boolean allLabelsMandatory;

    public CommonWorkflowReportOptions(List<ReportParameter> parameters) {
        paramValues  = new HashMap<>();

        // When two parameters share a key, the later one replaces the earlier.
        for (ReportParameter p : parameters) {
            paramValues.put(p.getKey(), p.getValue());
        }
        numberOfItemsPerPage = getStringValueFrom(paramValues.get(StateReportParameters.MAX_ITEMS_PER_PAGE.getKey()));
        parentPageId = getStringValueFrom(paramValues.get(StateReportParameters.PARENT_PAGE.getKey()));
        states = getListValueFrom(paramValues.get(StateReportParameters.STATE.getKey()));
        workflows = getListValueFrom(paramValues.get(StateReportParameters.WORKFLOW.getKey()));
        ReportParameterValue cqlFilterReportParamValue = paramValues.get(StateReportParameters.CQL_FILTER.getKey());
        // Uses an exact class comparison, so only a FieldListReportParameterValue fills
        // cqlFilters. Any other value, subclasses included, goes to cql, which stays null unless
        // the value is a StringReportParameterValue. At most one of the two fields is set, and
        // both stay null when the parameter is absent.
        if (cqlFilterReportParamValue != null ) {
            if (cqlFilterReportParamValue.getClass().equals(FieldListReportParameterValue.class)) {
                cqlFilters = getListValueFrom(cqlFilterReportParamValue);
            } else {
                cql = getStringValueFrom(cqlFilterReportParamValue);
            }
        }
        spaceKeys = getListValueFrom(paramValues.get(StateReportParameters.SPACE.getKey()));
        boolean mandatoryLabels = false;
        labels = new ArrayList<>();
        // a label prefixed with "&" makes all labels mandatory
        for (String label : (List<String>) getListValueFrom(paramValues.get(StateReportParameters.LABEL.getKey()))) {
            if (label.startsWith("&")) {
                mandatoryLabels = true;
            }
            labels.add(StringUtils.removeStart(label, "&"));
        }
        allLabelsMandatory = mandatoryLabels;
    }

    protected String getStringValueFrom(ReportParameterValue value) {
        if (value instanceof StringReportParameterValue) {
            return ((StringReportParameterValue) value).getValue();
        }
        return null;
    }
    /**
     * Returns the wrapped list for either list value type and an immutable empty list otherwise,
     * so the list fields filled through this helper are never null.
     */
    protected List getListValueFrom(ReportParameterValue value) {
        if (value instanceof StringListReportParameterValue) {
            return ((StringListReportParameterValue) value).getValue();
        }
        if (value instanceof FieldListReportParameterValue) {
            return ((FieldListReportParameterValue) value).getValue();
        }
        return Collections.emptyList();
    }

    public String getFirstSpaceKey() {
        return CollectionUtils.isEmpty(spaceKeys) ? null : spaceKeys.get(0);
    }

    /**
     * True only for exactly one non-blank key; an empty list or a single blank key gives false.
     */
    public boolean isSingleSpace() {
        return spaceKeys.size() == 1 && StringUtils.isNotBlank(spaceKeys.get(0));
    }

    public List<String> getSpaceKeys() {
        return spaceKeys;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public String getNumberOfItemsPerPage() {
        return numberOfItemsPerPage;
    }

    public List<String> getLabels() {
        return labels;
    }

    public List<String> getStates() {
        return states;
    }

    public List<String> getWorkflows() {
        return workflows;
    }

    public List<Field> getCqlFilters() {
        return cqlFilters;
    }

    public String getCql() { return cql;    }

    public Map<String, ReportParameterValue> getParamValues() {
        return paramValues;
    }

    public boolean isAllLabelsMandatory() { return allLabelsMandatory;    }

}
