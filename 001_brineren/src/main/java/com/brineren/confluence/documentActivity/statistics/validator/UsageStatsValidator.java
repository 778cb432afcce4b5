/*
 * Defines the parameter checks for statistics requests; implementations signal failures by
 * throwing exceptions.
 */
package com.brineren.confluence.documentActivity.statistics.validator;

import com.atlassian.confluence.spaces.Space;
import com.brineren.workflow.WorkflowException;

import java.util.List;

public interface UsageStatsValidator {

  /**
   * Returns the resolved spaces for the given keys, and throws WorkflowException when access is
   * refused.
   */
  List<Space> validateSpaces(List<String> spaceKeys) throws WorkflowException;

  void validateDates(Long fromDate, Long toDate);

  void validateState(String state);

  void validateApprovalName(String approvalName);

  void validateAssignee(String assignee);

}
