/*
 * Fills a document report row with approval names taken from three page content properties:
 * pending, approved and rejected. The key picks the setter, and the JSON is parsed for its
 * "approvalNameList" array. Keys other than these three are ignored. A parse failure is logged,
 * and an empty list is stored.
 */
package com.brineren.confluence.workflow.restv2.model.mappers.documentreport;

import com.brineren.confluence.dataextractor.JsonContentPropertiesKeys;
import com.brineren.confluence.workflow.restv2.model.documentreport.WorkflowsReportData;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The approval name properties: the names of the pending, approved and rejected approvals.
 */
public class ApprovalsMapper implements DocumentReportJsonPropertyMapper {
    private static final Logger log = LoggerFactory.getLogger(ApprovalsMapper.class);

    /**
     * One ObjectMapper per mapper instance is reused for every call.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void map(String key, String json, WorkflowsReportData data) {
        // Keys must match exactly, and a null key matches none.
        if (JsonContentPropertiesKeys.WORKFLOWS_PENDINGAPPROVALS_CONTENT_PROPERTY_KEY.equals(key)) {
            data.setPendingApprovals(names(json));
        } else if (JsonContentPropertiesKeys.WORKFLOWS_APPROVEDAPPROVALS_CONTENT_PROPERTY_KEY.equals(key)) {
            data.setApprovedApprovals(names(json));
        } else if (JsonContentPropertiesKeys.WORKFLOWS_REJECTEDAPPROVALS_CONTENT_PROPERTY_KEY.equals(key)) {
            data.setRejectedApprovals(names(json));
        }
    }

    private List<String> names(String json) {
        List<String> names = new ArrayList<>();
        try {
            // path gives a missing node instead of null when the field is absent, so forEach then
            // adds nothing.
            JsonNode list = objectMapper.readTree(json).path("approvalNameList");
            list.forEach(name -> names.add(name.asText()));
        } catch (Exception e) {
            // Every exception is caught, so one bad property cannot stop the report.
            log.warn("Cannot map the approval names {}", json, e);
        }
        // The result is never null, so each setter always gets a list, possibly an empty one.
        return names;
    }
}
