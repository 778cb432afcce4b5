/*
 * Holds one row of a workflow approval export, set through the Lombok builder and read through
 * generated getters; approvers of the approved version are kept as name, action and date triples,
 * while pending approvers stay a single string.
 */
package com.brineren.confluence.workflowreports.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import java.util.List;

@Builder
@Getter
public class ExportWorkflowApprovalReportEntry {
  //Page metadata
  private String title;
  private String pageLink;

  //Approval metadata
  private String approval;
  private String approvedVersion;
  private String approvedVersionLink;
  private List<CompletedApprover> approvedVersionApprovers;
  private String pendingApprovers;

  private String status;
  private String state;
  private String updated;
  private String updatedBy;

  @AllArgsConstructor
  public static class CompletedApprover {
    @Getter
    private String displayName;
    @Getter
    private String action;
    @Getter
    private String date;
  }
}
