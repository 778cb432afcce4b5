package com.brineren.confluence.workflowreports.macro.parameter.mappers;

import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

/**
 * Turns a report macro parameter into the value the report works with; parameters it is not for are left as they
 * are.
 */
public interface ParameterMapper {
    void map(ReportParameter parameter);
}
