/*
 * Checks the maximum-items-per-page parameter of either report. Its raw string must parse as an
 * integer within the inclusive bounds given to the constructor. Too small, too large and
 * unparsable values each raise a macro error with its own localized message key. Other parameters,
 * and values that are not string values, pass unchecked.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

public class ItemsPerPageParameterValidator implements ParameterValidator {

    private final int minimumSize;
    private final int maximumSize;
    private final String appPluginKey;

    public ItemsPerPageParameterValidator(int minimumSize, int maximumSize, String appPluginKey) {
        this.minimumSize = minimumSize;
        this.maximumSize = maximumSize;
        this.appPluginKey = appPluginKey;
    }

    @Override
    public boolean validate(ReportParameter parameter) throws MacroException {
        if ((StateReportParameters.MAX_ITEMS_PER_PAGE.getKey().equals(parameter.getKey())
                || ApprovalsReportParameters.MAX_ITEMS_PER_PAGE.getKey().equals(parameter.getKey()))
                && parameter.getValue() instanceof StringReportParameterValue) {
            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            // The MacroExceptions thrown by the range checks are not NumberFormatExceptions, so
            // they leave this try unchanged and are not turned into the invalid-number message.
            try {
                // The raw value is parsed, not a default. parseInt rejects null, empty text and
                // text with surrounding spaces by throwing NumberFormatException.
                int paramValue = Integer.parseInt(value.getValue());
                // With bounds 1 and 100, "0" fails here, "150" fails the next check, and "1" and
                // "100" both pass because the bounds are inclusive.
                if (paramValue < minimumSize) {
                    throw new MacroException(ComalaI18nBean.getComalaI18nBean()
                            .getText(this.appPluginKey + ".document-states-report.error.params.maxItems"));
                }
                if (paramValue > maximumSize) {
                    throw new MacroException(ComalaI18nBean.getComalaI18nBean()
                            .getText(this.appPluginKey + ".document-states-report.error.params.maxItems.exceeded"));
                }
            } catch (NumberFormatException e) {
                throw new MacroException(ComalaI18nBean.getComalaI18nBean()
                        .getText(this.appPluginKey + ".document-states-report.error.params.maxItems.invalid"));
            }
        }
        return true;
    }
}
