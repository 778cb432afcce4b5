/*
 * Checks that each comma-separated name in a report's columns-to-show parameter is in a list of
 * allowed column names. The first unknown name raises a localized macro error that contains that
 * name. Subclasses build the allowed list from the shared names here plus their own. Parameters
 * with other keys, or whose value is not a string value, pass without checks.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.Arrays;
import java.util.List;

public class ColumnsParameterValidator implements ParameterValidator {

    public static final String TITLE_COLUMN = "title";
    public static final String STATE_COLUMN = "state";
    public static final String APPROVAL_STATUS_COLUMN = "status";
    public static final String APPROVAL_STATUS_COLUMN_ALIAS = "approval status";


    /**
     * The approval status column has a short name and an alias, so either spelling is accepted.
     */
    protected static final List<String> commonValidColumns = Arrays.asList(
            TITLE_COLUMN,
            STATE_COLUMN,
            APPROVAL_STATUS_COLUMN,
            APPROVAL_STATUS_COLUMN_ALIAS
    );

    private final String appPluginKey;
    private final List<String> validColumns;

    public ColumnsParameterValidator(String appPluginKey, List<String> validColumns) {
        this.appPluginKey = appPluginKey;
        this.validColumns = validColumns;
    }

    @Override
    public boolean validate(ReportParameter parameter) throws MacroException {
        // The columns key of either report kind is matched, so one validator class serves both
        // reports.
        if ((StateReportParameters.COLUMNS_TO_SHOW.getKey().equals(parameter.getKey())
                || ApprovalsReportParameters.COLUMNS_TO_SHOW.getKey().equals(parameter.getKey()))
                && parameter.getValue() instanceof StringReportParameterValue) {
            // The default applies when no value was given. For example, "title, state" splits into
            // "title" and " state", and trimming makes the second "state". An empty value gives
            // one empty name, which is not in the list and is rejected.
            String paramValue = ((StringReportParameterValue) parameter.getValue()).getValueOrDefault();
            String[] columns = paramValue.split(",");
            for (String column : columns) {
                column = column.trim();
                // Matching uses plain equality after trimming, so "Title" or "due  date" with two
                // spaces fails.
                if (!validColumns.contains(column)) {
                    throw new MacroException(
                            ComalaI18nBean.getComalaI18nBean().getText(
                                    this.appPluginKey + ".document-states-report.error.params.columns",
                                    new String[]{column}));
                }
            }
        }
        // An invalid value throws instead of returning false, so reaching this line means the
        // parameter passed.
        return true;
    }
}
