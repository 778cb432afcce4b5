package com.brineren.confluence.workflowreports.macro.parameter.validators;

import com.atlassian.renderer.v2.macro.MacroException;
import com.brineren.confluence.workflowreports.macro.parameter.model.ReportParameter;

/**
 * Interface to represent a validator parameter.
 */
public interface ParameterValidator {
    /**
     * Validates a parameter
     *
     * @param parameter parameter to be validated
     * @return Whether the validation result of the parameter is true
     * @throws MacroException if parameter is not valid
     */
    boolean validate(ReportParameter parameter) throws MacroException;
}
