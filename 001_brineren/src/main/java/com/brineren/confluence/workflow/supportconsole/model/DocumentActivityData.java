package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import lombok.Builder;
import lombok.Data;

/**
 * Support data holding a page's document activity report as CSV, written to document_activity_data.csv and logged as
 * "document activity".
 */
@Data
@Builder
public class DocumentActivityData implements SupportData {

    private final String activityReport;

    @Override
    public String getLogClassName() {
        return "document activity";
    }

    @Override
    public String getFilename() {
        return "document_activity_data.csv";
    }
}
