/*
 * Fills the read confirmation of a document report. Only the read-confirmation content property is
 * handled: a shared content mapper turns its JSON into the report's read confirmation, and any
 * other key leaves the report untouched.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.brineren.confluence.workflowreports.mapper.ReadAckContentMapper;

/**
 * The read confirmation property: status, confirmed and pending readers and due date.
 */
public class ReadAckMapper implements DocumentReportJsonPropertyMapper {

    private final ReadAckContentMapper readAckContentMapper = new ReadAckContentMapper();

    @Override
    public void map(String key, String json, WorkflowsReportData data) {
        if (JsonContentPropertiesKeys.READACK_CONTENT_PROPERTY_KEY.equals(key)) {
            data.setReadAck(readAckContentMapper.map(json));
        }
    }
}
