package com.brineren.confluence.workflowreports.macro.parameter;

/**
 * The value of a report macro parameter: text as given, or a list the mappers made of it.
 */
public abstract class ReportParameterValue {
}
