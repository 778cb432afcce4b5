/*
 * Lombok's @Builder and @Getter generate a builder and getters for one exported workflow action
 * row; dates and links are held as plain strings.
 */
package com.brineren.confluence.workflowreports.model;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class ExportWorkflowActionsReportEntry {
    private String action;
    private String name;
    private String description;
    private String assignedBy;
    private String assignmentDate;
    private String dueDate;
    private String pageTitle;
    private String pageLink;
    private String spaceName;
}
