package com.brineren.confluence.workflow.restv2.model.report;

import java.util.List;

/**
 * A workflow a space report can be filtered by: its name and state names, as JSON.
 */
public class RestSpaceReportFilterWorkflow {
    public String name;
    public List<String> states;
}
