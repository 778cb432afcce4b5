package com.brineren.confluence.workflowreports.macro.parameter.model;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The parameters of the workflow approvals report macro, with their defaults. The keys are the ones every report macro shares, since
 * the report options read them under the {@link StateReportParameters} keys.
 */
public enum ApprovalsReportParameters implements ReportParameterKey {

    SPACE("space", "@self"),
    PARENT_PAGE("parent"),
    LABEL("label"),
    STATE("state"),
    WORKFLOW("workflow"),
    CQL_FILTER("cql"),
    MAX_ITEMS_PER_PAGE("maxItems", "20"),
    COLUMNS_TO_SHOW("columns", "title,approval,status,approvers,pending approvers"),
    ASSIGNEE("assignee"),
    APPROVAL_NAME("approval"),
    APPROVAL_STATUS("status");

    private final String key;
    private final String defaultValue;

    ApprovalsReportParameters(final String key) {
        this(key, null);
    }

    ApprovalsReportParameters(final String key, final String defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getKey() {
        return this.key;
    }

    @Override
    public String getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * The macro's parameters this report knows, as {@link ReportParameterKey#getFiltersFrom} reads them.
     */
    public static List<ReportParameter> getFiltersFrom(Set<Map.Entry> macroParameterSet) {
        return ReportParameterKey.getFiltersFrom(macroParameterSet, values(), SPACE);
    }
}
