/*
 * Holds one row of a workflow state export as strings, plus a list of approver names, set only
 * through the Lombok builder and read through the generated getters, since the class declares no
 * setters or constructor of its own.
 */
package com.brineren.confluence.workflowreports.model;

import lombok.Builder;
import lombok.Getter;

import java.util.List;

@Builder
public class ExportWorkflowStateReportEntry {
  //Page metadata
  @Getter
  private String title;
  @Getter
  private String pageLink;
  @Getter
  private String approvedVersion;
  @Getter
  private String approvedVersionLink;
  @Getter
  private List<String> approvedVersionApprovers;
  @Getter
  private String approvedVersionDate;
  @Getter
  private String changed;
  @Getter
  private String changedBy;
  @Getter
  private String created;
  @Getter
  private String createdBy;
  @Getter
  private String dueDate;
  @Getter
  private String readConfirmation;
  @Getter
  private String state;
  @Getter
  private String space;
  @Getter
  private String spaceLink;
  @Getter
  private String updated;
  @Getter
  private String updatedBy;
  @Getter
  private String workflow;
}
