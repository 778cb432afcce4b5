/*
 * Resolves the special keys of the space parameter against the macro's page given at construction,
 * then writes the resulting keys back as a single comma separated text.
 */
package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.atlassian.confluence.pages.AbstractPage;
import com.brineren.confluence.util.MiscUtils;
import com.brineren.confluence.workflowreports.macro.parameter.StringReportParameterValue;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;
import com.brineren.confluence.workflowreports.macro.parameter.model.StateReportParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * In the space parameter, {@code @self} stands for the space of the macro's page (dropped without a page) and
 * {@code @all} for no space restriction.
 */
public class SpaceParameterMapper implements ParameterMapper {

    private final AbstractPage page;

    public SpaceParameterMapper(AbstractPage page) {
        this.page = page;
    }

    @Override
    public void map(ReportParameter parameter) {
        if (!StateReportParameters.SPACE.getKey().equals(parameter.getKey()) || !(parameter.getValue() instanceof StringReportParameterValue)) {
            return;
        }
        StringReportParameterValue value = (StringReportParameterValue) parameter.getValue();
        List<String> keys = new ArrayList<>();
        // The default is used when the value is blank, so an unset space parameter follows the
        // default's keys.
        for (String key : MiscUtils.splitAndTrim(value.getValueOrDefault())) {
            if ("@all".equalsIgnoreCase(key)) {
                // @all anywhere wins: keys collected before it are dropped and the loop stops, so
                // 'DOC,@all,HR' gives the empty text.
                keys.clear();
                break;
            }
            if ("@self".equalsIgnoreCase(key)) {
                // Without a page, @self adds nothing, so '@self' on its own also ends as the empty
                // text.
                if (page != null) {
                    keys.add(page.getSpaceKey());
                }
            } else {
                keys.add(key);
            }
        }
        // The keys are written back as text rather than a list, and a key given twice stays twice.
        parameter.setValue(new StringReportParameterValue(String.join(",", keys), value.getDefaultValue()));
    }
}
