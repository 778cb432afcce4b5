/*
 * Turns the stats macro's report parameters into the filters that the document statistics use. The
 * constructor indexes the parameters by key and then reads each filter once: string lists for
 * spaces, labels, states and workflows, and a single id for the parent page. The getters only
 * return what the constructor stored.
 */
package com.brineren.confluence.workflowreports.model.stats;

import com.brineren.confluence.workflowreports.macro.parameter.ReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringListReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.stats.StatsReportParameters;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the document statistics count: the pages of the spaces (all spaces when none), under the parent page, with one
 * of the labels, in one of the states and workflows (any when none given).
 */
public class DocumentStatsReportOptions {

    private final List<String> spaceKeys;
    private final String parentPageId;
    private final List<String> labels;
    private final List<String> states;
    private final List<String> workflows;

    /**
     * When two parameters share a key, the later one wins, because each put replaces the value
     * stored before it.
     */
    public DocumentStatsReportOptions(List<ReportParameter> parameters) {
        Map<String, ReportParameterValue> values = new HashMap<>();
        for (ReportParameter parameter : parameters) {
            values.put(parameter.getKey(), parameter.getValue());
        }
        spaceKeys = list(values.get(StatsReportParameters.SPACE.getKey()));
        ReportParameterValue parent = values.get(StatsReportParameters.PARENT_PAGE.getKey());
        // Null when the parent-page parameter is absent or holds anything other than a single
        // string value.
        parentPageId = parent instanceof StringReportParameterValue ? ((StringReportParameterValue) parent).getValue() : null;
        labels = list(values.get(StatsReportParameters.LABEL.getKey()));
        states = list(values.get(StatsReportParameters.STATE.getKey()));
        workflows = list(values.get(StatsReportParameters.WORKFLOW.getKey()));
    }

    /**
     * Gives an empty list for a missing key or for a value of any other type, so the getters never
     * return null for a list. That empty list is immutable, while a found list is returned exactly
     * as the parameter value hands it over.
     */
    private static List<String> list(ReportParameterValue value) {
        return value instanceof StringListReportParameterValue ? ((StringListReportParameterValue) value).getValue() : Collections.emptyList();
    }

    public List<String> getSpaceKeys() {
        return spaceKeys;
    }

    public String getParentPageId() {
        return parentPageId;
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
}
