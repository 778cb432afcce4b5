package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

/**
 * Support data holding a page's page activity report as CSV, written to page_activity_data.csv and logged as
 * "page activity".
 */
@Data
@Builder
public class PageActivityData implements SupportData {

    private final String activityReport;

    @Override
    public String getLogClassName() {
        return "page activity";
    }

    @Override
    public String getFilename() {
        return "page_activity_data.csv";
    }
}
