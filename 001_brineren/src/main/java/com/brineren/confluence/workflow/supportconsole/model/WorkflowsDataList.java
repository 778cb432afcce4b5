/*
 * Wraps a list of workflow entries as support-console data, where each entry carries the
 * workflow's markup, an active flag and its name. Unlike the page status and storage format types,
 * it returns null for both its log name and its file name.
 */
package com.brineren.confluence.workflow.supportconsole.model;

import com.brineren.confluence.workflow.supportconsole.model.contract.SupportData;

import java.util.List;

import lombok.Data;

@Data
public class WorkflowsDataList implements SupportData {

    private final List<WorkflowsData> workflowsDataList;

    @Override
    public String getLogClassName() {
        return null;
    }

    @Override
    public String getFilename() {
        return null;
    }

    @Data
    public static class WorkflowsData {
        private final String markup;
        private final boolean isActive;
        private final String workflowName;

        public WorkflowsData(String markup, boolean isActive, String workflowName) {
            this.markup = markup;
            this.isActive = isActive;
            this.workflowName = workflowName;
        }
    }
}
