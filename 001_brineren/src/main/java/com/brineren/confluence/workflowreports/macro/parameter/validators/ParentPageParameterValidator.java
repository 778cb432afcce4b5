/*
 * Rejects a parent-page parameter of either report whose raw string value is null, empty or only
 * whitespace, and raises a localized macro error. Every other parameter passes.
 */
package com.brineren.confluence.workflowreports.macro.parameter.validators;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.i18n.ComalaI18nBean;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ApprovalsReportParameters;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import org.apache.commons.lang3.StringUtils;

public class ParentPageParameterValidator implements ParameterValidator {

    private final String appPluginKey;

    public ParentPageParameterValidator(String appPluginKey) {
        this.appPluginKey = appPluginKey;
    }

    @Override
    public boolean validate(ReportParameter parameter) throws MacroException {
        if ((StateReportParameters.PARENT_PAGE.getKey().equals(parameter.getKey())
                || ApprovalsReportParameters.PARENT_PAGE.getKey().equals(parameter.getKey()))
                && parameter.getValue() instanceof StringReportParameterValue) {
            StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
            // The raw value is read rather than any default, so a default value cannot satisfy
            // this check.
            String pageId = value.getValue();
            // isNotBlank is false for null, empty and whitespace-only text, so its negation
            // catches all three cases. For example, "   " fails and "12345" passes.
            if (!StringUtils.isNotBlank(pageId)) {
                throw new MacroException(ComalaI18nBean.getComalaI18nBean().getText(this.appPluginKey + ".document-states-report.error.params.parent"));
            }
        }
        return true;
    }
}
