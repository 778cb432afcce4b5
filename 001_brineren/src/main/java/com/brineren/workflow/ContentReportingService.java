package com.brineren.workflow;

/**
 * Service handed to the reporting bridge macro (WorkflowReporterMacro). The macro keeps it for the
 * reporting plugin and calls no member of it.
 */
public interface ContentReportingService
{
}
